/*
 * Robolectric tests of MainActivity as launched with a current bundle. The first test checks that
 * the Cordova web view loads the local www page, carries the Cordova-Appgree user agent and
 * answers getNativeLanguage through PageBridge. The second drives goToUpdate against the
 * BundleServer: the same version installs nothing, a cut zip leaves 0.9 and shows an error dialog,
 * and a whole zip installs 1.0.0.
 */
package com.privazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import com.privazo.app.base.AppgreeWebView;
import com.privazo.stubs.BundleServer;

import org.apache.cordova.PageBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** MainActivity as SplashActivity starts it when the bundle is current. */
    static MainActivity launch(Intent extras) {
        Host.install();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // putExtras copies the caller's extras, such as a push or an app link, before
        // shouldClearCache is added.
        intent.putExtras(extras).putExtra("shouldClearCache", false);
        // setup() runs create, start and resume, and the idle that follows drains the work these
        // posted to the main looper.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Lets queued work (the UI thread, Cordova's thread pool) run. */
    static void awaitIdle() {
        try {
            // A fixed 200 ms wait gives background threads time to post their results before the
            // main looper is drained; idling the looper alone would not wait for them.
            Thread.sleep(200);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void buildsTheCordovaWebViewAndLoadsTheLocalBundle() {
        MainActivity activity = launch(new Intent());

        PageBridge page = new PageBridge(activity);
        AppgreeWebView view = activity.getWebView();
        assertSame(view, page.view());
        String dataDir = activity.getApplicationInfo().dataDir;
        assertEquals("file:///" + dataDir + "/www/social-android.html", shadowOf(view).getLastLoadedUrl());
        assertTrue(view.getSettings().getUserAgentString().endsWith("Cordova-Appgree/3.3.0"));

        String answer = page.exec("getNativeLanguage", "[]");
        // The answer ends in the success prefix followed by the default locale's language code,
        // for example "S01 cb sen" for English.
        assertTrue(answer, answer.endsWith("S01 cb s" + Locale.getDefault().getLanguage()));
    }

    @Test
    public void goToUpdateDownloadsAndUnzipsTheBundleOnlyForAnotherVersion() throws Exception {
        BundleServer server = Host.server();
        // The handler is set before launch so that it catches any exception from the update
        // threads, and assertUncaughtReaches checks at the end that the app did not replace it.
        Throwable[] caught = Host.catchUncaught();
        MainActivity activity = launch(new Intent());
        File dataDir = new File(activity.getApplicationInfo().dataDir);
        File www = new File(dataDir, "www");
        // as the first install leaves it: a bundle of version 0.9 and the download folder
        www.mkdirs();
        new File(dataDir, "temp").mkdirs();
        Files.write(new File(www, "version.js").toPath(), "var configForceVersion = \"0.9\";".getBytes());
        PageBridge page = new PageBridge(activity);

        // The requested version equals the one in version.js, so half a second after the answer no
        // bundle file has appeared.
        assertTrue(page.exec("goToUpdate", "[\"0.9\"]").endsWith("S01 cb sOK"));
        Thread.sleep(500);
        page.poll();
        assertFalse(new File(www, "social-android.html").exists());

        // a bundle cut short fails to install and leaves the old one in place
        server.cutZipAt(60);
        assertTrue(page.exec("goToUpdate", "[\"1.0.0\"]").endsWith("S01 cb sOK"));
        // ProgressDialog is itself an AlertDialog, so it is excluded here to wait for the error
        // dialog that follows it.
        Host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertEquals(activity.getString(R.string.install_error_version), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        assertEquals("0.9", new CommonUtilities().getVersionFromLocalStorageAndroid(activity));
        // -1 turns the cut off again, so the next goToUpdate gets the whole zip.
        server.cutZipAt(-1);

        assertTrue(page.exec("goToUpdate", "[\"1.0.0\"]").endsWith("S01 cb sOK"));
        // A single reload of the web view marks the end of a successful install.
        Host.await(() -> shadowOf(activity.getWebView()).getReloadInvocations() == 1);
        assertTrue(new File(www, "social-android.html").isFile());
        assertTrue(new File(www, "cordova/cordova.js").isFile());
        assertEquals("1.0.0", new CommonUtilities().getVersionFromLocalStorageAndroid(activity));
        Host.assertUncaughtReaches(caught);
    }
}
