/*
 * Decides at launch whether the unpacked local bundle can start MainActivity or a fresh bundle
 * must be fetched first. onCreate either forwards a push intent to an already loaded MainActivity
 * or starts InitThread. InitThread picks the app locale, copies cordova assets when the app
 * version changed, and compares the remote version number with the locally stored one. A match
 * with an existing internal path opens MainActivity; otherwise, given network and free space,
 * InitialAppgreeLoading writes android.zip from assets or the network and hands it to UnZipTask.
 * The downloader flag survives configuration changes through onRetainNonConfigurationInstance, and
 * InitThread's looper is quit in onDestroy.
 */
package com.privazo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

public class SplashActivity extends Activity {

	public static final String TAG = "SplashActivity";
	
	/**
	 * Remote version number fetched by InitThread; compared with localVersionNumberAppgree to
	 * decide whether the bundle on disk is current.
	 */
	private String remoteVersionNumberAppgree = null;
	private String localVersionNumberAppgree = null;
	
	/**
	 * Set once a download is posted; while true, back presses are ignored and a recreated activity
	 * skips the whole InitThread check.
	 */
	private boolean isDownloaderActive = false;
	/**
	 * Set when the user leaves with back, so InitThread will not launch MainActivity afterwards
	 * even when the bundle is current.
	 */
	private boolean isBackButtonPressed;
	
	// Indicates if the cache should be cleared on init
	private boolean shouldClearCache = false;
	
	private CommonUtilities utils = new CommonUtilities();
	
	public static ActivityStateTracker tracker = null;
	
	/**
	 * Assigned in onCreate only on the path that starts InitThread, and cleared in onDestroy.
	 */
	private static SplashActivity currentActivity;
	// The init thread's looper, which runs the dialogs that thread shows
	private Looper initLooper;
    public static synchronized SplashActivity currentActivity() {
        return currentActivity;
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tracker = ActivityStateTracker.getInstance();
		// Registered under TAG here and replaced by null in onDestroy.
		tracker.setChangeState(TAG, this);
		// Check if something has received the activity
		Intent refreshIntent = this.manageIntent(this.getIntent());
		// A non-null intent means a push was handed to a running, loaded MainActivity, so the
		// splash is closed without showing anything.
		if (refreshIntent != null) {
			this.startActivity(refreshIntent);
			// close this activity
			this.finish();
		} else {
			setContentView(R.layout.activity_splash_v2);
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

			currentActivity = this;
			Runnable r = new InitThread();
			new Thread(r).start();
		}
	}
	
