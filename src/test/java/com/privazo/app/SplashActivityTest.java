/*
 * Robolectric tests of SplashActivity's launch paths. A fresh install downloads and unzips the
 * bundle and starts the splash again, which then opens MainActivity. An update whose zip is
 * missing ends in download_error and clears the old bundle. No server, maintenance, low storage
 * and no network each show their own dialog. Each launch is recorded so that tearDown can destroy
 * it and wait for its init thread.
 */
package com.privazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This holds every controller launched in a test, and tearDown destroys them in launch order.
     */
    private final List<ActivityController<SplashActivity>> launched = new ArrayList<>();

    @Before
    public void setUp() {
        Host.install();
    }

    /**
     * The init threads show their dialogs on their own loopers: each ends with its activity here,
     * before Robolectric resets the display under a window that it is still drawing.
     */
    @After
    public void tearDown() throws InterruptedException {
        for (ActivityController<SplashActivity> controller : launched) {
            // initLooper is read before destroy and its thread is joined for up to 30 s; a launch
            // that never made one has null here.
            Looper initLooper = ReflectionHelpers.getField(controller.get(), "initLooper");
            controller.destroy();
            if (initLooper != null) {
                initLooper.getThread().join(30_000);
            }
        }
    }

    private void launch(Intent intent) {
        // The reset makes getLatestDialog see only the dialogs from this launch.
        ShadowDialog.reset();
        launched.add(Robolectric.buildActivity(SplashActivity.class, intent).setup());
    }

    private Intent launcherIntent() {
        // This is the intent the home screen uses to start the app.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    @Test
    public void freshInstallDownloadsAndUnzipsTheBundleThenOpensMainActivity() throws Exception {
        Throwable[] caught = Host.catchUncaught();
        Host.server();
        launch(launcherIntent());

        // The first launch is expected to start SplashActivity again once the bundle is in www,
        // and that second launch opens MainActivity.
        Intent again = Host.nextStartedActivity();
        assertEquals(SplashActivity.class.getName(), again.getComponent().getClassName());
        File www = new File(app.getApplicationInfo().dataDir, "www");
        assertTrue(new File(www, "social-android.html").isFile());
        assertTrue(new File(www, "cordova/cordova.js").isFile());

        launch(again);
        Intent main = Host.nextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        Host.assertUncaughtReaches(caught);
    }

    @Test
    public void updateThatCannotBeDownloadedClearsTheOldBundle() throws Exception {
        File dataDir = new File(app.getApplicationInfo().dataDir);
        File www = new File(dataDir, "www");
        File download = new File(dataDir, "temp");
        www.mkdirs();
        download.mkdirs();
        Files.write(new File(www, "version.js").toPath(), "var configForceVersion = \"0.9\";".getBytes());
        // A one-byte android.zip in temp, together with a server that reports its zip as missing,
        // sets up a failed update over version 0.9.
        Files.write(new File(download, "android.zip").toPath(), new byte[] {1});
        Host.server().setZipMissing(true);
        launch(launcherIntent());

        // isShowing is also required, so the dialog is read only once it is up.
        Host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.download_error), shadowOf(dialog).getMessage());
        // After the positive button is pressed, www is expected to be gone and temp to be empty.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(www.exists());
        assertEquals(0, download.list().length);
    }

    private AlertDialog awaitDialog() throws Exception {
        // A negative button marks the retry and exit dialogs, which sets them apart from the
        // progress dialog.
        Host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE) != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void launchErrorsShowTheirDialogs() throws Exception {
        // noServer stops the server, so the version check fails with version_file_error.
        Host.noServer();
        launch(launcherIntent());
        AlertDialog dialog = awaitDialog();
        assertEquals(app.getString(R.string.version_file_error), shadowOf(dialog).getMessage());
        assertEquals(app.getString(R.string.retry), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals(app.getString(R.string.exit), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());

        // With maintenance set on the server, the dialog shows the maintenance title and message.
        Host.server().setMaintenance(true);
        launch(launcherIntent());
        dialog = awaitDialog();
        assertEquals(app.getString(R.string.version_maintenance_title), shadowOf(dialog).getTitle());
        assertEquals(app.getString(R.string.version_maintenance_error), shadowOf(dialog).getMessage());

        // Host.server() turns maintenance off, and the new StatFs figures leave too little room in
        // the data folder, giving notEnoughSpace.
        Host.server();
        ShadowStatFs.registerStats(app.getApplicationInfo().dataDir, 100_000, 1_000, 1_000);
        launch(launcherIntent());
        dialog = awaitDialog();
        assertEquals(app.getString(R.string.notEnoughSpace), shadowOf(dialog).getMessage());
        // The positive button is expected to open the internal storage settings.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Settings.ACTION_INTERNAL_STORAGE_SETTINGS, Host.nextStartedActivity().getAction());

        // With no active network, the dialog shows no_connection_enabled, and the wait for it
        // checks only that it is showing.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        launch(launcherIntent());
        Host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.no_connection_enabled), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
    }
}
