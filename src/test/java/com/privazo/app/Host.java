package com.privazo.app;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.media.RingtoneManager;
import android.os.Looper;

import com.privazo.stubs.BundleServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

/** Test helper: what the device gives an installed app, and the web server stand-in. */
final class Host {
    private static BundleServer server;

    private Host() {
    }

    /** An installed package is signed, its data folder has room, the device a notification sound. */
    static void install() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("30820122")};
        ShadowStatFs.registerStats(app.getApplicationInfo().dataDir, 100_000, 50_000, 50_000);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /** The web server stand-in on 127.0.0.1:443, serving stubs/webserver/bundle. */
    static BundleServer server() throws Exception {
        if (server == null) {
            server = new BundleServer(Path.of("stubs/webserver/bundle"), Path.of("target/webserver"), 443);
        }
        server.setMaintenance(false);
        server.cutZipAt(-1);
        server.setZipMissing(false);
        return server;
    }

    /** Nothing listening for the web server (its keys made first, as a run makes them). */
    static void noServer() throws Exception {
        server().stop();
        server = null;
    }

    /** A handler for uncaught exceptions in place, as the system has one before the app starts. */
    static Throwable[] catchUncaught() {
        Throwable[] caught = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> caught[0] = e);
        return caught;
    }

    /** Fails unless an exception left uncaught on a thread still reaches that handler. */
    static void assertUncaughtReaches(Throwable[] caught) throws InterruptedException {
        RuntimeException crash = new IllegalStateException("crash");
        Thread thread = new Thread(() -> {
            throw crash;
        });
        thread.start();
        thread.join();
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertSame(crash, caught[0]);
    }

    /** Runs the main looper until the condition holds, failing after 30 s. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** The next activity the app starts, waiting for it. */
    static Intent nextStartedActivity() throws InterruptedException {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }
}
