/*
 * Robolectric tests of push handling from the GCM broadcast onward. fromGcm broadcasts an intent
 * with the app's package as its category, takes the service the receiver starts, checks that it is
 * GCMIntentService and runs it. The tests cover keeping the registration id for getPushIdDevice,
 * posting a notification when the app is in the background or has no MainActivity, and sending the
 * message into the page when MainActivity is in front.
 */
package com.privazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import org.apache.cordova.PageBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Broadcasts the intent as GCM does, then runs the service that the receiver hands it to. */
    private void fromGcm(Intent intent) {
        // The list is cleared first so that the next started service read below is the one this
        // broadcast caused.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(intent.addCategory(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent handed = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), handed.getComponent().getClassName());
        // handleIntent runs the service's work synchronously on the test thread.
        Robolectric.buildIntentService(GCMIntentService.class, handed).create().handleIntent();
    }

    private Intent push() {
        // badge "3" is expected to become the notification number, and push-params become the
        // params passed on.
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "New answer")
                .putExtra("badge", "3").putExtra("push-params", "talk=42&x=1");
    }

    @Test
    public void registrationKeepsTheIdThatGetPushIdDeviceAnswers() throws Exception {
        fromGcm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-7"));

        PageBridge page = new PageBridge(MainActivityTest.launch(new Intent()));
        assertTrue(page.exec("getPushIdDevice", "[]").endsWith("S01 cb sreg-7"));
    }

    @Test
    public void pushInTheBackgroundPostsANotificationThatOpensSplash() {
        RunningAppProcessInfo process = new RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        // IMPORTANCE_CACHED makes the app's own process report as being in the background.
        process.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));

        fromGcm(push());

        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
        assertEquals(3, notification.number);
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("push", opens.getStringExtra("source"));
        // medium=push is appended to the push-params, and notificationId is the notification's
        // when value written as text.
        assertEquals("talk=42&x=1&medium=push", opens.getStringExtra("params"));
        assertEquals(app.getString(R.string.notification_title), opens.getStringExtra("title"));
        assertEquals("New answer", opens.getStringExtra("message"));
        assertEquals(String.valueOf(notification.when), opens.getStringExtra("notificationId"));
    }

    @Test
    public void pushWithTheAppInFrontButNoMainActivityPostsANotification() {
        Host.install();
        // setup and then destroy leave the app with no live MainActivity for the push to go into.
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        fromGcm(push());
        assertEquals(3, shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0).number);
    }

    @Test
    public void pushWithMainActivityInFrontGoesIntoThePage() throws Exception {
        PageBridge page = new PageBridge(MainActivityTest.launch(new Intent()));
        page.exec("setPhonegapInit", "[]");
        fromGcm(push());
        // the splash overlay goes after 20 s, and only then may the message go in
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));

        // This push goes in as a NOTIFICATION event rather than a LINK, with the resource title as
        // nativeTitle next to the message.
        page.await("appgree.Device.sendMessage(appgree.Device.EVENT_TYPE.NOTIFICATION,"
                + "\"talk=42&x=1&medium=push&nativeTitle=mooncast&nativeMessage=New answer\");");
    }
}
