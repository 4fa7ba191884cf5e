package com.privazo.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.util.Log;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebViewClient;

public class SSLAcceptingWebViewClient extends CordovaWebViewClient {
	
	// When set, pages named social-android.html not loaded from internal storage are routed through
	// shouldOverrideUrlLoading on start
    private boolean applyPatchShouldUrlOverride = false;
    private CommonUtilities utils; 
    private boolean DEVELOPER_MODE = false;
    
    private Activity activityContext;
	
    public SSLAcceptingWebViewClient(CordovaActivity ctx, boolean applyPatchShouldUrlOverride, CommonUtilities utils, boolean developerMode) {
        super(ctx);
        activityContext = ctx;
        this.applyPatchShouldUrlOverride = applyPatchShouldUrlOverride;
        this.utils = utils;
        DEVELOPER_MODE = developerMode;
    }
    
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// Both tests are substring matches, so any URL that contains the internal storage path
		// anywhere counts as already internal and takes the normal start path.
		if (applyPatchShouldUrlOverride && url.contains("social-android.html") && !url.contains(utils.getInteralPathStorage(activityContext))) {
			shouldOverrideUrlLoading(view, url);
		} else {
			super.onPageStarted(view, url, favicon);
		}
	}
    
    @Override
    public void onLoadResource(WebView view, String url) {
        Log.i("Load resource: ", url);
        // Cookies are synced on every resource load, not only on page loads.
        CookieSyncManager.getInstance().sync();
        super.onLoadResource(view, url);

    }
    
    @Override
    public void onReceivedError(WebView view, int errorCode,
            String description, String failingUrl) {
    	super.onReceivedError(view, errorCode, description,
				failingUrl);
    	Log.i("MainActivity onReceivedError: ", "" + errorCode + " "
				+ description + " " + failingUrl);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // TLS verification errors are only ignored in developer mode
        if (DEVELOPER_MODE) {
            handler.proceed();
        } else {
            handler.cancel();
        }
    }
    
    @Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
    	if (DEVELOPER_MODE) {
    		// The web view loads the URL itself
    		return false;
    	} else {
	    	if(url.contains("social-android.html")){
	    		// Pages not loaded from internal storage are redirected to the internal copy
	    		String internalPath = this.utils.getInteralPathStorage(activityContext);
	    		if(!url.contains(internalPath)){
	    			// Full URL to the application's init file, keeping the query parameters
	    			int indexParams = url.indexOf("?");
	    			String params = "";
	    			if(indexParams != -1){
	    				params = url.substring(indexParams);
	    			}
	    			String urlInternal = "file:///" +  this.utils.getInitFileApplication(activityContext) + params;
	    			view.loadUrl(urlInternal);
	    		}else{
	        		view.loadUrl(url);
	        		CookieSyncManager.getInstance().sync();
	        	}
	    	}else{
	    		view.loadUrl(url);
	    		CookieSyncManager.getInstance().sync();
	    	}
    	}
    	// Every non-developer branch has already called loadUrl, so returning true stops the web
    	// view from loading the original URL a second time.
    	return true;
    }
    
    @Override
    public void onPageFinished(WebView view, String url) {
    	super.onPageFinished(view, url);
    }
}
