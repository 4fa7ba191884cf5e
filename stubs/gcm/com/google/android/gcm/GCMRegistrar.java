/*
 * Stand-in for GCMRegistrar of Google's GCM client library, which no package registry serves.
 * It keeps the device's registration id in the app's SharedPreferences and sends the
 * registration request intent toward the GCM service; Google's push server is not part of it.
 */
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;

public final class GCMRegistrar {

    static final String PREFERENCES = "com.google.android.gcm";
    static final String PROPERTY_REG_ID = "regId";
    static final String GSF_PACKAGE = "com.google.android.gsf";
    static final String INTENT_TO_GCM_REGISTRATION = "com.google.android.c2dm.intent.REGISTER";

    private GCMRegistrar() {
    }

    /** GCM needs Android 2.2 (API 8) or later. */
    public static void checkDevice(Context context) {
        if (Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
        }
    }

    /** The app must declare its own permission ending in .permission.C2D_MESSAGE. */
    public static void checkManifest(Context context) {
        String packageName = context.getPackageName();
        try {
            PermissionInfo[] permissions = context.getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).permissions;
            if (permissions != null) {
                for (PermissionInfo permission : permissions) {
                    if (permission.name.endsWith(".permission.C2D_MESSAGE")) {
                        return;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Could not get permissions for package " + packageName);
        }
        throw new IllegalStateException("Application does not define permission " + packageName + ".permission.C2D_MESSAGE");
    }

    /** Asks the GCM service to register this app for the given senders. */
    public static void register(Context context, String... senderIds) {
        Intent intent = new Intent(INTENT_TO_GCM_REGISTRATION);
        intent.setPackage(GSF_PACKAGE);
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        intent.putExtra("sender", String.join(",", senderIds));
        context.startService(intent);
    }

    public static boolean isRegistered(Context context) {
        return getRegistrationId(context).length() > 0;
    }

    /** The registration id, or "" while none has arrived. */
    public static String getRegistrationId(Context context) {
        return preferences(context).getString(PROPERTY_REG_ID, "");
    }

    static void setRegistrationId(Context context, String registrationId) {
        preferences(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
