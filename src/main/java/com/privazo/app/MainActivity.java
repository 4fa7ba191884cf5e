package com.privazo.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.facebook.AccessToken;
import com.facebook.AppLinkData;
import com.google.android.gcm.GCMRegistrar;
import com.privazo.app.base.AppgreeActivity;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Singleton-style entry point: currentActivity() returns the instance only between the end of
 * onCreate and onDestroy, and null otherwise.
 */
public class MainActivity extends AppgreeActivity {
	
    public static final String TAG = "MainActivity";
	
	/**
	 * Activity stack reference
	 */
	public static ActivityStateTracker tracker = null;

	private CookieManager cookieManager = CookieManager.getInstance();
	private CommonUtilities utils = new CommonUtilities();
	
	/**
	 * Receiver of audio volume change action
	 */
	private VolumeKeyReceiver keyReceiver = new VolumeKeyReceiver();
	
	/**
	 * Execute send message task when isPhonegapInit and !isBackground
	 */
	private Timer timerSendMessage = null;
	private SendMessageTask timerSendMessageTask = null;
	
	private boolean backProgamatically = false;
	private boolean doubleBackToExitPressedOnce = false;
	private boolean applyPatchShouldUrlOverride = false;
	private boolean isPhonegapInit = false;
	private boolean isDownloaderActive = false;
	
	/**
	 * True if app is running but not in foreground
	 */
	private boolean isBackground = false;
	
	/**
	 * Error timeout
	 */
	private static final int timeoutLoading = 600000;
	/**
	 * Indicate notification awaiting message
	 */
	private static final int secondsTimeoutNotification = 60;
	
	public static synchronized MainActivity currentActivity(){
		return currentActivity;
	}
	private static MainActivity currentActivity;
	
