/*
 * Shows an image file in a square, fixed-ratio crop view and sends the cropped picture back to the
 * calling activity in the "result" extra, either as JSON describing a saved PNG file or as JSON
 * holding base64 PNG data. onCreate registers the activity with ActivityStateTracker, then reads
 * the intent extras, binds the views, loads the bitmap and wires the buttons, in that order
 * because each step uses fields filled by the one before. The cancel button, back and onResume
 * report RESULT_CANCELED with "result" set to "cancel".
 */
package com.privazo.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.edmodo.cropper.CropImageView;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class CropActivity extends Activity{
	/**
	 * CropActivity, a simple activity to performs a crop file image with an UI.
     *
     */
	
	public static final String TAG = "CropActivity";
	
	//
	// Return types.
	//
	private static final int DATA_URL = 0;
	/**
	 * Any returnType other than FILE_URI, not only DATA_URL, takes the base64 branch of the accept
	 * listener.
	 */
	private static final int FILE_URI = 1;
	
	//
	// Becomes false once the activity has been stopped
	//
	private Boolean programaticStop = null;
	
	//
	// Tracker
	//
	public static ActivityStateTracker tracker = null;
	
	//
	// Resources 
	//
	String imageFileURI = null;
	/**
	 * Upper bounds for the cropped result, which extras can override; a crop larger than either
	 * bound is scaled to exactly maxWidth by maxHeight, so with the defaults a 2500x2500 crop
	 * becomes 2000x2000 while a 1500x1500 crop is kept.
	 */
	int maxWidth = 2000;
	int maxHeight = 2000;
	/**
	 * Only values above zero cause a rotation in setConfig; zero or a negative value leaves the
	 * bitmap as loaded.
	 */
	int rotationDegrees = 0;
	int returnType = FILE_URI;
	/**
	 * Holds the loaded, possibly rotated bitmap so onDestroy can release it through
	 * CommonUtilities.
	 */
	Bitmap currentBitmap = null;
	
	//
	// UI Objects
	//
	CropImageView cropImageView;
	Button btnAccept;
	Button btnCancel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/**
		 * Setting the Content View
		 */
		setContentView(R.layout.activity_crop);
		
		//
		// Updating state 
		//
		tracker = ActivityStateTracker.getInstance();
		// Registers this instance under TAG; onDestroy clears the same key by passing null.
		tracker.setChangeState(TAG, this);
		
		//
		// Running app configuration
		//
		getExtras();
		getInstances();
		setConfig();
		setListeners();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		//
		// Closing the activity when the main activity isn't running or this one has been stopped.
		//
		tracker = ActivityStateTracker.getInstance();
		// The first onResume after onCreate passes because programaticStop is still null; after
		// any onStop it is false and the activity finishes.
		if(!tracker.isRunning("MainActivity") || (programaticStop != null && !programaticStop))
		{
			// The launching intent is reused as the result intent, so the caller gets its own
			// extras back alongside "result".
			Intent returnIntent = getIntent();
			returnIntent.putExtra("result", "cancel");
			setResult(RESULT_CANCELED, returnIntent);
			finish();	
		}
	}
	
	@Override
	public void onBackPressed() 
	{
		Intent returnIntent = getIntent();
		returnIntent.putExtra("result", "cancel");
		setResult(RESULT_CANCELED, returnIntent);
		finish();
		super.onBackPressed();
	}
	
	@Override
	protected void onStop() {
		// Only the first stop changes the value, so the flag never returns to null for this
		// instance.
		if(programaticStop == null)
			programaticStop = false;
		
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		//
		// Removing state from tracker
		//
		tracker = ActivityStateTracker.getInstance();
		tracker.setChangeState(TAG, null);
		
		if(currentBitmap != null)
			CommonUtilities.removeBitmap(currentBitmap);
	}
	
	protected void getExtras()
	{
		// Each extra is read only when present, so missing keys keep the field defaults set above.
		if(getIntent().hasExtra("imageResource"))
			imageFileURI = getIntent().getStringExtra("imageResource");
		if(getIntent().hasExtra("imageMaxWidth"))
			maxWidth = getIntent().getIntExtra("imageMaxWidth",2000);
		if(getIntent().hasExtra("imageMaxHeight"))
			maxHeight = getIntent().getIntExtra("imageMaxHeight",2000);
		if(getIntent().hasExtra("rotationDegrees"))
			rotationDegrees = getIntent().getIntExtra("rotationDegrees", 0);
		if(getIntent().hasExtra("returnType"))
			returnType = getIntent().getIntExtra("returnType", FILE_URI);
	}
	
	protected void getInstances()
	{
		cropImageView = (CropImageView) findViewById(R.id.CropImageView);
		btnAccept = (Button) findViewById(R.id.btnCropAccept);
		btnCancel = (Button) findViewById(R.id.btnCropCancel);
	}
	
	protected void setConfig()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			cropImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		// Locks the crop rectangle to a 1:1 square.
		cropImageView.setAspectRatio(1, 1);
		cropImageView.setFixedAspectRatio(true);
		cropImageView.setGuidelines(2);
		
		// A null or empty path leaves the crop view without an image.
		if(imageFileURI != null && !imageFileURI.equals(""))
		{
			currentBitmap = CommonUtilities.getBitmapFromFile(imageFileURI, this);
			
			if(rotationDegrees>0)
			{
				currentBitmap = CommonUtilities.getRotatedBitmap(currentBitmap, rotationDegrees,true);
			}
			
			// Guards against a failed load or rotation that yields null.
			if(currentBitmap!=null)
				cropImageView.setImageBitmap(currentBitmap);
		}
	}
	
	protected void setListeners()
	{
		//
		// btnAccept Listener
		//
		btnAccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				CropActivity thisActivity = CropActivity.this;
				
				Bitmap selectedBitmap = thisActivity.cropImageView.getCroppedImage();				
				Bitmap toSaveBitmap;
				// Scaling starts when either side exceeds its bound and does not keep the source
				// proportions.
				if(selectedBitmap.getHeight()>thisActivity.maxHeight || selectedBitmap.getWidth()>thisActivity.maxWidth)
					toSaveBitmap = Bitmap.createScaledBitmap(selectedBitmap, thisActivity.maxWidth, thisActivity.maxHeight,false);
				else
					toSaveBitmap = selectedBitmap;
				
				// FILE_URI writes a PNG and describes it; every other return type encodes the
				// pixels as base64 instead.
				if(returnType == FILE_URI)
				{
					File imageFile = CommonUtilities.saveBitmapToFile(thisActivity, toSaveBitmap, true);
					
					if(imageFile != null)
					{
						JSONObject imageObject = new JSONObject();
						try {
							imageObject.put("path", imageFile.getAbsolutePath());
							imageObject.put("URI", Uri.fromFile(imageFile).toString());
							imageObject.put("name", imageFile.getName());
							// Size in whole kilobytes by integer division, so a 5000-byte file
							// reports 4.
							imageObject.put("size", imageFile.length() / 1024);
							imageObject.put("mimeType", "image/png");
						} catch (JSONException e) {
							e.printStackTrace();
							
							//
							// If an error ocurred it has to return "cancel"
							//
							thisActivity.setResult(RESULT_CANCELED);
							thisActivity.finish();
						}
								
						Intent returnIntent = thisActivity.getIntent();
						returnIntent.putExtra("result", imageObject.toString());
						thisActivity.setResult(RESULT_OK,returnIntent);
						thisActivity.finish();
					}
					else
					{
						//
						// if an error ocurred it has to return "cancel"
						//
						thisActivity.setResult(RESULT_CANCELED);
						thisActivity.finish();
					}
				}
				else
				{
					StringBuilder base64 = CommonUtilities.getBase64_fromBitmap(toSaveBitmap);
					// A null encoding counts as failure and returns RESULT_CANCELED without a
					// result extra.
					if(base64 != null)
					{
						JSONObject imageObject = new JSONObject();
						try {
							imageObject.put("base64", base64.toString());
							imageObject.put("mimeType", "image/png");
						} catch (JSONException e) {
							e.printStackTrace();
							
							//
							// If an error ocurred it has to return "cancel"
							//
							thisActivity.setResult(RESULT_CANCELED);
							thisActivity.finish();
						}
								
						Intent returnIntent = thisActivity.getIntent();
						returnIntent.putExtra("result", imageObject.toString());
						thisActivity.setResult(RESULT_OK,returnIntent);
						thisActivity.finish();
					}
					else
					{
						//
						// if an error ocurred it has to return "cancel"
						//
						thisActivity.setResult(RESULT_CANCELED);
						thisActivity.finish();
					}
				}
				
				
			}
		});
		
		//
		// btnCancel Listenner
		//
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Intent returnIntent = getIntent();
				returnIntent.putExtra("result", "cancel");
				setResult(RESULT_CANCELED, returnIntent);
				finish();
			}
		});
		
		
	}
	
	
    
}
