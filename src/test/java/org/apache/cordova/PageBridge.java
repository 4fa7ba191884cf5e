package org.apache.cordova;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/**
 * Test helper: plays the page's side of Cordova's bridge as cordova.js does, opening it from the
 * file: page and polling for what native code sends back (plugin results and JavaScript).
 */
public final class PageBridge {
    private final CordovaWebView view;
    private final int secret;

    public PageBridge(CordovaActivity activity) {
        this.view = activity.appView;
        this.secret = Integer.parseInt(view.bridge.promptOnJsPrompt("file:///", "", "gap_init:0"));
    }

    public CordovaWebView view() {
        return view;
    }

    /** cordova.exec("AppgreePlugin", action, args) with the callback id "cb". */
    public String exec(String action, String argsJson) {
        view.pluginManager.exec("AppgreePlugin", action, "cb", argsJson);
        return poll();
    }

    /** Polls until what the page got holds part, failing after 10 s; answers all it got. */
    public String await(String part) throws InterruptedException {
        StringBuilder got = new StringBuilder();
        long end = System.currentTimeMillis() + 10_000;
        while (got.indexOf(part) < 0) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the page never got " + part + " but " + got);
            }
            Thread.sleep(50);
            got.append(poll());
        }
        return got.toString();
    }

    /** Everything queued for the page since the last poll, as the bridge encodes it ("" if none). */
    public String poll() {
        shadowOf(Looper.getMainLooper()).idle();
        return view.bridge.promptOnJsPrompt("file:///", "0", "gap_poll:" + secret);
    }
}