	/**
	 * Get activity
	 * @return Activity
	 */
	@Override
	public Activity getActivity(){
		return this;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        MainActivity.tracker = ActivityStateTracker.getInstance();
        MainActivity.tracker.setChangeState("MainActivity", this);
        
        // Window settings and load timeout
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        // Window features must be requested before the content view exists, so this stays ahead of
        // super.init().
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Placed on the intent before init() and loadUrl() run: 600000 ms, i.e. a 10 minute load
        // timeout.
        this.getIntent().putExtra("loadUrlTimeoutValue", timeoutLoading);
        
        // Init web view
        super.init();
        
    	// Log KeyHash required by FBSDK
    	printKeyHashToFacebook();
    	
    	// Set receiver to listen to audio volume change 
    	setIntentFilterVolume();
    	
        // Set cordova-appgree/3.3.0 as user agent
        setAppgreeCordovaUserAgent();

        // Enable cookie
        setCookiesPolicy();

        // Set GCM service
        setGCMService();
        
        // Set listener uncaught exceptions
        setListenerUncaughtExceptions();
        
        // Set value indicator: applyPatchShouldUrlOverride
        setValueIndicatorApplyPatchShouldUrlOverride();
        
        // Set SSL WebClient
        setSSLWebClient();
        
        // The steps above need appView from init() and must precede the first load. The returned
        // URL is always the local init file; the intent only decides cache clearing and any
        // message scheduled for the page.
        String url = getUrlFromIntent(this.getIntent());
        
        super.loadUrl(url,timeoutLoading);
        
        // Set only after loadUrl, so currentActivity() returns null during the earlier setup
        // steps.
        currentActivity = this;
        isBackground = false;
    }
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent!=null && shouldManageIntent(intent,false)) {
			Log.i("New intent running ... ", "");
			// The returned URL is dropped: this call is made only for its side effects (cache
			// clearing and scheduling a message), and the page is not reloaded. The check above
			// uses false, so the notification id is recorded later, by scheduleSendMessage.
			getUrlFromIntent(intent);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Log.i("Appgree onPause event ...", " ");
		
		isBackground = true;
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.i("Appgree onStart event ...", " ");
		
		isBackground = false;
	}

	@Override
	public void onRestart() {
		super.onRestart();
		Log.i("Appgree onRestart event ...", " ");
		
		// onStop removed the volume receiver
		setIntentFilterVolume();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i("Appgree onResume event ...", " ");
		
		isBackground = false;
		
        if(appView != null) {
	    	// The dialog cannot be cancelled, so input is blocked for about one second until the
	    	// worker thread dismisses it. postInvalidate is used because the redraw is requested
	    	// off the UI thread.
	    	final ProgressDialog ringProgressDialog = ProgressDialog.show(this, "", "", false);
	        ringProgressDialog.setCancelable(false);

	        new Thread(new Runnable() {
	            @Override
	            public void run() {
	 
	                try {
	                	// Wait a second, then redraw the web view
	                    Thread.sleep(1000);
	                    appView.postInvalidate();
	                } catch (Exception e) { }
	                ringProgressDialog.dismiss();
	            }
	        }).start();
        }
        else {
        	// With no web view there is nothing to resume, so control goes back to SplashActivity
        	// and this activity finishes.
        	Intent i = new Intent(this, SplashActivity.class);
        	// FLAG_ACTIVITY_SINGLE_TOP if SplashActivity is already running on the top so don't go again
        	// FLAG_ACTIVITY_REORDER_TO_FRONT bring a running SplashActivity to the front
        	// FLAG_ACTIVITY_NO_ANIMATION skip the transition animation
        	i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | 
        			   Intent.FLAG_ACTIVITY_REORDER_TO_FRONT |
        			   Intent.FLAG_ACTIVITY_NO_ANIMATION);
        	startActivity(i);
        	finish();
        }
	}

	@Override
	public void onStop() { 
		try {
			// The receiver is registered in onCreate and again in onRestart. The catch lets onStop
			// continue; onPause has already set isBackground.
			unregisterReceiverVolumne();
			isBackground = true;
		}
		catch (Exception e) {
			Log.i("Appgree onStop unregisterReceiverVolumne ...", e.getMessage());
		}
		super.onStop();
		Log.i("Appgree onStop event ...", " ");
	}
	
	@Override
	public void onDestroy() {
	   super.onDestroy();

	   MainActivity.tracker = ActivityStateTracker.getInstance();
	   MainActivity.tracker.setChangeState("MainActivity", null);
	   
	   Log.i("Appgree onDestroy event ...", " ");
	   isBackground = true;
	   currentActivity = null;
	}

	@Override
	public void onBackPressed() {
		// Back presses are ignored entirely while a download is active or backProgamatically is
		// set.
		if (!backProgamatically && !isDownloaderActive) {
			// A second press within 2000 ms of the first exits, and also finishes SplashActivity
			// if it is still alive.
			if (doubleBackToExitPressedOnce) {
				finish();
				// Finish splash activity
				if (SplashActivity.currentActivity() != null) {
					SplashActivity.currentActivity().finish();
				}
	    	} else {
	    		doubleBackToExitPressedOnce = true;
	    		MessageManager.getInstance(this).showToast(R.string.backpressed, 20);
	    		new Handler().postDelayed(new Runnable() {

	    			@Override
	    			public void run() {
	    				doubleBackToExitPressedOnce = false;
	    			}
	    		}, 2000);
	    	}
		}
    }	

	@Override
	public void onReceivedError(final int errorCode, final String description, final String failingUrl) {
    	super.onReceivedError(errorCode, description, failingUrl);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState){
	    super.onSaveInstanceState(outState);        
	    appView.saveState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState){
	    super.onRestoreInstanceState(savedInstanceState); 
	    appView.restoreState(savedInstanceState);
	}
	
	/**
	 * Get URL from intent of activity.
	 * @param Intent newIntent
	 * @return String url
	 */
	private String getUrlFromIntent (Intent newIntent) {
		String url;
		
		Intent currentIntent = (newIntent != null) ? newIntent : getIntent(); 
				
		// Clear cache and history only if requested by the intent
		if (currentIntent.getExtras() != null &&
				currentIntent.getExtras().containsKey("shouldClearCache") &&
				currentIntent.getExtras().getBoolean("shouldClearCache"))
		{
			super.clearCache();
			super.clearHistory();
			appView.clearCache(true);
			appView.clearHistory();
			// Reset so that handling the same intent again does not clear the cache a second time.
			currentIntent.putExtra("shouldClearCache", false);
		}
		
		url = "file:///" + utils.getInitFileApplication(this.getActivity());
		
		String arguments = "";
		
		/** Notification parameters */
        String action = null;
        String title = null;
        String message = null;
        
        // Get notification arguments
     	if (currentIntent.getStringExtra("source") != null && currentIntent.getStringExtra("source").equals("push")) {
     		action = currentIntent.getStringExtra("action");
     		// The action goes into the page's script as it is, so only a name of an event type is taken
     		if (action == null || !action.matches("appgree\\.Device\\.EVENT_TYPE\\.\\w+"))
     			action = getCurrentAction();
     		if (currentIntent.getStringExtra("params") != null)
     			arguments = currentIntent.getStringExtra("params");
     		
     		// Title and message are attached only if both are present and isLoaded() is true at
     		// this moment; otherwise the overload without them is used.
     		if (currentIntent.getStringExtra("title") != null && currentIntent.getStringExtra("message") != null && isLoaded()) {
     			title = currentIntent.getStringExtra("title");
     			message = currentIntent.getStringExtra("message");
     		}
     		
        	if (title == null && message == null)
        		scheduleSendMessage(this, currentIntent, action, arguments);
        	else
        		scheduleSendMessage(this, currentIntent, action, arguments, title, message);
        }
		// Otherwise get arguments from the callback URL or the AppLink
     	else {
     		/** Access AppLink data parameter */
    		Uri targetUrl        = currentIntent.getData();
    		String scheme        = currentIntent.getScheme();
    		String URIString     = currentIntent.getDataString();
    		// The query is "" when the intent has no data, and null when the URI has no query
    		// part.
    		String targetUrlQ    = targetUrl != null ? targetUrl.getQuery() : "";
    		
    		/** Set notification action */
            action = getCurrentAction();
            
            // Callback URL of the standardappgree scheme
            if (scheme != null && scheme.equals("standardappgree") && URIString.contains("://x-callback-url")) {
      			// Callback URLs are forwarded only when they carry a non-empty query.
      			if (targetUrl != null && targetUrlQ != null && !targetUrlQ.equals("")) {
      				if ((shouldManageAppLink(currentIntent, targetUrlQ)))
            			scheduleSendMessage(this, currentIntent, action, targetUrlQ);
      			}
    		}
            else {
            	AppLinkData applinkData = AppLinkData.createFromActivity(this);
        		if (applinkData != null) {
        			Bundle applinkArguments = applinkData.getArgumentBundle();
        			if (applinkArguments != null) {
        				String targetURI = applinkArguments.getString("target_url");
        		    	if (targetURI != null) {
        		    		Uri targerURIParsed = Uri.parse(targetURI);
        		    		// Only targets on these two hosts are accepted; any other host is
        		    		// ignored.
        		    		if ("app.platform.example".equalsIgnoreCase(targerURIParsed.getHost()) ||
        		    			"apps.facebook.com".equalsIgnoreCase(targerURIParsed.getHost())) {
        		    			// Set applink arguments and state
        		    			String args = null;
        		        		if (targetURI.indexOf("?") > -1)
        		        			args = targetURI.substring(targetURI.indexOf("?")+1);
        			    		
        			    		// Add access token to target url
        		        		AccessToken ac = AccessToken.createFromNativeLinkingIntent(getIntent());
        		        		// The token is read from getIntent(), not from currentIntent.
        		        		if (ac != null)
        			    			args = (args != null ? args + "&" : "") + "access_token=" + ac.getToken();
        			    		
        			    		if (args != null && shouldManageAppLink(currentIntent, args))
        			            	scheduleSendMessage(this, currentIntent, action, args);
        		    		}
        		    	}
        			}
        			else {
        				// Fallback when the AppLink carries no argument bundle: a plain https link
        				// to the host with a non-empty query.
        				if (URIString != null && targetUrl != null && URIString.startsWith("https://app.platform.example/?") && targetUrlQ != null && !targetUrlQ.equals("")) {
        					if ((shouldManageAppLink(currentIntent, targetUrlQ)))
        						scheduleSendMessage(this, currentIntent, action, targetUrlQ);
        				}
        			}
        		}
        		else {
    				// Same fallback when there is no AppLink data at all.
    				if (URIString != null && targetUrl != null && URIString.startsWith("https://app.platform.example/?") && targetUrlQ != null && !targetUrlQ.equals("")) {
    					if ((shouldManageAppLink(currentIntent, targetUrlQ)))
    						scheduleSendMessage(this, currentIntent, action, targetUrlQ);
    				}
    			}
            }
     	}
		
		return url;
	}
	

	/**
	 * Only when AppLink param is accepted.
	 * @param Intent intent
	 * @param String params
	 */
	private Boolean shouldManageAppLink(Intent intent, String params)
	{
		Boolean shouldSend = true;
		
		GCM_Manager gcm = new GCM_Manager(MainActivity.this, intent);
		String talkId = gcm.getTalkId(params);
		
		// With no talk id, the link is never forwarded.
		if (talkId != null && talkId != "")
		{						
			// Only the first item of onlyPrivateTalks counts. parseBoolean is true only for "true"
			// (any case), so any other value turns off the private-talk check.
			Boolean shouldVerifyTalkId = Boolean.parseBoolean(getResources().getStringArray(R.array.onlyPrivateTalks)[0]);
			if (shouldVerifyTalkId)
				shouldSend = gcm.isInPrivateTalks(talkId, getResources().getStringArray(R.array.privateTalks));
		}
		else
			shouldSend = false;
		
		return shouldSend;
	}
	
	/**
	 * Create scheduleSendMessageTask.
	 * @param Activity currentActivity
	 * @param String action
	 * @param String argument
	 */
	public void scheduleSendMessage(Activity currentActivity, String action, String argument)
	{
		scheduleSendMessage(currentActivity, null, action, argument);
	}
	/**
	 * Create scheduleSendMessageTask.
	 * @param Activity currentActivity
	 * @param String action
	 * @param String argumentsUrl
	 * @param String title
	 * @param String message
	 */
	public void scheduleSendMessage(Activity currentActivity, String action, String argumentsUrl, String title, String message)
	{
		scheduleSendMessage(currentActivity, null, action, argumentsUrl, title, message);
	}
	/**
	 * Create and execute scheduleSendMessageTask with intent.
	 * @param Activity currentActivity
	 * @param Intent usedIntent
	 * @param String action
	 * @param String argumentsUrl
	 */
	public void scheduleSendMessage(Activity currentActivity, Intent usedIntent, String action, String argumentsUrl)
	{						
		// The notification id is recorded here, before anything is sent. If the 60 second window
		// then passes, the notification still counts as consumed.
		if (shouldManageIntent(usedIntent, true)) {
			Date invokedDate = new Date();
			// A message still waiting is dropped with its timer
			clearTimerSendMessage();
			timerSendMessage = new Timer();
			timerSendMessageTask = new SendMessageTask(this, action, argumentsUrl, invokedDate);
	        // The first attempt runs after 1 s and then every 500 ms, until the message is sent or
	        // 60 s have passed.
	        timerSendMessage.schedule(timerSendMessageTask, Constants.SEND_NOTIFICATIONS_DELAY, Constants.SEND_NOTIFICATIONS_PERIOD); 	
		}
	}
	/**
	 * Create and execute scheduleSendMessageTask with intent.
	 * @param Activity currentActivity
	 * @param Intent usedIntent
	 * @param String action
	 * @param String argumentsUrl
	 * @param String title
	 * @param String message
	 */
	public void scheduleSendMessage(Activity currentActivity, Intent usedIntent, String action, String argumentsUrl, String title, String message)
	{
		if (shouldManageIntent(usedIntent, true)) {
			Date invokedDate = new Date();
			// A message still waiting is dropped with its timer
			clearTimerSendMessage();
			timerSendMessage = new Timer();
			timerSendMessageTask = new SendMessageTask(this, action, argumentsUrl, invokedDate, title, message);
	        timerSendMessage.schedule(timerSendMessageTask, Constants.SEND_NOTIFICATIONS_DELAY, Constants.SEND_NOTIFICATIONS_PERIOD); 	
		}
	}
	
	/**
	 * Checks if should manage notification.
	 * @param Intent currentIntent
	 * @param boolean saveNotificationId
	 */
	private boolean shouldManageIntent(Intent intent, boolean saveNotificationId)
	{
		boolean shouldManage = true;
		
		if (intent != null && intent.hasExtra("notificationId"))
		{
			String lastNotificationId = utils.sharedPreferences_getString(this, "lastNotificationConsumed");
		
			// Only the most recent consumed id is kept. A repeated id is skipped only if no other
			// notification was consumed in between.
			if (lastNotificationId != null && lastNotificationId.contentEquals(intent.getStringExtra("notificationId")))
			{
				shouldManage = false;
				Log.i("Intent already managed... abort injection", "");
			}
			else
			{
				shouldManage = true;
				// Save notification id to avoid identical consuming of corresponding notification
				if (saveNotificationId)
					utils.sharedPreferences_putString(this, "lastNotificationConsumed", intent.getStringExtra("notificationId"));
			}
				
		}
		
		return shouldManage;
	}
	
	/**
     * Set receiver to listen to audio volume change action.
     */
	private void setIntentFilterVolume() {
		IntentFilter filter = new IntentFilter();
        // Registered here in onCreate and onRestart; unregisterReceiverVolumne removes it in onStop.
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
        registerReceiver(keyReceiver, filter);
        
        // Set the stream controlled by the volume keys in the app
        setVolumeControlStream(AudioManager.STREAM_RING);
	}

	/**
	 * Entry point to register a device for GCM 
	 */
	private void setGCMService() {
        // Make sure the device has the proper dependencies.
        GCMRegistrar.checkDevice(this);
        
        // Make sure the manifest was properly set
        GCMRegistrar.checkManifest(this);
        
        // Registration completes asynchronously, so the id logged right after may not be available
        // yet.
        if (!GCMRegistrar.isRegistered(this)) {	
        	// Register new deviceId
        	GCMRegistrar.register(this, Constants.SENDER_ID);
        	Log.i("Appgree Gcm new register device", GCMRegistrar.getRegistrationId(this));
        } 
        else {
        	// Device is already registered on GCM
        	Log.i("Appgree Gcm Sender ", Constants.SENDER_ID);
        	Log.i("Appgree Gcm registrationId ", GCMRegistrar.getRegistrationId(this));
        }
	}
	
	/**
	 * Init cookie settings: enable cookies
	 */
	private void setCookiesPolicy() {
		cookieManager.setAcceptCookie(true);
		cookieManager.acceptCookie();
		CookieSyncManager.createInstance(getApplicationContext()).startSync();
	}
	
	/**
	 * Init Appgree user agent
	 */
	private void setAppgreeCordovaUserAgent() {
		// The suffix is appended to the web view's current agent string.
		String userAgent = appView.getSettings().getUserAgentString().concat(" Cordova-Appgree/3.3.0");
		appView.getSettings().setUserAgentString(userAgent);
	}
	
	/**
	 * Log KeyHash required by FBSDK
	 */
	private void printKeyHashToFacebook() {
		try {
			PackageInfo info = getPackageManager().getPackageInfo(
					getApplicationContext().getPackageName(), 
					PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				// "SHA" selects SHA-1. Base64.DEFAULT adds a trailing newline. A failure logs
				// nothing.
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.d("KeyHash:", Base64.encodeToString(md.digest(),
						Base64.DEFAULT));
			}
		} catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {  }
	}
	
	/**
	 * Set uncaught exception
	 */
	private void setListenerUncaughtExceptions() {
		// Process-wide: uncaught exceptions on threads with no handler of their own are logged, then
		// handed on to the earlier default handler.
		final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread paramThread, Throwable paramThrowable) {
				Log.e("Appgree Error", "Appgree uncaughtException", paramThrowable);
				if (previousHandler != null)
					previousHandler.uncaughtException(paramThread, paramThrowable);
			}
		});
	}
	
	/**
	 * Set value indicator: applyPatchShouldUrlOverride
	 */
	private void setValueIndicatorApplyPatchShouldUrlOverride() {
		// API levels below 11 are the releases before Android 3.0.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			applyPatchShouldUrlOverride = true;
	}
	
	/**
	 * Override WebViewClient
	 */
	private void setSSLWebClient() {
        // Needs appView, so it must run after init(). It replaces the client already installed on
        // the web view.
        SSLAcceptingWebViewClient webViewClient = new SSLAcceptingWebViewClient(this, applyPatchShouldUrlOverride, utils, false);
        webViewClient.setWebView(appView);
        appView.setWebViewClient(webViewClient);
	}
	
	/**
	 * Remove receiver volume change audio on stop
	 */
	private void unregisterReceiverVolumne() {
		unregisterReceiver(keyReceiver);
	}
	
	/**
	 * Clear cookies
	 */
    protected void clearCookies() {
    	if (cookieManager.hasCookies()) {
    		cookieManager.removeAllCookie();
    		CookieSyncManager.getInstance().sync();
    	}
    }
    
    /**
     * Clear cache and reload view
     */
    protected void reloadView() {
		appView.clearCache(true);
		appView.reload();
    }
    
    /**
     * Return true if is downloading file
     * @return true if is downloading file
     */
    public boolean getIsDownloaderActive() {
    	return isDownloaderActive;
    }
    /**
     * Set true if is downloading file
     * @param value
     */
    public void setIsDownloaderActive(boolean value) {
    	isDownloaderActive = value;
    }
    
    /**
	 * Set true if phonegap is ready
	 */
	protected void setPhonegapInit() {
		isPhonegapInit = true;
	}
	/**
	 * Remove timer task for sending message
	 */
	private void clearTimerSendMessage(){
		 // The task is cancelled before the timer, and purge drops cancelled tasks. Nulling the
		 // task field also stops a run that is already queued, because run checks it for null.
		 if (timerSendMessageTask != null) {
			 timerSendMessageTask.cancel();
			 timerSendMessageTask = null;
		 }
		 if (timerSendMessage != null) {
			 timerSendMessage.cancel();
			 timerSendMessage.purge();
			 timerSendMessage = null;
		 }
	}
	
	/**
	 * Send message to the client with arguments
	 */
	private class SendMessageTask extends TimerTask
	{
		private final String action;
		private String arguments;
		private Activity currentActivity;
		private Date invokedDate;
		
		public SendMessageTask(Activity currentActivity, String action, String args, Date invokedDate, String title, String message)
		{
			this.action = action;
			this.arguments = args;
			// '&' becomes a space so the text cannot add extra query parameters. For example, "Tom
			// & Jerry" becomes "Tom   Jerry".
			if (title != null) this.arguments += "&nativeTitle=" + title.replace("&", " ");
			if (message != null) this.arguments += "&nativeMessage=" + message.replace("&", " ");
			this.currentActivity = currentActivity;
			this.invokedDate = invokedDate;
		}
		public SendMessageTask(Activity currentActivity, String action, String args, Date invokedDate)
		{
			this.action = action;
			this.arguments = args;
			this.currentActivity = currentActivity;
			this.invokedDate = invokedDate;
		}
		
		@Override
		public void run() {
			
			// Runs on the UI thread, the same thread as the lifecycle callbacks that change
			// isBackground and the timer fields.
			currentActivity.runOnUiThread(new Runnable() {
			    public void run() {
			    	
			    	// Whole seconds, truncated. A task invoked 61.5 s ago gives 61, which is over
			    	// the 60 s limit, so the timer is cleared without sending.
			    	long distance = (new Date().getTime()-invokedDate.getTime())/1000;
			    	
			    	// Clear timer task when pass secondsTimeoutNotification
					if (distance > secondsTimeoutNotification) {
				    	clearTimerSendMessage();
					}
			    	else if (!isBackground && isPhonegapInit && timerSendMessageTask != null && !isSplashShowing()) {
			    		
			    		// Arguments may hold an access token, so they are not logged
			    		Log.i("Send message to client: ", "message: " + action);

			    		// Escape the arguments so they stay inside the JavaScript string literal
			    		String escapedArguments = String.valueOf(arguments)
			    				.replace("\\", "\\\\")
			    				.replace("\"", "\\\"")
			    				.replace("\n", "\\n")
			    				.replace("\r", "\\r");
			    		// action is inserted unquoted as a JavaScript expression (for example
			    		// appgree.Device.EVENT_TYPE.LINK). Only the arguments are quoted;
			    		// backslashes are escaped first so the backslashes added later are not
			    		// doubled.
			    		String urlToLoad = "javascript:appgree.Device.sendMessage(" + action + ",\"" + escapedArguments + "\");";
			    		
			    		// Send message to appgree.Device
			    		((MainActivity)currentActivity).appView.sendJavascript(urlToLoad);
			    		
					    // Cleared right after one send, so each scheduled message is delivered at
					    // most once.
					    clearTimerSendMessage();
			    	}
			    }
			});
		}
	}
	
	/**
	 * Return the current action received
	 */
	private String getCurrentAction() {
		String action;
		// Called with this activity, whose class name matches the first check in
		// isAppInForeground, so this returns the LINK action.
		if (isAppInForeground(this))
			action = Constants.TYPE_ACTION_LINK;
		else
			action = Constants.TYPE_ACTION_NOTIFICATION;
		return action;
	}
	
	/**
     * Check if the app is in the foreground.
     * @param context
     * @return true if the running activity is the application context
     */
	public static boolean isAppInForeground(Context context) {
	    try {
	    	// Check if context is istance of the current activity		    
	        if (context.getClass().getName().equals(MainActivity.class.getName())) 
	            return true;

	        // Get the context activity info
	        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	        // Looks only at the top task. Any failure, such as an empty list or a refused call,
	        // ends in the catch and returns false.
	        List<ActivityManager.RunningTaskInfo> runningTaskInfo = activityManager.getRunningTasks(1);
	        ComponentName componentInfo = runningTaskInfo.get(0).topActivity;
	        
	        // Get the package name of activity in foreground
	        String topPackage = componentInfo.getPackageName();
	        
	        // Check if app is in foreground
	        return topPackage.equalsIgnoreCase(context.getPackageName());
	    }
	    catch (Exception ex){
	        return false;
	    }
	}
	
	/**
	 * This class receive notification when audio volume change.
	 */
	private class VolumeKeyReceiver extends BroadcastReceiver {
		
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	// Logs the music stream level on every volume broadcast, whichever stream changed.
	    	Log.e("Apgree sound level " , String.valueOf(((AudioManager)context.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC)));	    	
	    }
	}
}
