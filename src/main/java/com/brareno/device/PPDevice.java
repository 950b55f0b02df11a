package com.brareno.device;

import com.brareno.core.internal.PPCore;

public class PPDevice {
    /**
     * The share_udid setting: true when the app uses the shared membership.
     */
    public static boolean getShareUdid() {
        PPCore core = PPCore.getInstance();
        return core != null && core.getConfig().optionalConfig.shareUdid;
    }
}
