/*
 * Connects calls from the web layer to native Android features. execute compares the action name
 * against a fixed chain of names, hands each match to a helper method, and reports OK or ERROR
 * through one of the setCallbackStatus overloads. Most helpers wrap their work in a try block and
 * turn any exception into a false result, which becomes an ERROR reply. Window flags, dialogs and
 * cache clearing are posted to the UI thread or the plugin thread pool, so the reply only says
 * that the work was started. The crop flow hands the callback to the current activity so that the
 * reply can come later.
 */
package com.privazo.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gcm.GCMRegistrar;
import com.privazo.app.base.AppgreeActivity;

import java.io.File;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppgreePlugin extends CordovaPlugin {
    /**
     * Plugin name to identify PhoneGap plugin from javascript.
     */
    public static final String PLUGIN_NAME = "AppgreePlugin";

    /**
     * Forwards every Facebook session status change it receives to onSessionStateChange, which
     * acts only when the session is open.
     */
    private Session.StatusCallback callback =  new Session.StatusCallback() {
         @Override
         public void call(Session session, SessionState state, Exception exception) {
             onSessionStateChange(session, state, exception);
         }};

    /**
     * Helper for version lookup, screenshots, cache folder clearing and update handling. Each
     * plugin instance has its own.
     */
    private CommonUtilities utils = new CommonUtilities();
    /**
     * Main plugin execution method.
     * 
     */
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) {
        // Returns true whenever the action name matched, even if the action itself failed. Failure
        // is reported only through the callback.
        Log.d (PLUGIN_NAME, "deb: " + action);
        
        boolean actionInvoked = false;

        /* Get device push id */
        if (action.equalsIgnoreCase("getPushIdDevice")) {
            actionInvoked = true;
            // A null id, which happens when the device is not registered with GCM, is reported as
            // ERROR.
            String pushId = this.getPushIdDevice();

            if (pushId != null) {
                callbackContext.success(pushId);
                this.setCallbackStatus(callbackContext, true);
            } else {
                this.setCallbackStatus(callbackContext, false);
            }

            /** Clear badge **/
        } else if (action.equalsIgnoreCase("clearBadge")) {
            actionInvoked = true;

            /* Clear badge number */
            this.clearBadge();
            // clearBadge, reloadApp, getSOVersion, switchSession and setHeaderIos7 have empty
            // bodies, so their branches always reply with the text NO_IMPLEMENT and OK.
            callbackContext.success("NO_IMPLEMENT");
            this.setCallbackStatus(callbackContext, true);

            /** Get native app version **/
        } else if (action.equalsIgnoreCase("getNativeVersion")) {
            actionInvoked = true;
            // A null version, caused by any exception in the lookup, gives ERROR. Otherwise the
            // version text is sent.
            String version = this.getNativeVersion();

            if (version != null) {
                callbackContext.success(version);
                this.setCallbackStatus(callbackContext, true);
            } else {
                this.setCallbackStatus(callbackContext, false);
            }

            /** Allow app mobile lock **/
        } else if (action.equalsIgnoreCase("allowLock")) {
            actionInvoked = true;
            boolean allow = this.allowLock();
            // allow is true as soon as the flag change has been posted to the UI thread, before
            // the change actually runs.
            this.setCallbackStatus(callbackContext, allow);

            /** No allow app mobile lock **/
        } else if (action.equalsIgnoreCase("noAllowLock")) {
            actionInvoked = true;
            boolean noAllow = this.noAllowLock();
            this.setCallbackStatus(callbackContext, noAllow);

            /** Native beep method **/
        } else if (action.equalsIgnoreCase("nativeBeep")) {
            actionInvoked = true;
            // The first item of data decides whether the device also vibrates; see nativeBeep.
            boolean beep = this.nativeBeep(data);
            this.setCallbackStatus(callbackContext, beep);

            /** Clear cookies method **/
        } else if (action.equalsIgnoreCase("clearCookies")) {
            actionInvoked = true;
            boolean clearCookies = this.clearCookies();
            this.setCallbackStatus(callbackContext, clearCookies);

            /** Crop image method **/
        } else if (action.equalsIgnoreCase("cropImage")) {
            actionInvoked = true;
            // On success no status is sent here, because the callback was handed to the activity
            // through setCallbackForResult and is answered when CropActivity returns. Only a false
            // result sends ERROR right away: no current activity, fewer than three arguments, or a
            // parse error.
            boolean cropImage = this.cropImage(data, callbackContext);

            if (!cropImage) {
                this. setCallbackStatus(callbackContext, cropImage);
            }

            /** Put file method, handled by the crop image flow **/
        } else if (action.equalsIgnoreCase("putFile")) {
            actionInvoked = true;
            // putFile takes exactly the cropImage path, with the same three arguments and the same
            // deferred reply.
            boolean putFile = this.cropImage(data, callbackContext);

            if (!putFile) {
                this. setCallbackStatus(callbackContext, putFile);
            }

            /** Reload application **/
        } else if (action.equalsIgnoreCase("reloadApp")) {
            actionInvoked = true;
            this.reloadApp();
            callbackContext.success("NO_IMPLEMENT");
            this.setCallbackStatus(callbackContext, true);

            /** Get SO version **/
        } else if (action.equalsIgnoreCase("getSOVersion")) {
            actionInvoked = true;

            this.getSOVersion();
            callbackContext.success("NO_IMPLEMENT");
            this.setCallbackStatus(callbackContext, true);

            /** Set that phonegap is initialized **/
        } else if (action.equalsIgnoreCase("setPhonegapInit")) {
            actionInvoked = true;
            boolean phonegapInit = this.setPhonegapInit();
            this.setCallbackStatus(callbackContext, phonegapInit);

            /** Share contents **/
        }  else if (action.equalsIgnoreCase("shareContents")) {
            actionInvoked = true;
            // Expects a subject, the content and a screenshot flag string. A missing item shows an
            // error dialog and replies ERROR.
            boolean shareContents = this.shareContents(data);
            this.setCallbackStatus(callbackContext, shareContents);

            /** Close session **/
        } else if (action.equalsIgnoreCase("closeSession")) {
            actionInvoked = true;
            // Closes the active Facebook session and clears its token. Any failure is silent apart
            // from the ERROR reply.
            boolean session = this.closeSession();
            this.setCallbackStatus(callbackContext, session);

            /* Switch session */
        } else if (action.equalsIgnoreCase("switchSession")) {
            actionInvoked = true;
            this.switchSession(data,callbackContext);
            callbackContext.success("NO_IMPLEMENT");                
            this.setCallbackStatus(callbackContext, true);

            /** Clear cache method **/
        } else if (action.equalsIgnoreCase("clearCache")) {
            actionInvoked = true;
            boolean clearCache = this.clearCache();
            this.setCallbackStatus(callbackContext, clearCache);

            /** Native show Keyboard if app mobile **/
        } else if (action.equalsIgnoreCase("showKeyBoard")) {
            actionInvoked = true;
            boolean showKeyBoard = this.showKeyBoard();
            this.setCallbackStatus(callbackContext, showKeyBoard);

            /** Native hide Keyboard if app mobile **/
        } else if (action.equals("hideKeyBoard")) {
            // Most action names are compared without regard to case, but hideKeyBoard,
            // isShowingKeyBoard, goToUpdate, getNativeLanguage and needReloadView use equals.
            // These five match only the exact spelling and case.
            actionInvoked = true;

            boolean hideKeyBoard = this.hideKeyBoard();
            this.setCallbackStatus(callbackContext, hideKeyBoard);

            /** Check if keyboard is shown. Android only **/
        } else if (action.equals("isShowingKeyBoard")) {
            actionInvoked = true;

            boolean isShowingKeyBoard = this.isKeyBoardShowing();
            this.setCallbackStatus(callbackContext, isShowingKeyBoard);

            /** Only android native feature. Go to update. **/
        } else if (action.equals("goToUpdate")) {
            actionInvoked = true;

            // Replies OK for any non-empty argument array, whether or not an update was actually
            // started.
            boolean goToUpdate = this.goToUpdate(data);
            this.setCallbackStatus(callbackContext, goToUpdate);          

            /** Get native language **/
        } else if (action.equals("getNativeLanguage")) {
            actionInvoked = true;

            String currentLang = this.getNativeLanguage();
            if (currentLang != null) {
                callbackContext.success(currentLang);
                this.setCallbackStatus(callbackContext, true);                
            } else {
                this.setCallbackStatus(callbackContext, false);
            }     

            /** Only for android. Update App WebView **/
        } else if (action.equals("needReloadView")) {
            actionInvoked = true;

            // Fails with ERROR when the hosting activity is not a MainActivity, because the cast
            // throws.
            boolean needReloadView = this.needReloadView();
            this.setCallbackStatus(callbackContext, needReloadView);

            /** Send the app to the background by opening the home screen **/
        } else if (action.equalsIgnoreCase("pauseApp")) {
            actionInvoked = true;
            // The app is sent to the background, not finished. The reply still reaches the web
            // layer.
            boolean pauseApp = this.pauseApp();
            this.setCallbackStatus(callbackContext, pauseApp);

            /** IOS7 specific header **/
        } else if (action.equalsIgnoreCase("setHeaderIos7")) {
            actionInvoked = true;
            this.setHeaderIos7();
            callbackContext.success("NO_IMPLEMENT");
            this.setCallbackStatus(callbackContext, true);

            /**
             * Method to simulate full browser Android go back button behaviour
             **/
        } else if (action.equalsIgnoreCase("sendGoBack")) {
            actionInvoked = true;

            // When there is no current activity, nothing happens, but the call still replies OK.
            if (MainActivity.currentActivity() != null) {
                MainActivity.currentActivity().onBackPressed();
            }
            this.setCallbackStatus(callbackContext, true);
            
        } else {
            // For an unmatched action ERROR is sent, and execute returns false.
            this.setCallbackStatus(callbackContext, false);
        }

        return actionInvoked;
    }

    /**
     * Set callback status. Success or error.
     * 
     * @param cb
     * @param result
     */
    public void setCallbackStatus(CallbackContext cb, boolean result) {
        // Sends a bare OK or ERROR without a payload. The overloads below attach a string or a
        // JSON object, and only to OK.
        if (result) {
            cb.sendPluginResult(new PluginResult(PluginResult.Status.OK));
        } else {
            cb.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
        }
    }

    /**
     * Set callback status. Success or error and specific info if success.
     * 
     * @param cb
     * @param result
     * @param resultParams
     */
    public void setCallbackStatus(CallbackContext cb, boolean result, String resultParams) {
        if (result) {
            cb.sendPluginResult(new PluginResult(PluginResult.Status.OK, resultParams));
        } else {
            cb.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
        }
    }

    /**
     * Set callback status. Success or error and specific info if success.
     * 
     * @param cb
     * @param result
     * @param resultObject
     */
    public void setCallbackStatus(CallbackContext cb, boolean result, JSONObject resultObject) {
        if (result) {
            cb.sendPluginResult(new PluginResult(PluginResult.Status.OK, resultObject));
        } else {
            cb.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
        }
    }
   
    /**
     * Get device push id.
     */
    public String getPushIdDevice() {
        String pushId = null;

        // The registration id is read only when GCM reports the device as registered. Otherwise
        // null is returned.
        if (GCMRegistrar.isRegistered(this.cordova.getActivity())) {
            pushId = GCMRegistrar.getRegistrationId(this.cordova.getActivity());
        }
        
        return pushId;
    }

    /** Clear badge. Not implemented on Android. **/
    public void clearBadge() {
    }

    public String getNativeVersion() {
        String version = null;

        try {
            // Any exception from the version lookup is logged and leaves version null, which
            // execute turns into ERROR.
            version = utils.getCurrentVersion(cordova.getActivity());
        } catch (Exception e) {
            Log.e(PLUGIN_NAME, "ERROR: Plugin execute called with action allowLock " + e.getMessage());
        }

        return version;
    }

    public boolean allowLock() {
        boolean result = false;

        try {
            // Window flags are changed on the UI thread, so the change is posted. Clearing
            // FLAG_KEEP_SCREEN_ON lets the device lock the screen again.
            this.cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    cordova.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });
            result = true;
        } catch (Exception e) {
            Log.e(PLUGIN_NAME, "ERROR: Plugin execute called with action allowLock " + e.getMessage());
        }

        return result;
    }

    public boolean noAllowLock() {
        boolean result = false;

        try {
            // Adding FLAG_KEEP_SCREEN_ON keeps the screen on while this activity's window is
            // visible, so the device does not lock.
            this.cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    cordova.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });
            result = true;
        } catch (Exception e) {
            Log.e(PLUGIN_NAME, "ERROR: Plugin execute called with action noAllowLock " + e.getMessage());
        }

        return result;
    }

    public boolean nativeBeep(JSONArray args) {
        boolean result = false;

        Context context = this.cordova.getActivity();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Is Silent or Vibrate Mode
        if (audio.getStreamVolume(AudioManager.STREAM_RING) <= 0) {
            result = true;
        } else {

            try {

                // Plays the default notification sound through the application context.
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(context.getApplicationContext(), notification);

                r.play();

                // Set vibration
                if (args.getString(0).contains("vibrate")) {
                    Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(300);
                }

                result = true;
            } catch (Exception e) {
// Silent Exception, only beep
            }
        }

        return result;
    }

    public boolean clearCookies() {
        boolean result = false;

        try {
            ((MainActivity) cordova.getActivity()).clearCookies();
            result = true;
        } catch (Exception e) {
            Log.e(PLUGIN_NAME, "ERROR: Plugin execute called with action clearCache " + e.getMessage());
        }

        return result;
    }

    public boolean cropImage(JSONArray data, CallbackContext callbackContext) {
       boolean result = false;

       try {
           AppgreeActivity mainActivity = MainActivity.currentActivity();

           // Needs a current activity and at least three arguments: image resource, maximum width
           // and maximum height. Example: ["pic.jpg","800","600"] passes 800 and 600 as Integer
           // extras. A non-numeric size throws NumberFormatException after the callback is
           // registered, and result stays false.
           if (mainActivity != null && data != null && data.length() >= 3) {
               // The callback is registered under request code 1999, the same code passed to
               // startActivityForResult below.
               mainActivity.setCallbackForResult(callbackContext, this, 1999);
               
               Intent intentCrop = new Intent(mainActivity, CropActivity.class);
               intentCrop.putExtra("imageResource", data.getString(0));
               intentCrop.putExtra("imageMaxWidth", Integer.valueOf(data.getString(1)));
               intentCrop.putExtra("imageMaxHeight", Integer.valueOf(data.getString(2)));
                
                mainActivity.startActivityForResult(intentCrop, 1999);
                result = true;
           }
       } catch (Exception e) {
           Log.e(PLUGIN_NAME, "ERROR: Plugin execute called with action cropImage " + e.getMessage());
       }

       return result;
    }

    public void reloadApp() {
    }

    public void getSOVersion() {
    }

    public boolean setPhonegapInit () {
    boolean result = false;

        try {
        	// Tells MainActivity that the web layer has finished starting up. Returns false if the
        	// activity is not a MainActivity or the call throws.
        	Log.i("Invoked plugin setPhonegapInit ", "...");
            ((MainActivity) cordova.getActivity()).setPhonegapInit();

                result = true;
        } catch (Exception e) {
                Log.e(PLUGIN_NAME, "ERROR: Plugin execute called with action setPhonegapInit " + e.getMessage());
        }

    return result;
}

    public boolean shareContents(JSONArray args) {
    boolean result = false;
    
    boolean generalError = false;
    boolean paramsError = false;
    
    Intent intentSocialMedia = new Intent(Intent.ACTION_SEND);
    // CLEAR_WHEN_TASK_RESET removes the started share activity from this task when the task is
    // reset from the launcher.
    intentSocialMedia.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
    String shareDialogTitle = cordova.getActivity().getResources().getString(R.string.share_dialog_title);
    
    String subject = null;
    String content = null;
    boolean screenShot = false;

    try{
            // Boolean.parseBoolean gives true only for "true" in any case, so any other third
            // argument means text-only sharing.
            subject = args.getString(0);
            content = args.getString(1);
            screenShot = Boolean.parseBoolean(args.getString(2));
    } catch (JSONException e) {
    	// A missing argument shows a non-cancelable dialog on the UI thread, because execute does
    	// not run there. The method then returns false, and the OK button only closes the dialog.
    	String literalAccept = cordova.getActivity().getResources().getString(R.string.btn_accept);
        String literalShareError = cordova.getActivity().getResources().getString(R.string.share_error);
                                    
        // Plugin actions run on the bridge thread, and a dialog is shown from the UI thread
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder dialogo1 = new AlertDialog.Builder(cordova.getActivity());
                dialogo1.setTitle("vendor");
                dialogo1.setMessage(literalShareError);
                dialogo1.setCancelable(false);
                dialogo1.setPositiveButton(literalAccept, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogo1, int id) {
                    }
                });
                dialogo1.show();
            }
        });
    	
        paramsError = true;
    }
    
    if(!paramsError){
            if(screenShot){
                    //Image and text sharing
                    intentSocialMedia.setType("image/*");
                    intentSocialMedia.putExtra(Intent.EXTRA_SUBJECT, subject);
                    intentSocialMedia.putExtra(Intent.EXTRA_TEXT, content);
                    String tmp = utils.getScreenshot(cordova.getActivity());
                    if(tmp != null){
                            intentSocialMedia.putExtra(Intent.EXTRA_STREAM, Uri.parse(tmp));                                                
                    } else {
                            generalError = true;
                    }        
            }else{
                    //Text only sharing
                    intentSocialMedia.setType("text/plain");
                    intentSocialMedia.putExtra(Intent.EXTRA_SUBJECT, subject);
                    intentSocialMedia.putExtra(Intent.EXTRA_TEXT, content);
            }
    }else{
            generalError = true;
    }

    if(!generalError){
            //Start intent
            cordova.getActivity().startActivity(Intent.createChooser(intentSocialMedia, shareDialogTitle));
            result = true;
    }                        

    return result;
}

    public boolean closeSession() {
boolean result = false;

    try {
            // Any exception while reading or closing the session is swallowed without logging and
            // gives false.
            Session currentSession = Session.getActiveSession();
            currentSession.closeAndClearTokenInformation();

            
                result = true;
        } catch (Exception e) {
        }

    return result;
    }

    /**
     * Switch to another session. Not implemented on Android.
     * 
     * @param args
     * @param cb
     */
    public void switchSession(JSONArray args, CallbackContext cb) {
    }

    public boolean clearCache() {
        boolean result = false;

        try {
    		// The work runs on the plugin thread pool. result becomes true once the task is
    		// queued, so failures inside the task never reach the caller.
    		this.cordova.getThreadPool().execute(new Runnable() {
    	    				
    	    	public void run() {
                    /* App Browser: Clear cache */
                    MainActivity act = (MainActivity)cordova.getActivity();
                    // MainActivity.clearCache is posted to the UI thread. The directory cleanup
                    // below runs on the pool thread without waiting for it.
                    act.runOnUiThread(new Runnable() {
                            public void run() {
                               act.clearCache();
                           }
                       });
            
                // Android Browser: Remove cache
                File appCacheDir = act.getCacheDir();
                if (appCacheDir != null && appCacheDir.isDirectory()) {
                    // Runs only when the app cache directory exists and is a directory. 365 is
                    // passed to clearCacheFolder as given.
                    utils.clearCacheFolder(appCacheDir, 365);
                }								
            
    	}});
	
    		result = true;
        } catch (Exception ex) {
            Log.e(PLUGIN_NAME, "ERROR: Plugin execute called with action clearCache " + ex.getMessage());
        }

        return result;
    }

    public boolean showKeyBoard() {
    boolean result = false;

    try {
            InputMethodManager mgr = (InputMethodManager)cordova.getActivity().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
            // Asks the input method to show the keyboard for the web view. SHOW_IMPLICIT marks the
            // request as not made directly by the user.
            mgr.showSoftInput(this.webView, InputMethodManager.SHOW_IMPLICIT);
            result = true;
    } catch (Exception e) {
            Log.e(PLUGIN_NAME, "ERROR: Plugin execute called with action hideKeyBoard " + e.getMessage());
    }

    return result;
}

    public boolean hideKeyBoard() {
    boolean result = false;

    try {
        InputMethodManager mgr = (InputMethodManager)cordova.getActivity().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard using the web view's window token. The flag value 0 adds no extra
            // conditions for hiding.
            mgr.hideSoftInputFromWindow(this.webView.getWindowToken(), 0);
            result = true;
    } catch (Exception e) {
            Log.e(PLUGIN_NAME, "ERROR: Plugin execute called with action hideKeyBoard " + e.getMessage());
    }

    return result;
}

    public boolean isKeyBoardShowing() {
    boolean result = false;
    // Keyboard is considered shown when the root view is noticeably taller than the web view

    int heightDiff = this.webView.getRootView().getHeight() - this.webView.getHeight();

    // Example: a root view 1920 high and a web view 1100 high give 820, so the keyboard counts as
    // shown. A difference of 100 or less counts as hidden.
    result = (100 < heightDiff);
    
    return result;
    }

    public boolean goToUpdate(JSONArray args) {
        boolean result = false;

        try {
            // Only a null or empty argument array, or an exception, gives false.
            if(args != null && args.length() > 0) {
                String newVersion = args.getString(0);

                //Step 1: Read the local version number
                String localVersionNumberAppgree = utils.getVersionFromLocalStorageAndroid(cordova.getActivity());
                // Nothing starts when the stored local version is null or blank, or when it equals
                // the requested version. Example: local "1.2" and requested "1.3" differ, so the
                // update location is read and passed to getUpgradeVersion together with the
                // internal storage path.
                if (localVersionNumberAppgree != null && !localVersionNumberAppgree.trim().equals("")) {
                    if (!newVersion.equals(localVersionNumberAppgree)) {

                        //Step 2: Launch updater if an updated version is available
                        String locationCurrentVersionAppgree = utils.getCurrentVersionAppgree(cordova.getActivity());
                        if (locationCurrentVersionAppgree != null && !locationCurrentVersionAppgree.trim().equals("")) {

                                String targetDir = utils.getInteralPathStorage(cordova.getActivity());

                                utils.getUpgradeVersion(cordova.getActivity(), locationCurrentVersionAppgree, targetDir);
                        } else {
                              Log.e(PLUGIN_NAME, "Error get location new version appgree. Do nothing");
                        }
                    }                            	
                } else {
                    Log.e(PLUGIN_NAME, "New version allow is null. Do nothing.");
                }

                result = true;
            }
 
        } catch (Exception e) {
            Log.e(PLUGIN_NAME, "New version allow " + e.getMessage());
        }

        return result;
    }

    public String getNativeLanguage() {
        String lang = null;

        try {
            // Returns the language part of the default locale, such as "en", without the country.
            lang = Locale.getDefault().getLanguage();
        } catch (Exception e) {
            Log.e(PLUGIN_NAME, "ERROR: Plugin execute called with action getCurrentLang " + e.getMessage());
        }

        return lang;
    }

    public boolean needReloadView() {
        boolean result = false;

        try {
                ((MainActivity)cordova.getActivity()).reloadView();
                result = true;
        } catch (Exception e) {
                Log.e(PLUGIN_NAME, "New version allow " + e.getMessage());
        }

        return result;
    }

    public boolean pauseApp() {
    boolean result = false;

    try {
    	// Starting the home screen in a new task moves this app to the background without
    	// finishing it.
    	Intent setIntent = new Intent(Intent.ACTION_MAIN);
		setIntent.addCategory(Intent.CATEGORY_HOME);
		setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		cordova.getActivity().startActivity(setIntent);
		result = true;
    }catch(Exception ex){
    	
    	Log.e(PLUGIN_NAME, "Invoked plugin pauseApp " + ex.getMessage());
    }

    return result;
}
    public void setHeaderIos7() {
    }

    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        // Only an open session is stored. The token and its expiry time in milliseconds go into
        // the default shared preferences, each only when present. commit writes them
        // synchronously.
        if (session.isOpened()) {
        	   Context act = this.cordova.getActivity();
               SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(act);
               SharedPreferences.Editor editor = sharedPreferences.edit();

              if (session.getAccessToken() != null) {
                           editor.putString("com.facebook.sdk.AccessToken", session.getAccessToken());
              }
              if (session.getExpirationDate() != null) {
                           editor.putLong("com.facebook.sdk.AccessTokenExpires", session.getExpirationDate().getTime());
              }
              editor.commit();       	
        }
    }
}
