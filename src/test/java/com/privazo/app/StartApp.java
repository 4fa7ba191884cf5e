/*
 * Runs the app's start-up under Robolectric and prints what it shows. It builds each activity that
 * the launch intent, or a later started intent, names, and idles the main looper between steps.
 * Every 50 ms for up to 120 s it takes the next started intent, reports each newly shown dialog
 * once, and lists the data directory's www folder when another activity is pending. It stops at
 * the first showing alert dialog, or once an AppgreeActivity is up, after printing the URL its web
 * view last loaded.
 */
package com.privazo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.privazo.app.base.AppgreeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * The README's start command: Robolectric plays the device and the web server stand-in answers
 * for app.mooncast.example. The app is launched as the launcher
 * launches it, every activity it starts is started in turn, and what the screen shows is printed,
 * until a dialog waits for the user or MainActivity has loaded its page.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.install();
        Host.server();
        print("web server stand-in on https://app.mooncast.example/ (127.0.0.1:443)");
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Count of entries in the shown-dialog list already reported; because the list only grows,
        // each dialog is printed once across iterations.
        int shown = 0;
        long end = System.currentTimeMillis() + 120_000;
        while (System.currentTimeMillis() < end) {
            if (intent != null) {
                print("start " + intent.getComponent().getShortClassName() + " " + intent.getExtras());
                Activity activity = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
                if (activity instanceof AppgreeActivity) {
                    // Runs queued main-thread work first, so the URL read next reflects the page
                    // the activity asked for.
                    shadowOf(Looper.getMainLooper()).idle();
                    print("MainActivity loads " + shadowOf(((AppgreeActivity) activity).getWebView()).getLastLoadedUrl());
                    return;
                }
            }
            // Sleeping gives other threads real time; the idle then runs what they posted to the
            // main looper.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            // Each call takes at most one started intent; null means nothing is pending, so the
            // next pass only waits.
            intent = shadowOf(app).getNextStartedActivity();
            List<Dialog> dialogs = ShadowDialog.getShownDialogs();
            for (; shown < dialogs.size(); shown++) {
                Dialog dialog = dialogs.get(shown);
                if (dialog instanceof ProgressDialog) {
                    print("progress dialog: " + shadowOf((ProgressDialog) dialog).getMessage()
                            + " (" + ((ProgressDialog) dialog).getProgress() + "%)");
                } else if (dialog instanceof AlertDialog && dialog.isShowing()) {
                    // Alerts that are no longer showing still advance the counter and are skipped.
                    AlertDialog alert = (AlertDialog) dialog;
                    print("dialog: " + shadowOf(alert).getTitle() + " | " + shadowOf(alert).getMessage() + " | buttons: "
                            + text(alert.getButton(DialogInterface.BUTTON_POSITIVE)) + " "
                            + text(alert.getButton(DialogInterface.BUTTON_NEGATIVE)));
                    return;
                }
            }
            if (intent != null) {
                File www = new File(app.getApplicationInfo().dataDir, "www");
                String[] files = www.list();
                print("www holds " + (files == null ? "none" : Arrays.toString(files)));
            }
        }
        print("nothing more to show after 120 s");
    }

    /**
     * A null or non-TextView button, such as a missing negative button, gives an empty string.
     */
    private static String text(Object view) {
        return view instanceof TextView ? String.valueOf(((TextView) view).getText()) : "";
    }

    private static void print(String line) {
        System.out.println("[app] " + line);
    }
}
