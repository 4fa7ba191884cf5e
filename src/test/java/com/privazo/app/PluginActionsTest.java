/*
 * Robolectric tests of the plugin actions the page calls through PageBridge on a freshly launched
 * MainActivity. Each action is checked by the end of its answer and by the Android state it
 * changes: window flags, vibration, cookies and cache, the soft keyboard, started activities,
 * toasts and the web view client.
 */
package com.privazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.net.http.SslError;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;

import com.privazo.app.base.AppgreeWebView;

import org.apache.cordova.PageBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PluginActionsTest {
    /**
     * assertAnswer compares only the end of an answer, so these constants are suffixes for OK and
     * for Error.
     */
    private static final String OK = "S01 cb sOK";
    private static final String ERROR = "F09 cb sError";

    private MainActivity activity;
    private PageBridge page;

    @Before
    public void setUp() {
        activity = MainActivityTest.launch(new Intent());
        page = new PageBridge(activity);
    }

    private void assertAnswer(String expected, String action, String args) {
        String got = page.exec(action, args);
        // The failure message carries the whole answer, so a failing check shows what came back.
        assertTrue(action + " answered " + got, got.endsWith(expected));
    }

    @Test
    public void deviceFactsSessionAndUnimplementedActions() {
        assertAnswer("S01 cb s1", "getNativeVersion", "[]");
        assertAnswer("S01 cb s" + Locale.getDefault().getLanguage(), "getNativeLanguage", "[]");
        for (String action : new String[] {"clearBadge", "reloadApp", "getSOVersion", "setHeaderIos7", "switchSession"}) {
            // These actions answer NO_IMPLEMENT as a success, while an unknown action answers
            // Error.
            assertAnswer("S01 cb sNO_IMPLEMENT", action, "[]");
        }
        assertAnswer(ERROR, "noSuchAction", "[]");
        assertAnswer(OK, "setPhonegapInit", "[]");
        // closeSession is expected to fail even right after setPhonegapInit has succeeded.
        assertAnswer(ERROR, "closeSession", "[]");
    }

    @Test
    public void screenLockSetsAndClearsKeepScreenOn() {
        assertAnswer(OK, "noAllowLock", "[]");
        // noAllowLock sets FLAG_KEEP_SCREEN_ON on the window and allowLock clears it; the mask
        // isolates that one bit.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertAnswer(OK, "allowLock", "[]");
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void beepFollowsTheRingVolume() {
        AudioManager audio = activity.getSystemService(AudioManager.class);
        Vibrator vibrator = activity.getSystemService(Vibrator.class);
        // With ring volume 0 the beep is expected not to vibrate; at volume 5 it vibrates for 300
        // ms.
        audio.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
        assertAnswer(OK, "nativeBeep", "[\"vibrate\"]");
        assertFalse(shadowOf(vibrator).isVibrating());

        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        assertAnswer(OK, "nativeBeep", "[\"vibrate\"]");
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void cookiesCacheAndReload() {
        CookieManager.getInstance().setCookie("https://app.mooncast.example/", "session=1");
        assertAnswer(OK, "clearCookies", "[]");
        assertFalse(CookieManager.getInstance().hasCookies());

        AppgreeWebView view = activity.getWebView();
        assertAnswer(OK, "clearCache", "[]");
        // The cache is checked only after awaitIdle, because the clearing is queued rather than
        // done inside exec.
        MainActivityTest.awaitIdle();
        assertTrue(shadowOf(view).didClearCacheIncludeDiskFiles());
        assertAnswer(OK, "needReloadView", "[]");
        assertEquals(1, shadowOf(view).getReloadInvocations());
    }

    @Test
    public void keyboardActionsAskTheInputMethod() {
        InputMethodManager input = activity.getSystemService(InputMethodManager.class);
        assertAnswer(OK, "showKeyBoard", "[]");
        assertTrue(shadowOf(input).isSoftInputVisible());
        assertAnswer(OK, "hideKeyBoard", "[]");
        assertFalse(shadowOf(input).isSoftInputVisible());

        AppgreeWebView view = activity.getWebView();
        int height = view.getRootView().getHeight();
        // A web view bottom more than 100 px above the root view's height counts as the keyboard
        // showing: a gap of 101 gives OK, and a gap of 100 gives Error.
        view.setBottom(height - 101);
        assertAnswer(OK, "isShowingKeyBoard", "[]");
        view.setBottom(height - 100);
        assertAnswer(ERROR, "isShowingKeyBoard", "[]");
    }

    @Test
    public void pauseOpensHomeAndGoBackTwiceExits() {
        assertAnswer(OK, "pauseApp", "[]");
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

        // The first sendGoBack only shows the backpressed toast, and a second one finishes the
        // activity.
        assertAnswer(OK, "sendGoBack", "[]");
        assertEquals(activity.getString(R.string.backpressed), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertAnswer(OK, "sendGoBack", "[]");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void webViewBackKeyAndClient() throws Exception {
        AppgreeWebView view = activity.getWebView();
        // The back key is not handled natively; instead the page is sent a call to
        // androidBackButton.
        view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(page.poll().endsWith("Jappgree.Device.androidBackButton();"));

        SSLAcceptingWebViewClient client = (SSLAcceptingWebViewClient) shadowOf(view).getWebViewClient();
        String dataDir = activity.getApplicationInfo().dataDir;
        // A URL for social-android.html is loaded from the local www folder with its query kept,
        // while any other URL, such as other.html, loads as given.
        client.shouldOverrideUrlLoading(view, "https://host/social-android.html?a=1");
        MainActivityTest.awaitIdle();
        assertEquals("file:///" + dataDir + "/www/social-android.html?a=1", shadowOf(view).getLastLoadedUrl());
        client.shouldOverrideUrlLoading(view, "https://host/other.html");
        MainActivityTest.awaitIdle();
        assertEquals("https://host/other.html", shadowOf(view).getLastLoadedUrl());

        boolean[] cancelled = {false};
        // The handler records cancel(), because an SSL_UNTRUSTED error is expected to be cancelled
        // rather than let through.
        client.onReceivedSslError(view, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, "https://host/"));
        assertTrue(cancelled[0]);
    }
}
