// Stand-in for the uni-app host SDK (not served by any registry): only what RfidModule uses.
package io.dcloud.feature.uniapp.common;

import android.content.Context;

import java.util.Map;

/**
 * The page a module runs in, as the host gives it: its Context and the way to raise global
 * events in JavaScript. The host implements it.
 */
public interface UniSDKInstance {
    Context getContext();

    void fireGlobalEventCallback(String eventName, Map<String, Object> params);
}
