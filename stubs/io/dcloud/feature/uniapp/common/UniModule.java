// Stand-in for the host app's runtime (io.dcloud.feature.uniapp): the base of the host's modules.
package io.dcloud.feature.uniapp.common;

public abstract class UniModule {
}
