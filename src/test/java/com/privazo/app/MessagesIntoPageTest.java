/*
 * Robolectric tests of how MainActivity passes incoming links and pushes into the page as
 * appgree.Device.sendMessage calls. Messages wait until the page has called setPhonegapInit and
 * the 20 s splash overlay has gone. Only the last link before that point goes in, a link must
 * carry a talk parameter, and a push with a given notificationId goes in once. The page's side is
 * read by polling PageBridge.
 */
package com.privazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import org.apache.cordova.PageBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Set;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MessagesIntoPageTest {
    /**
     * This is the start of every expected sendMessage script, and the tests append the parameters
     * and the closing quote.
     */
    private static final String SEND = "appgree.Device.sendMessage(appgree.Device.EVENT_TYPE.LINK,\"";

    private ActivityController<MainActivity> controller;
    private PageBridge page;

    @Before
    public void setUp() {
        Host.install();
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        page = new PageBridge(controller.get());
    }

    /** The page says it is ready, and the splash overlay goes after its 20 s. */
    private void pageReady() {
        page.exec("setPhonegapInit", "[]");
        // 21 s of main-looper time runs past the 20 s overlay, so scheduled messages are free to
        // go in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
    }

    /** What the page gets in the next 2 s, more than a scheduled message needs. */
    private String nextTwoSeconds() throws InterruptedException {
        StringBuilder got = new StringBuilder();
        // Twenty polls 100 ms apart collect everything sent over the 2 s, so a negative check also
        // sees a message that arrives late.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            got.append(page.poll());
        }
        return got.toString();
    }

    private static Set<Thread> timerThreads() {
        // java.util.Timer names its threads Timer-N, so this set shows which timers are alive.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).collect(Collectors.toSet());
    }

    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    @Test
    public void linksGoInOnceThePageIsReadyAndOnlyWithATalk() throws Exception {
        Set<Thread> timers = timerThreads();
        // Both links arrive before the page is ready, and only the later one, talk=42&x=1, is
        // expected to go in.
        controller.newIntent(link("standardappgree://x-callback-url?talk=41"));
        controller.newIntent(link("standardappgree://x-callback-url?talk=42&x=1"));
        assertFalse(nextTwoSeconds().contains("sendMessage"));
        pageReady();
        page.await(SEND + "talk=42&x=1\");");
        // the link that came before is dropped with its timer
        Host.await(() -> timers.containsAll(timerThreads()));

        // A link with no talk parameter is expected to send nothing, while an https link that has
        // one goes in like the custom scheme.
        controller.newIntent(link("standardappgree://x-callback-url?x=1"));
        assertFalse(nextTwoSeconds().contains("sendMessage"));
        controller.newIntent(link("https://app.platform.example/?talk=43"));
        page.await(SEND + "talk=43\");");
    }

    @Test
    public void pushGoesInOncePerNotificationId() throws Exception {
        pageReady();
        Intent push = new Intent().putExtra("source", "push").putExtra("action", "appgree.Device.EVENT_TYPE.LINK")
                .putExtra("params", "talk=42&medium=push").putExtra("title", "mooncast").putExtra("message", "Hi & bye")
                .putExtra("notificationId", "17");
        controller.newIntent(push);
        // title and message are expected after params as nativeTitle and nativeMessage, with the
        // '&' of the message arriving as a space.
        page.await(SEND + "talk=42&medium=push&nativeTitle=mooncast&nativeMessage=Hi   bye\");");
        // A copy with the same notificationId, 17, is expected to send nothing.
        controller.newIntent(new Intent(push));
        assertFalse(nextTwoSeconds().contains("sendMessage"));
        // an action that names no event type goes in as a link
        controller.newIntent(new Intent(push).putExtra("action", "open").putExtra("notificationId", "19"));
        page.await(SEND + "talk=42&medium=push&nativeTitle=mooncast&nativeMessage=Hi   bye\");");
    }

    @Test
    public void appLinkWithoutAHostIsLeftOut() {
        Bundle applink = new Bundle();
        applink.putString("target_url", "talks?talk=42");
        MainActivity activity = MainActivityTest.launch(new Intent().putExtra("al_applink_data", applink));
        // An app link whose target_url has neither scheme nor host does not stop the launch, and
        // the activity still becomes the current one.
        assertSame(activity, MainActivity.currentActivity());
    }

    @Test
    public void splashHandsAPushToTheLoadedMainActivity() {
        Intent push = new Intent().putExtra("source", "push").putExtra("params", "talk=42").putExtra("notificationId", "18");
        // Only create() runs. The push extras are expected to be forwarded unchanged to
        // MainActivity, and the splash is expected to finish.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, push).create().get();

        assertTrue(splash.isFinishing());
        Intent handed = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), handed.getComponent().getClassName());
        assertEquals("push", handed.getStringExtra("source"));
        assertEquals("talk=42", handed.getStringExtra("params"));
        assertEquals("18", handed.getStringExtra("notificationId"));
    }
}
