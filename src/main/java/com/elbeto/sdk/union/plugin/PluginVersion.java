/*
 * Holds fixed name and version strings for the plugin, plus a build-time string formatted once, at
 * class load, from a constant millisecond timestamp.
 */
package com.elbeto.sdk.union.plugin;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class PluginVersion {
    public static final String name    = "YouXiGouSdkPlugin";
    public static final String versionName = "1.0";
    public static final String buildTime = formatBuildTime();

    private static String formatBuildTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.CHINA);
        long timestamp = 1727254730796L;
        return dateFormat.format(timestamp);
    }
}
