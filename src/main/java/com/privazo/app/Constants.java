/*
 * Holds compile-time flags, the native URL scheme and host patterns, local folder names and server
 * file names for the update flow, preference and event-type keys, and timing and buffer values.
 * All of them are static final, so boolean and string values are fixed at build time. Fields
 * without a modifier can be seen only inside com.privazo.app.
 */
package com.privazo.app;

import android.media.AudioManager;

/**
 * Standard application constants.
 */
public final class Constants {
    /** Debugging Zone **/
    public final static boolean CHECK_NEW_VERSIONS = true;
    public final static boolean DEVELOPER_MODE = false;
    public final static boolean INTERNAL_CONTENT = false;
 
    /** Messages constants **/
    public final static String NATIVE_SCHEME_URL = "standardappgree";
    public final static String NATIVE_SCHEME_PATTERN_URL = "://x-callback-url";
    public final static String HOST_PATTERN_LINK = "app.vendor.example";
    public final static String HOST_FACEBOOK_PATTERN_LINK = "apps.facebook.com";

    /** Preferences global configuration **/
    public final static String INTERTAL_TEMPORAL_CONTENTS = "www_temp";
    public final static String INTERTAL_CONTENTS_WWW = "www";
    public final static String INTERTAL_TEMPORAL_DIR = "temp";
    public final static String INTERTAL_CACHE_DIR = "cache";
    public final static String SERVER_VERSION_FILE = "version-android.txt";
    public final static String SERVER_UPGRADE_ZIP = "android.zip";
    public final static String SERVER_URL_CHECK_VERSION_FILE = "https://app.vendor.example/version.js";
    public final static String SERVER_UPGRADE_BASE_URL_VERSION = "https://app.vendor.example/";
    //** GCM **
    public final static String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /** Preferences global configuration **/
    public static final int AUDIO_STREAM = AudioManager.STREAM_RING;
    public static final int BUFFER_SIZE = 1024;
    public static final boolean ALLOW_BACK_BUTTON = true;
    public static final String PREFS_APPGREE = "AppgreePreferences";
    public static final String TYPE_ACTION_NOTIFICATION = "appgree.Device.EVENT_TYPE.NOTIFICATION";
    public static final String TYPE_ACTION_LINK = "appgree.Device.EVENT_TYPE.LINK";
    /**
     * Package-private, like the configuration values below, so code outside this package cannot
     * read it.
     */
    static final String URL_DOMAIN_VERSION = "app.vendor.example/";

    /** Configuration **/
    static final String FILE_START_APP = "social-android.html";
    static final String FILE_START_STD = "social.html";
    static final String QUERY_STRING = "";
    static final int SEND_NOTIFICATIONS_DELAY=1000;
    static final int SEND_NOTIFICATIONS_PERIOD=500;
    static final String SERVER_PROTOCOL =  "https://";
}
