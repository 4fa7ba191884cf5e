/*
 * A Robolectric shadow for Toast that gives each text toast the platform's transient_notification
 * layout as its view, with that layout's message TextView set to the toast text, so tests can read
 * a toast's view.
 */
package com.privazo.app;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Test helper: a text toast has its view, as on a device for an app targeting Android 10
 * (Robolectric's own toast has none).
 */
@Implements(Toast.class)
public class DeviceToast extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        // The parent shadow builds the toast, and this method only adds the view to it.
        Toast toast = ShadowToast.makeText(context, text, duration);
        Resources system = Resources.getSystem();
        View view = LayoutInflater.from(context).inflate(system.getIdentifier("transient_notification", "layout", "android"), null);
        ((TextView) view.findViewById(android.R.id.message)).setText(text);
        toast.setView(view);
        return toast;
    }

    @Implementation
    protected static Toast makeText(Context context, int resId, int duration) {
        // The resource form looks up the text and goes through the CharSequence form, so both
        // forms get the same view.
        return makeText(context, context.getText(resId), duration);
    }
}
