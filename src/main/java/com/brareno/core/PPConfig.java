/*
 * Holds the settings PPCore reads: app id, key and secret sent as headers on every request, the
 * target server whose base URL prefixes paths unless a develop host is set, and an OptionalConfig
 * of mutable tuning fields. The top-level fields are final, so changing them means building a new
 * PPConfig and passing it to PPCore.setConfig. The nested enums map orientations to ActivityInfo
 * constants and list the two store choices.
 */
package com.brareno.core;

import android.content.pm.ActivityInfo;

public class PPConfig {
    public final long appId;
    public final String appKey;
    public final String appSecret;
    /**
     * Its baseUrl prefixes every request path only while developEnvServerHost is empty; see
     * PPCore.getServerUrl.
     */
    public final ApiServer targetServer;
    public final boolean adultAuthRequired;
    public final OptionalConfig optionalConfig;

    public PPConfig(long appId, String appKey, String appSecret, ApiServer targetServer,
                    boolean adultAuthRequired, OptionalConfig optionalConfig) {
        this.appId = appId;
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.targetServer = targetServer;
        this.adultAuthRequired = adultAuthRequired;
        this.optionalConfig = optionalConfig;
    }

    /**
     * The platform servers. The real addresses are not part of this source, so each holds a
     * placeholder; develop_env_server_host points the SDK at a server of the developer's choice.
     */
    public enum ApiServer {
        QA("http://qa.platform.invalid"),
        REAL("http://real.platform.invalid"),
        REAL_GLOBAL("http://global.platform.invalid"),
        NEON_REAL("http://neon.platform.invalid"),
        NEON_QA("http://neon-qa.platform.invalid");

        /**
         * Joined directly with each path, e.g. baseUrl + "/members/logout", so it ends without a
         * slash.
         */
        public final String baseUrl;

        ApiServer(String baseUrl) {
            this.baseUrl = baseUrl;
        }
    }

    /**
     * Each constant carries the ActivityInfo value an Activity's requested orientation takes.
     */
    public enum ScreenOrientation {
        PORTRAIT(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT),
        LANDSCAPE(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE),
        SENSOR_LANDSCAPE(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        public final int activityInfoValue;

        ScreenOrientation(int activityInfoValue) {
            this.activityInfoValue = activityInfoValue;
        }
    }

    public enum PG {
        GOOGLEPLAY, ONESTORE
    }

    public static class OptionalConfig {
        /**
         * Only levels at or above this pass PPCore.isLoggable; the default WARN lets WARN and
         * ERROR through and drops DEBUG and INFO.
         */
        public LogLevel logLevel = LogLevel.WARN;
        public ScreenOrientation screenOrientation = ScreenOrientation.SENSOR_LANDSCAPE;
        public ScreenOrientation csboardOrientation = ScreenOrientation.SENSOR_LANDSCAPE;
        public boolean allowVm;
        public boolean shareUdid;
        public boolean isDsa;
        public boolean useAnalytics;
        public boolean useImei;
        public PG pg = PG.GOOGLEPLAY;
        public boolean checkCrackTools;
        public boolean useRetryUnfinishedPurchaseOnlogin;
        public String developEnvServerHost;
        /**
         * Read only when a host is set; left unset it stays 0 and is written as ":0".
         */
        public int developEnvServerPort;
        /**
         * Appended after the port; a null prefix is treated the same as this empty default.
         */
        public String developEnvUrlPrefix = "";
    }
}
