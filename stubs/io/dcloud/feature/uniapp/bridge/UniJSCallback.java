// Stand-in for the host app's runtime (io.dcloud.feature.uniapp): a function of the host's scripts.
// As in the host, invoke answers once and releases the function; invokeAndKeepAlive keeps it.
package io.dcloud.feature.uniapp.bridge;

public abstract class UniJSCallback {
    private volatile boolean released;

    /** The script's function itself. */
    protected abstract void call(Object data);

    public void invoke(Object data) {
        invokeAndKeepAlive(data);
        released = true;
    }

    public void invokeAndKeepAlive(Object data) {
        if (!released) call(data);
    }
}
