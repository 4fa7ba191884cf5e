/*
 * Cordova activity that uses AppgreeWebView as its web view, covers the start-up load with a
 * custom splash dialog, and relays activity results to a plugin callback. A plugin calls
 * setCallbackForResult before launching another activity. onActivityResult then matches the
 * request code, parses the JSON in the "result" extra and reports success or failure. The
 * registration is cleared once the matching result has arrived. loadUrl shows the splash with a
 * 20-second timer, and removeSplashScreen fades it out, whether the timer or another caller
 * triggers it.
 */
package com.privazo.app.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.edmodo.cropper.CropImageView;
import com.privazo.app.AppgreePlugin;
import com.privazo.app.R;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;

public class AppgreeActivity extends CordovaActivity {

    private AppgreeWebView _webView;
    
    /**
     * Integer.MIN_VALUE marks "no pending request"; results for startActivityForResult carry
     * non-negative request codes, so it never matches one.
     */
    private int requestCodeForResult = Integer.MIN_VALUE;
    private CallbackContext callbackContext;
    private AppgreePlugin appgreePluginInstance;
    private boolean loaded = false;
    private CropImageView cropImageView;
    protected Dialog splashDialog = null;
    
    public boolean isLoaded(){
    	return loaded;
    }
    
    public AppgreeWebView getWebView(){
    	return this._webView;
    }    
    
    public boolean isSplashShowing(){
    	return (splashDialog == null) ? false : splashDialog.isShowing();
    }
    
