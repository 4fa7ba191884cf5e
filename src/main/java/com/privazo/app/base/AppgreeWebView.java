/*
 * Cordova web view that reapplies its settings before every page load, passes the back key to page
 * script, and schedules extra repaints after touches. Each loadUrl overload calls configure before
 * delegating. configure clears the in-memory cache, hides scrollbars, takes focus, and enables
 * JavaScript, DOM storage, file access and the app cache. It also installs a touch listener that
 * restores focus.
 */
package com.privazo.app.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;

import java.util.Map;

import org.apache.cordova.CordovaWebView;

public class AppgreeWebView extends CordovaWebView{

	// Runnable for our delayed re-paint
    private Runnable triggerInvalidate = new Runnable() {
        @Override
        public void run() {
            invalidate();
        }		
    };
    /**
     * A Handler created without arguments binds to the looper of the thread constructing the view.
     */
    private Handler handler = new Handler();
    

	public AppgreeWebView(Context context) {
		super(context);
	}

	public AppgreeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppgreeWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AppgreeWebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
        super(context, attrs, defStyle, privateBrowsing);
    }
	
    @Override
    public void loadUrl(String url) {
    	configure();
		super.loadUrl(url);
    }

	@Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
		configure();
		super.loadUrl(url, additionalHttpHeaders);
    }
	
	@Override
    public void loadUrl(String url, int time){
		configure();
	    super.loadUrl(url, time);
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if(keyCode == KeyEvent.KEYCODE_BACK){
    		// Back is consumed and handed to the page's script, so the default back navigation
    		// never runs; other keys go to the superclass.
    		sendJavascript("appgree.Device.androidBackButton();");
	      return true;
	    }
	    else {
	      return super.onKeyDown(keyCode, event);
	    }
	}
    
    public boolean onTouchEvent(MotionEvent event){
    	super.onTouchEvent(event);

        // Schedule a repaint.
        handler.postDelayed(triggerInvalidate, 60);
        handler.postDelayed(triggerInvalidate, 300);
        return true;
	}
    
    @SuppressLint("SetJavaScriptEnabled")
    private void configure(){
    	// Clear old cache on init.
    	this.clearCache(false);
    	
        // Disable scrollbar
        this.setVerticalScrollBarEnabled(false);
        this.setHorizontalScrollBarEnabled(false);
        this.setScrollContainer(false);
        this.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        this.requestFocusFromTouch();
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        this.requestFocus(View.FOCUS_DOWN | View.FOCUS_UP);
        
        this.getSettings().setAppCacheEnabled(true);
        this.getSettings().setAllowFileAccess(true);
		this.getSettings().setJavaScriptEnabled(true);
		this.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		this.getSettings().setDomStorageEnabled(true);
		this.getSettings().setUseWideViewPort(true);
		
		// Mixed-content mode and setAcceptThirdPartyCookies exist only from API 21, hence the
		// version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptThirdPartyCookies(this, true);	
		}
		
        // setOnTouchListener replaces any earlier listener, so repeated configure calls leave a
        // single one.
        this.setOnTouchListener(new OnTouchListener() {	
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    if (!v.hasFocus()) {
                        v.requestFocusFromTouch();
                    }
                    break;
            }
            // Returning false lets the event continue to onTouchEvent, so the repaint scheduling
            // still runs.
            return false;
			}
		});	
    }
}
