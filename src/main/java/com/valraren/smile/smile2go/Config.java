package com.valraren.smile.smile2go;

import android.content.Context;
import android.provider.Settings;

/**
 * Stores the configuration
 */
public final class Config {
    /**
     * The default port. setLocalPort changes it, and getStartUrl follows the change.
     */
    private static int sLocalPort = 30007;
    private static String sAndroidId = "";

    /**
     * @return the scheme which is used for the local webserver
     */
    public static String getLocalScheme() {
        return "http";
    }

    /**
     * @return the hostname which is used for the local wbeserver
     */
    public static String getLocalHost() {
        return "localhost";
    }

    /**
     * @return the port of the local webserver
     */
    public static int getLocalPort() {
        return sLocalPort;
    }

    public static void setLocalPort(final int port) {
        sLocalPort = port;
    }

    /**
     * @return available WebBrowser cache size
     */
    public static double getCacheSizeLimitInMB() {
        return 500; // in Megabytes
    }

    /**
     * @return duration time of Splash Screen in milliseconds
     */
    public static int getSplashScreenDurationMillis() {
        return 3000;
    }

    /**
     * @return the scheme which is used for the remote webserver
     */
    public static String getServerScheme() {
        // A system property overrides this. Without it the value is "https".
        return System.getProperty("smile2go.server.scheme", "https");
    }

    /**
     * @return the hostname which is used for the remote wbeserver
     */
    public static String getServerHost() {
        // A system property overrides the host compiled into BuildConfig.
        return System.getProperty("smile2go.server.host", BuildConfig.SERVER_HOST);
    }

    /**
     * @return the base url to the remote webserver
     */
    public static String getServerUrl() {
        return Config.getServerScheme() + "://" + Config.getServerHost();
    }

    /**
     * @return the first url of the application
     */
    public static String getStartUrl() {
        return Config.getLocalScheme() + "://" + Config.getLocalHost() + ":" + Config.getLocalPort();
    }


    /**
     * @return returns the full user-agent
     */
    public static String getUserAgent() {
        // For example, "android; app; com.valraren.smile2go; 2.0-1806061132; 1806061132".
        return "android; app; " + BuildConfig.APPLICATION_ID + "; " + BuildConfig.VERSION_NAME +
                "; " + BuildConfig.VERSION_CODE;
    }

    public static String getServerLogoutPathPattern() {
        return "/logout";
    }

    public static String getDeviceId(Context context) {
        // The ANDROID_ID is looked up again only while the cached value is null or empty.
        if (sAndroidId == null || sAndroidId.equals(""))
            sAndroidId =
                    Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return sAndroidId;
    }
}