  	/**
  	 * Only one registration is held, so a second call replaces the earlier callback before its
  	 * result arrives.
  	 */
  	public void setCallbackForResult(CallbackContext callbackContext, AppgreePlugin appgreePluginInstance, int requestCodeForResult) {
  		this.callbackContext = callbackContext;
  		this.appgreePluginInstance = appgreePluginInstance;
  		this.requestCodeForResult = requestCodeForResult;
  	}
    
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	if(this.callbackContext != null && this.appgreePluginInstance != null){
    		if(requestCodeForResult == requestCode){
    			if(resultCode == Activity.RESULT_OK) {
	          	    try{
	          	    	// A null intent, a missing extra or text that is not valid JSON throws
	          	    	// here and is reported as a failure.
	          	    	JSONObject resultObject = new JSONObject(data.getStringExtra("result"));
	          	    	appgreePluginInstance.setCallbackStatus(this.callbackContext, true, resultObject);
	          	    }catch(Exception e){
	          	    	appgreePluginInstance.setCallbackStatus(this.callbackContext, false);
	          	    }
              	}
              	else {
              		appgreePluginInstance.setCallbackStatus(this.callbackContext, false);
              	}
    		}
    	}
		// The callback is cleared once its own result has come; a result for another request keeps it.
		if(requestCodeForResult == requestCode)
			setCallbackForResult(null, null, Integer.MIN_VALUE);
   	}
    
    /**
     * Overrides the CordovaActivity factory so the web view is an AppgreeWebView, and keeps the
     * reference that getWebView returns.
     */
    protected CordovaWebView makeWebView() {
        _webView = new AppgreeWebView(this);
        return _webView;
    }
    
	@Override
    public void loadUrl(String url) {
		//Launch the first time
        if(this.appView == null) {
            // init creates appView on the first call only; later calls reuse the existing view.
            this.init();
        }
    	// 20000 ms drives both the splash auto-dismiss timer and the second argument of
    	// appView.loadUrl.
    	splashscreenTime = 20000;
        showSplashScreen(splashscreenTime);
        
        this.keepRunning = this.preferences.getBoolean("KeepRunning", true);

        // showSplashScreen has just set splashscreen to a drawable resource ID, which is non-zero,
        // so the timed branch is taken here.
        if(this.splashscreen != 0) {
            this.appView.loadUrl(url, splashscreenTime);
        } else {
            this.appView.loadUrl(url);
        }   
        loaded = true;
    }  
    
    /**
     * Delegates to CordovaActivity without showing this class's custom splash, but still marks the
     * activity as loaded.
     */
    public void loadUrl(final String url, int time) {
    	super.loadUrl(url,time);
    	loaded = true;
    }
    
	/**
	 * The drawable ID is stored before the runnable is posted, so the calling loadUrl already sees
	 * it when it checks splashscreen.
	 */
	protected void showSplashScreen(final int time) {
	    // Save the drawable ID
	    this.splashscreen = R.drawable.splash;

	    // Use an Android thread to show the dialog
        final AppgreeActivity activity = this;
        Runnable runnable = new Runnable() {
            public void run() {
            	// Get reference to display
                Display display = getWindowManager().getDefaultDisplay();
	        	LinearLayout root = new LinearLayout(activity.getActivity());
	        	root.setMinimumHeight(display.getHeight());
	        	root.setMinimumWidth(display.getWidth());
	        	root.setOrientation(LinearLayout.VERTICAL);
	        	root.setBackgroundColor(activity.getIntegerProperty("backgroundColor", Color.BLACK));
	        	root.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT, 0.0F));
	        	// This call replaces the background colour set above with the splash drawable.
	        	root.setBackgroundResource(splashscreen);
	        	root.setGravity(Gravity.CENTER_HORIZONTAL);
	        	
	        	TextView textView = new TextView(activity);
	        	textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	        	// The top padding is two thirds of the display height; for a 1920 px display,
	        	// 1920/3*2 = 1280 px, placing the text and spinner in the lower third.
	        	textView.setPadding(0, display.getHeight()/3 * 2, 0, 0); //Primo valor: spazio a sx , Secondo valore: spazio dall'alto verso il basso, terzo valore spazio a dx, quarto spazio verso il fondo dello schermo..
	        	textView.setTextColor(Color.WHITE); //colore del testo
	        	textView.setTypeface(null,Typeface.BOLD);
	        	textView.setGravity(Gravity.CENTER_HORIZONTAL);
	        	textView.setText(R.string.load_interface);

	        	ProgressBar startProgressBar = new ProgressBar(activity);

	        	root.addView(textView);
	        	root.addView(startProgressBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
	            splashDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
	            // The fullscreen flag is copied from the activity window so the dialog does not
	            // reveal a status bar the activity hides.
	            if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
	                splashDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
	            }
	            splashDialog.setContentView(root);
	            splashDialog.setCancelable(false);
	            splashDialog.show();

	            // Time to dismiss dialog automatically
	            final Handler handler = new Handler();
	            handler.postDelayed(new Runnable() {
	                public void run() {
	                    removeSplashScreen();
	                }
	            }, time);
            }
        };
        this.runOnUiThread(runnable);
	}
    /**
     * Removes the Dialog that displays the splash screen
     */
	public void removeSplashScreen() {
        // Once the fade has finished, splashDialog is null, so later calls, such as the timer
        // firing after an earlier removal, do nothing.
        if (splashDialog != null && splashDialog.isShowing()) {
        	final AppgreeActivity activity = this;   
        	Runnable runnable = new Runnable() {
                public void run() {
        	        Animation.AnimationListener animationListener = new Animation.AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
		                    // The dialog is dismissed only when the 500 ms fade ends, so the fade
		                    // stays visible.
		                    splashDialog.dismiss();
		                    splashDialog = null;
		                    // Scrolling one pixel and back, together with requestLayout, makes the
		                    // web view redraw once the dialog no longer covers it.
		                    appView.scrollTo(0, 1);
		                    appView.scrollTo(0, 0);
		                    appView.requestLayout();
						}
					};
					
					AlphaAnimation splashDismissAnimation = new AlphaAnimation(1.0F, 0.0F);
					splashDismissAnimation.setAnimationListener(animationListener);
					splashDismissAnimation.setDuration(500);
	
					// The first child of the dialog's decor view is faded; its background is made
					// transparent first so the page shows through as the alpha drops.
					ViewGroup root = (ViewGroup)splashDialog.getWindow().getDecorView().getRootView();
					View view = root.getChildAt(0);
					view.setBackgroundColor(Color.TRANSPARENT);
					view.setBackgroundResource(android.R.color.transparent);

					view.startAnimation(splashDismissAnimation);
                }
			};
            activity.runOnUiThread(runnable);
        }
	}	
}
