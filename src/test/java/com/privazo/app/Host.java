package com.privazo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;

import org.robolectric.RuntimeEnvironment;

/** Test helper: what the device gives an installed app and Robolectric leaves out. */
final class Host {
    private Host() {
    }

    /** An installed package is signed; MainActivity logs its key hash for Facebook. */
    static void install() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("30820122")};
    }
}