	/**
	 * During a download the back press is swallowed, keeping the activity alive for the loader's
	 * progress and error dialogs.
	 */
	public void onBackPressed() {
		if(!this.isDownloaderActive){
			this.isBackButtonPressed = true;
			super.onBackPressed();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        tracker = ActivityStateTracker.getInstance();
		tracker.setChangeState(TAG, null);
        currentActivity = null;
        // Quitting the looper ends InitThread's Looper.loop call so that thread can return.
        if (initLooper != null)
        	initLooper.quit();
    }
	
	/**
	 * The flag handed to the next instance after a configuration change; InitThread reads it back
	 * through getLastNonConfigurationInstance.
	 */
	public Object onRetainNonConfigurationInstance() {
        return this.isDownloaderActive;
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	      super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Writes android.zip into the download folder with a progress dialog, then starts UnZipTask on
	 * success or shows the download error dialog on failure.
	 */
	private class InitialAppgreeLoading extends AsyncTask<String, String, String> {

		private ProgressDialog pDialog;
		private Activity currentActivity;
		private boolean downloaded;
		private String currentTargetDir = "";
		private String currentTargetDirFile = "";
		
		public InitialAppgreeLoading(Activity act, String targetDir){
			super();
			this.currentActivity = act;
			this.currentTargetDir = targetDir;
			this.currentTargetDirFile = this.currentTargetDir + "/android.zip";
			// Logged, then handed on to the earlier default handler
			final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
	            public void uncaughtException(Thread thread, Throwable ex) {
	                Log.e("Mooncast Error", "Mooncast uncaughtException", ex);
	                if (previousHandler != null)
	                	previousHandler.uncaughtException(thread, ex);
	            }
	        });
		}
		
	    @Override
	    protected void onPreExecute() { 
	        super.onPreExecute();
	        String literal = currentActivity.getResources().getString(R.string.config_app);
	        pDialog = new ProgressDialog(currentActivity);
	        pDialog.setTitle("mooncast");
            pDialog.setMessage(literal);
	        pDialog.setIndeterminate(false);
	        pDialog.setMax(100);
	        pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        // The progress dialog can't be cancelled, so it stays up until onPostExecute dismisses
	        // it.
	        pDialog.setCancelable(false);
            pDialog.show();
	    }

	    @Override
	    protected String doInBackground(String... f_url) {
	        int count;
	        InputStream input = null;
	        OutputStream output = null;
	        try {
	        	boolean continueDownload = true;
	        	int lenghtOfFile = 0;
	        	// If the zip does not exist in assets, get it from the network.
	        	// Otherwise, get it from the assets
	        	if(!utils.checkAssetsZip(currentActivity)){
	        		String locationCurrentVersionAppgree = utils.getCurrentVersionAppgree(currentActivity); 
	        		// A missing or blank location throws, which the outer catch turns into
	        		// downloaded = false and so the download error dialog.
	        		if(locationCurrentVersionAppgree == null || locationCurrentVersionAppgree.trim().equals("")){
	        			throw new Exception();
	        		}else{
	        			// URL where the application zip is stored
	         	        URL url = new URL(locationCurrentVersionAppgree);
	         	        URLConnection conection = url.openConnection();
	                	// Connection timeout: 25 seconds
	         	        conection.setConnectTimeout(25000);
	         	        conection.connect();
	         	        // Obtain the file length
	         	        lenghtOfFile = conection.getContentLength();
	         	        try{
	         	        	// Download zip
	         	        	input = new BufferedInputStream(url.openStream(), 8192);
	         	        }catch(Exception ex){
	         	        	continueDownload = false;
	         	        }
	        		}
	        	}else{
	        		// Get Android specific asset
	        		AssetManager assetManager = currentActivity.getAssets();
	        		try{
	        			// Assets
		        		input = assetManager.open("android.zip");
		                lenghtOfFile = input.available();
		                // Set the version of the android.zip that is inside assets
		                String version = utils.getCurrentVersion(currentActivity);
		                // The asset path is abandoned when the app version is empty or can't be
		                // stored under androidZipVersion, so an asset zip is written only after
		                // its version is recorded.
		                if(version == null || version.isEmpty() || !utils.sharedPreferences_putString(currentActivity, "androidZipVersion", version)){
		        			continueDownload = false;
		        		}
	        		}catch(Exception ex){
	        			continueDownload = false;
	        		}
	        	}
	        	// Write the zip only if its source could be opened
	        	if(continueDownload){
	        		// Create the target folder
		            File f = new File(currentTargetDir);
		            // mkdir creates only the last folder level, so the parent of currentTargetDir
		            // has to exist already.
		            if (!f.exists()) 
		            	f.mkdir();
		            // Write file bytes in output file
		            try{
	        			output = new FileOutputStream(currentTargetDirFile);
	        		}catch(Exception ex){
	        			continueDownload = false;
	        		}
	        		if(continueDownload){
	        			//Persists file content to disk
			            byte data[] = new byte[8192];
			            long total = 0;
					        while ((count = input.read(data)) != -1) {
					        	total += count;
					            // publishing the progress....
					            publishProgress(""+(int)((total*100)/lenghtOfFile));
					            output.write(data, 0, count);
					        }
					        // flushing output
					        output.flush();
					        // closing streams
					        output.close();
					        input.close();
					        // Download completed
					        downloaded = true;
	        		}
	        	}
	        } catch (Exception e) {
	            Log.e("Error doInBackground: ", String.valueOf(e.getMessage()));
	            downloaded = false;
	        } finally {
	        	// Closing again after the success path does nothing
	        	try { if (input != null) input.close(); } catch (Exception ex) {}
	        	try { if (output != null) output.close(); } catch (Exception ex) {}
	        }
	        // The result is unused; onPostExecute reads the downloaded field instead.
	        return null;
	    }

	    protected void onProgressUpdate(String... progress) {
	   	 	pDialog.setProgress(Integer.parseInt(progress[0]));
	    }

	    @Override
	    protected void onPostExecute(String fileUrl) {
	        // Runs on the UI thread; UnZipTask receives the zip path, the internal storage path
	        // and the temporary storage path, and the progress dialog is dismissed as soon as it
	        // starts.
	        if (downloaded == true) {
	        	try {
	        		try{
		        		//  Unzip the file into internal storage
		            	UnZipTask unzipTask = new UnZipTask(currentActivity);
		            	unzipTask.execute(currentTargetDirFile, utils.getInteralPathStorage(currentActivity), utils.getInteralPathStorageTemporal(currentActivity));
		            	try{
		       	            pDialog.dismiss();
		       	            pDialog = null;
		                }catch(Exception ex){}
	        		}catch(IllegalArgumentException ex){
	        			
	        		}
	            } catch (Exception e) {
	            	try{
	       	            pDialog.dismiss();
	       	            pDialog = null;
	                }catch(Exception ex){}
	            	currentActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							String literalAccept = currentActivity.getResources().getString(R.string.btn_accept);
			    	   		String literalNoInstallVersion = currentActivity.getResources().getString(R.string.install_error_version);
			    	   		AlertDialog.Builder dialogo1 = new AlertDialog.Builder(currentActivity);
			    	   		dialogo1.setTitle("mooncast");
			    	   		dialogo1.setMessage(literalNoInstallVersion);
			    	   		dialogo1.setCancelable(false);
			    	   		dialogo1.setPositiveButton(literalAccept,
			    	   			new DialogInterface.OnClickListener() {
			    	   				public void onClick(DialogInterface dialogo1, int id) {
			    	   					// Accepting clears the directories through
			    	   					// deleteAllDirectories and closes the splash.
			    	   					utils.deleteAllDirectories(currentActivity);
			    	   					finish();
			    	   				}
			    	   			}
			    	   		);
			    	   		dialogo1.show();
						}
					});
	            }
	        }else{
	        	try{
	                pDialog.dismiss();
	                pDialog = null;
	            }catch(Exception ex){}
	        	currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String literalAccept = currentActivity.getResources().getString(R.string.btn_accept);
		    	   		String literalDownloadError = currentActivity.getResources().getString(R.string.download_error);
		    	   		AlertDialog.Builder dialogo1 = new AlertDialog.Builder(currentActivity);
		    	   		dialogo1.setTitle("mooncast");
		    	   		dialogo1.setMessage(literalDownloadError);
		    	   		dialogo1.setCancelable(false);
		    	   		dialogo1.setPositiveButton(literalAccept,
		    	   			new DialogInterface.OnClickListener() {
		    	   				public void onClick(DialogInterface dialogo1, int id) {
		    	   					utils.deleteAllDirectories(currentActivity);
		    	   					finish();
		    	   				}
		    	   			}
		    	   		);
		    	   		dialogo1.show();
					}
				});
	        }
	    }
	}
	
	// Init thread
    private class InitThread implements Runnable {

		public InitThread(){
		}
		
		public void run() {
			// This initializes the handler for this thread, in order to make dialog automatic creation
			Looper.prepare();
			initLooper = Looper.myLooper();
			CommonUtilities utils = new CommonUtilities();
			String language = Locale.getDefault().getLanguage();
			// Only the first two letters are compared; e.g. "gl" maps to Spanish, "pt" stays
			// Portuguese and "fr" falls back to English.
			String languageApp = language.substring(0, 2);
			
			Locale localCheked = null;
			// Basque, Galician and Catalan fall back to Spanish
			if((languageApp.equals("ca")) || (languageApp.equals("gl")) || (languageApp.equals("eu"))){
				// Spanish
				localCheked = new Locale("es");
			}else if((languageApp.equals("en")) || (languageApp.equals("es")) || (languageApp.equals("pt"))){
				localCheked = new Locale(languageApp);
			}else{
				// English
				localCheked = new Locale("en");
			}
			// Stablish the locale for this app
			utils.setAppgreeLocale(SplashActivity.this, localCheked);
			// Check download state. Will be checked always with each config change
	        final Boolean isActive = (Boolean) getLastNonConfigurationInstance();
	        if (isActive != null) {
	        	isDownloaderActive = isActive;
	        }
	        // If there's not an active downloader right now
	        if(!isDownloaderActive){
	        	// Copy the cordova assets when the app version changed
	        	String cordovaRelatedVersion  = utils.sharedPreferences_getString(SplashActivity.this, "cordovaRelatedVersion");
	        	// The cordova assets are copied only when the stored cordovaRelatedVersion differs
	        	// from the current app version.
	        	if (!cordovaRelatedVersion.contentEquals(utils.getCurrentVersion(SplashActivity.this))) {
	        		
	        		String assetsDirectory = "cordova";
	        		String toDirectory = utils.getInteralPathStorage(SplashActivity.this) + "/cordova";
	        		utils.copyAssetFolder(SplashActivity.this, getAssets(), assetsDirectory, toDirectory);
	        	}
	        	// Address of the remote version file
	        	String urlVersion = "https://app.mooncast.example/version.js";
	        	// Obtain the remote version number
            	remoteVersionNumberAppgree = utils.getCurrentVersionNumberAppgree(SplashActivity.this, urlVersion);
            	// Check that the remote version exists (exists network conectivity) and there is no error in the version.js file
            	if(remoteVersionNumberAppgree != null && !remoteVersionNumberAppgree.equals("ErrorVersion") && !remoteVersionNumberAppgree.equals("503")){
            		final String path = utils.getInteralPathStorage(SplashActivity.this);
            		final String cachePath = utils.getCachePath(SplashActivity.this);
            		
            		if (cachePath != null) {
            			File cacheFolder = new File(cachePath);
                		// An existing but empty cache folder asks MainActivity, through the
                		// shouldClearCache extra, to clear its cache.
                		if (cacheFolder.exists() && cacheFolder.list().length <= 0) {
                			shouldClearCache = true;
                		}
            		}
            		
            		// Get the application version number from local storage
                	localVersionNumberAppgree = utils.getVersionFromLocalStorageAndroid(SplashActivity.this);
            		
	            	// Check if the path exists, then launch app. This prevents errors when the initial bundle does not exist
	            	if((new File(path)).exists() && remoteVersionNumberAppgree.equals(localVersionNumberAppgree)){
	            		if(!isBackButtonPressed){
	            			runOnUiThread(new Runnable() {
		            			@Override
		    					public void run() {
		            				Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
		            				// The launch extras, such as push data, are passed on to
		            				// MainActivity unchanged.
		            				if (getIntent().getExtras() != null) {
		            					mainIntent.putExtras(getIntent().getExtras());
		            				}
		            				mainIntent.putExtra("shouldClearCache", shouldClearCache);
		            	   			//  Launch the main activity
			                		startActivity(mainIntent);	                	    		
			                	    // Close smartphones backbutton from pointing to this activity
			                	    finish();
			                	    // Fade transition
			                	    overridePendingTransition(R.drawable.mainfadein,R.drawable.splashfadeout);	
		            			}
	            			});
	            		}
	                }else{
	                	// If there is internet access
	                	if (utils.isNetworkAvailable(getApplicationContext())) {
	                		// Check that there's enough free capacity
							File temporalDir = null;
							String temporalDirStr = utils.getRootApplicationFolder(SplashActivity.this); 
							// When no root folder is returned, temporalDir stays null and is
							// passed as such to the capacity check.
							if(temporalDirStr != null){
								temporalDir = new File(temporalDirStr);
								if(!temporalDir.exists()){
									temporalDir.mkdirs();
								}
							}
							boolean enough = utils.existsEnoughCapacity(temporalDir, 15);
							if(!enough){
								utils.notEnoughSpace_process(SplashActivity.this);
							}else{
	                			// At this point the download is initiated
	                			isDownloaderActive = true;
		                		// The loader is created and executed on the UI thread, where its
		                		// onPreExecute shows the progress dialog.
		                		runOnUiThread(new Runnable() {
			            			@Override
			    					public void run() {
			                            CommonUtilities utils = new CommonUtilities();
			                            InitialAppgreeLoading loader = new InitialAppgreeLoading(SplashActivity.this, utils.getInteralPathDownload(SplashActivity.this));
			                            loader.execute();
			            			}
		            			});
							}
		            	}else{
		            		// Shown on this thread, which works because of the looper prepared at
		            		// the top of run.
		            		String literalAccept = getResources().getString(R.string.btn_accept);
							String literalNoConnectionEnabled = getResources().getString(R.string.no_connection_enabled);
							AlertDialog.Builder dialogo1 = new AlertDialog.Builder(SplashActivity.this);
							dialogo1.setTitle("mooncast");
							dialogo1.setMessage(literalNoConnectionEnabled);
							dialogo1.setCancelable(false);
							dialogo1.setPositiveButton(literalAccept,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialogo1, int id) {
										finish();
									}
								}
							);
							dialogo1.show();
		            	}
	                }
            	}else{
            		int title = 0;
            		int content = 0;
            		
            		if ("503".equals(remoteVersionNumberAppgree)) {
            			title = R.string.version_maintenance_title;
            			content = R.string.version_maintenance_error;
            		} else {
            			title = R.string.version_file_error_title;
            			content = R.string.version_file_error;
            		}
            		
            		// Retry restarts the splash by finishing and starting the same intent; exit
            		// only finishes.
            		MessageManager.getInstance(SplashActivity.this).show_YES_NO_Dialog(SplashActivity.this, title, content, R.string.retry, R.string.exit, new DialogInterface.OnClickListener() {
        	        	public void onClick(DialogInterface dialog, int id) {
        	        		dialog.cancel();
        	   	        	// Get current Intent
        	   	     		Intent intent = getIntent();
        	   	     		finish();             
        	   	     		startActivity(intent);           	
        	        	}
        			}, new DialogInterface.OnClickListener(){
        	        	public void onClick(DialogInterface dialog, int id) {
        	        		dialog.cancel();
        	   	        	finish();
        	        	}
        			});
            	}
		        // Process the dialogs' messages on this thread
		        Looper.loop();
	        }
		}
    }
    
    /**
     * Builds an intent that brings the running MainActivity to the front with a link action and
     * the push's params, title, message and notificationId extras. It returns null unless the
     * intent's source is "push" and MainActivity exists and is loaded.
     */
    private Intent manageIntent(Intent newIntent) {
		Intent refresh = null;
		// Treat the intent only when it comes from a push and the main activity is already loaded
		if (newIntent.getStringExtra("source") != null
				&& newIntent.getStringExtra("source").equals("push")
				&& MainActivity.currentActivity() != null
				&& MainActivity.currentActivity().isLoaded()) {
			refresh = new Intent(MainActivity.currentActivity(),
					MainActivity.class);
			// Bring the running activity to the front
			refresh.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			String event = Constants.TYPE_ACTION_LINK;
			// If we want some event to be executed in the app, we specify it
			// in the push.
			refresh.putExtra("action", event);
			refresh.putExtra("source", "push");
			// Propagate the parameters of the intent
			if (newIntent.hasExtra("params")) {
				refresh.putExtra("params", newIntent.getStringExtra("params"));
			}
			if (newIntent.hasExtra("title")) {
				refresh.putExtra("title", newIntent.getStringExtra("title"));
			}
			if (newIntent.hasExtra("message")) {
				refresh.putExtra("message", newIntent.getStringExtra("message"));
			}
			if (newIntent.hasExtra("notificationId")) {
				refresh.putExtra("notificationId", newIntent.getStringExtra("notificationId"));
			}
		}
		return refresh;
	}

}
