// Stand-in for the uni-app host SDK (not served by any registry): only what RfidModule uses.
package io.dcloud.feature.uniapp.bridge;

/**
 * A JavaScript function handed to a module method. The host implements it.
 */
public interface UniJSCallback {
    /** Calls the function once; the host then drops it. */
    void invoke(Object data);

    /** Calls the function and keeps it for later calls. */
    void invokeAndKeepAlive(Object data);
}
