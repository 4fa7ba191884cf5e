package com.privazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.privazo.app.base.AppgreeWebView;

import org.apache.cordova.PageBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** MainActivity as SplashActivity starts it when the bundle is current. */
    static MainActivity launch(Intent extras) {
        Host.install();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtras(extras).putExtra("shouldClearCache", false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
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
        assertTrue(answer, answer.endsWith("S01 cb s" + Locale.getDefault().getLanguage()));
    }
}
