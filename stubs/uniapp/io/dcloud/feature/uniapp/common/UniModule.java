// Stand-in for the uni-app host SDK (not served by any registry): only what RfidModule uses.
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

/**
 * Base class of a native module. The host creates the module, sets mUniSDKInstance and forwards
 * the page's activity and permission results to it.
 */
public class UniModule {
    public UniSDKInstance mUniSDKInstance;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
