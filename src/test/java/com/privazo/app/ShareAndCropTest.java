/*
 * Robolectric tests of the shareContents, cropImage and putFile actions on a launched
 * MainActivity. A share goes out as an ACTION_SEND inside a chooser, carrying either text alone or
 * a screenshot as well, and too few arguments give Error and a share_error dialog. A crop starts
 * CropActivity for a result, and the result handed back becomes the answer the page polls.
 */
package com.privazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;

import org.apache.cordova.PageBridge;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ShareAndCropTest {
    private MainActivity activity;
    private PageBridge page;

    @Before
    public void setUp() {
        activity = MainActivityTest.launch(new Intent());
        page = new PageBridge(activity);
    }

    /** The ACTION_SEND that the chooser offers. */
    private Intent shared() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real ACTION_SEND in EXTRA_INTENT; subject and text are the first
        // two arguments of every shareContents call here.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("text", send.getStringExtra(Intent.EXTRA_TEXT));
        return send;
    }

    @Test
    public void shareTextOrScreenshotThroughTheChooser() {
        // A third argument of "false" shares only text, with type text/plain.
        assertTrue(page.exec("shareContents", "[\"subject\",\"text\",\"false\"]").endsWith("S01 cb sOK"));
        assertEquals("text/plain", shared().getType());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String answer = page.exec("shareContents", "[\"subject\",\"text\",\"true\"]");
        assertTrue(answer, answer.endsWith("S01 cb sOK"));
        Intent withImage = shared();
        assertEquals("image/*", withImage.getType());
        assertTrue(String.valueOf(withImage.getParcelableExtra(Intent.EXTRA_STREAM)).startsWith("content://media/"));

        assertTrue(page.exec("shareContents", "[\"subject\"]").endsWith("F09 cb sError"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.share_error), shadowOf(dialog).getMessage());
    }

    /** Opens CropActivity as cropImage asks, presses a button, and hands its result back. */
    private String crop(String action, int button) throws Exception {
        File image = new File(activity.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 300 by 200 PNG written to the cache folder is the image to crop.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The action answers nothing at once, and its answer arrives only after CropActivity
        // returns.
        assertEquals("", page.exec(action, "[\"" + image.getPath() + "\",\"100\",\"100\"]"));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // 1999 is the request code under which the crop result comes back to MainActivity.
        assertEquals(1999, request.requestCode);
        assertEquals(image.getPath(), request.intent.getStringExtra("imageResource"));
        assertEquals(100, request.intent.getIntExtra("imageMaxWidth", 0));
        assertEquals(100, request.intent.getIntExtra("imageMaxHeight", 0));

        Activity crop = Robolectric.buildActivity(CropActivity.class, request.intent).setup().get();
        crop.findViewById(button).performClick();
        assertTrue(crop.isFinishing());
        // receiveResult passes CropActivity's result code and intent to MainActivity, whose answer
        // to the page is then read by poll.
        shadowOf(activity).receiveResult(request.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        return page.poll();
    }

    @Test
    public void cropAcceptAnswersThePngAndCancelAnswersError() throws Exception {
        String accepted = crop("cropImage", R.id.btnCropAccept);
        // The JSON object follows the "S01 cb " prefix, which is 7 characters long.
        JSONObject result = new JSONObject(accepted.substring(accepted.indexOf("S01 cb ") + 7));
        File png = new File(result.getString("path"));
        assertTrue(png.isFile());
        assertTrue(png.getPath().startsWith(activity.getApplicationInfo().dataDir + "/temp_folder/images/"));
        assertEquals("image/png", result.getString("mimeType"));
        assertEquals(png.getName(), result.getString("name"));
        assertEquals("file://" + png.getPath(), result.getString("URI"));
        // size is in whole kilobytes, so a 2,500-byte file gives 2.
        assertEquals(png.length() / 1024, result.getLong("size"));

        // putFile takes the same crop path. Pressing cancel answers Error, and so does cropImage
        // with only one argument.
        assertTrue(crop("putFile", R.id.btnCropCancel).endsWith("F09 cb sError"));
        assertTrue(page.exec("cropImage", "[\"only-one\"]").endsWith("F09 cb sError"));
    }
}
