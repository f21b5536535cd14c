// Stand-in for the host app's runtime (io.dcloud.feature.uniapp): a function of the host's scripts.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
