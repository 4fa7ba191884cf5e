/*
 * Downloads a zip file in the background and hands it to UnZipTask for extraction, showing a
 * horizontal progress dialog on the given activity meanwhile. onPreExecute builds the dialog,
 * doInBackground streams the URL passed as the first execute argument into android.zip in the
 * internal download directory and publishes percentages, and onPostExecute starts the unzip only
 * when the background step set downloaded to true. A failure dismisses the dialog and shows a
 * non-cancelable alert whose button deletes the app directories and then either finishes the
 * activity or restarts SplashActivity. The activity must be a MainActivity, since the background
 * step casts it to flag the downloader as active.
 */
package com.privazo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

class DownloadFileFromURL extends AsyncTask<String, String, String> 
{
    
	/**
	 * Used for resources, dialogs, UI-thread posts and the MainActivity casts.
	 */
	private Activity currentActivity;
	/**
	 * Created in onPreExecute and set to null after each dismissal, so a later dismiss attempt
	 * throws and is swallowed by its empty catch block.
	 */
	private ProgressDialog pDialog;
	private String currentTargetDirFile;
	private CommonUtilities utils;
	/**
	 * Written by doInBackground and read by onPostExecute; it stays false unless the whole copy
	 * loop completed.
	 */
	private boolean downloaded;
	
	public DownloadFileFromURL(Activity targetActivity, String targetDirFile)
    {
        currentActivity = targetActivity;
        utils = new CommonUtilities();
        // The destination is the internal download path plus /android.zip.
        currentTargetDirFile = utils.getInteralPathDownload(currentActivity) + "/android.zip";
        
        // Logged, then handed on to the earlier default handler
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Replaces the process-wide default handler with one that logs and then delegates to the
        // handler captured just before, so each new task adds another logging layer to the chain.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            
        	@Override
        	public void uncaughtException(Thread t, Throwable e) {
		        Log.e("Exampleapp Error DownloadFileFromURL", "Exampleapp uncaughtException", e);
		        if (previousHandler != null)
		        	previousHandler.uncaughtException(t, e);
		    }
		});
    }
    
    /**
     * Before starting background thread
     * Show Progress Bar Dialog
     * */
    @Override
    protected void onPreExecute() {
       
    	super.onPreExecute();
        String literal = currentActivity.getResources().getString(R.string.config_app); 
        
        pDialog = new ProgressDialog(currentActivity);
                
        pDialog.setTitle("exampleapp");
        pDialog.setMessage(literal);
        pDialog.setIndeterminate(false);
        pDialog.setMax(100);
        pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // No cancel listener is attached, so dismissing the dialog with back leaves the download
        // running.
        pDialog.setCancelable(true);
        pDialog.show();
    }

    /**
     * Downloading file in background thread
     * */
    @Override
    protected String doInBackground(String... f_url) 
    {        
        try {
        	
        	// Cleared by either setup failure so the later steps are skipped and the method falls
        	// through to return null.
        	boolean continueDownload = true;
        	
        	URL url = new URL(f_url[0]);
            
        	URLConnection conection = url.openConnection();
            // The 25-second limit applies to connecting only; no read timeout is set here.
            conection.setConnectTimeout(25000);
            conection.connect();
            
            ((MainActivity) currentActivity).setIsDownloaderActive(true);
            
            // Total size in bytes as reported by the server, used as the denominator for progress
            // percentages.
            int lenghtOfFile = conection.getContentLength();

            InputStream input = null;
            OutputStream output = null;
            
            try
            {
            	// Opens a separate stream on the same URL for the actual transfer, read through an
            	// 8192-byte buffer.
            	input = new BufferedInputStream(url.openStream(),8192);
            }
            catch(Exception feUrl)
            {
            	continueDownload = false;
            	Log.e("Error doInBackground Url FileNotFoundException: ", String.valueOf(feUrl.getMessage()));
            	//
                // An error occurred, so drops a message about that and closes the activity.
                //
                downloaded = false;
                // Any exception from dismissing is ignored so the alert below is still posted.
                try
                {
                    pDialog.dismiss();
                    pDialog = null;
                }
                catch(Exception e){}
                // Dialogs must be built on the main thread, so the alert is posted with
                // runOnUiThread.
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() 
                    {
                        String literalAccept = currentActivity.getResources().getString(R.string.btn_accept);
                        String literalConnectionError = currentActivity.getResources().getString(R.string.connection_error);

                        AlertDialog.Builder dialogo1 = new AlertDialog.Builder(currentActivity);
                        dialogo1.setTitle("exampleapp");
                        dialogo1.setMessage(literalConnectionError);
                        dialogo1.setCancelable(false);
                        // A failed connection deletes the app directories and only finishes the
                        // activity, while the other error paths restart SplashActivity.
                        dialogo1.setPositiveButton(literalAccept, new DialogInterface.OnClickListener() 
                        {
                            @Override
                            public void onClick(DialogInterface dialogo1, int id) 
                            {
                            	utils.deleteAllDirectories(currentActivity);                            	
                            	currentActivity.finish();
                            }
                        });

                        dialogo1.show();
                    }
                });
            }
            
    	
    		if(continueDownload == true)
    		{
	            try
	            {
	            	output = new FileOutputStream(currentTargetDirFile);
	            }
	            catch(Exception e)
	            {
	            	continueDownload = false;
	            	Log.e("Error doInBackground Url FileOutputStream: ", String.valueOf(e.getMessage()));
	            	// The already opened input stream is closed here, since the copy loop and its
	            	// finally block will not run.
	            	try { input.close(); } catch (Exception ce) {}
	            	//
	                // An error occurred, so drops a message about that and, after that,
	                // returns to splash screen.
	                //
	                downloaded = false;
	                try
	                {
	                    pDialog.dismiss();
	                    pDialog = null;
	                }
	                catch(Exception erro){}
	                currentActivity.runOnUiThread(new Runnable() {
	                    @Override
	                    public void run() 
	                    {
	                        String literalAccept = currentActivity.getResources().getString(R.string.btn_accept);
	                        String literalDonwloadError = currentActivity.getResources().getString(R.string.download_error);
	
	                        AlertDialog.Builder dialogo1 = new AlertDialog.Builder(currentActivity);
	                        dialogo1.setTitle("exampleapp");
	                        dialogo1.setMessage(literalDonwloadError);
	                        dialogo1.setCancelable(false);
	                        dialogo1.setPositiveButton(literalAccept, new DialogInterface.OnClickListener() 
	                        {
	                            @Override
	                            public void onClick(DialogInterface dialogo1, int id) 
	                            {
	                            	utils.deleteAllDirectories(currentActivity);
	                            	Intent myIntent = new Intent(currentActivity, SplashActivity.class);
	                                // CLEAR_TOP with NEW_TASK brings SplashActivity to the top of
	                                // a task, clearing activities above it if it is already there.
	                                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                                currentActivity.startActivity(myIntent);
	                                currentActivity.finish();
	                            }
	                        });
	
	                        dialogo1.show();
	                    }
	                });
	            }
	            
	            if(continueDownload == true)
	            {
	            	byte data[] = new byte[8192];
		            long total = 0;
		            int count;
		            try
		            {
			            // read returns the number of bytes filled, up to 8192, and -1 at end of
			            // stream.
			            while ((count = input.read(data)) != -1) 
			            {
			                // total is a long so total*100 cannot overflow int on large files; for
			                // example 4096 of 16384 bytes publishes "25".
			                total += count;
			                // publishing the progress....
			                publishProgress(""+(int)((total*100)/lenghtOfFile));
			                output.write(data, 0, count);
			            }
			
			            output.flush();
		            }
		            finally
		            {
			            // The streams are closed even when a read or write throws; that exception
			            // then reaches the outer catch and the download is reported as failed.
			            output.close();
			            input.close();
		            }
	            	
		            // Set only after the loop reached end of stream and the streams were closed.
		            downloaded = true;
		            
		            ((MainActivity) currentActivity).setIsDownloaderActive(false);
	            }
    		}
        } 
        catch (Exception e) 
        {
        	// Catches everything else, including a malformed URL, a connect failure or an I/O
        	// error during the copy, and reports it with the download error message.
        	Log.e("Error doInBackground: ", String.valueOf(e.getMessage()));
        	//
            // An error occurred, so drops a message about that and, after that,
            // returns to splash screen.
            //
            downloaded = false;
            try
            {
                pDialog.dismiss();
                pDialog = null;
            }
            catch(Exception error){}
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() 
                {
                    String literalAccept = currentActivity.getResources().getString(R.string.btn_accept);
                    String literalDonwloadError = currentActivity.getResources().getString(R.string.download_error);

                    AlertDialog.Builder dialogo1 = new AlertDialog.Builder(currentActivity);
                    dialogo1.setTitle("exampleapp");
                    dialogo1.setMessage(literalDonwloadError);
                    dialogo1.setCancelable(false);
                    dialogo1.setPositiveButton(literalAccept, new DialogInterface.OnClickListener() 
                    {
                        @Override
                        public void onClick(DialogInterface dialogo1, int id) 
                        {
                        	utils.deleteAllDirectories(currentActivity);                        	
                        	Intent myIntent = new Intent(currentActivity, SplashActivity.class);
                            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            currentActivity.startActivity(myIntent);
                            currentActivity.finish();
                        }
                    });

                    dialogo1.show();
                }
            });
            
            
        }
		// onPostExecute ignores this value and relies on the downloaded flag instead.
		return null;
    }

    /**
     * Updating progress bar
     * */
    @Override
    protected void onProgressUpdate(String... progress) 
    {
        // setting progress percentage
    	pDialog.setProgress(Integer.parseInt(progress[0]));
    }

    /**
     * After completing background task
     * Dismiss the progress dialog
     * **/
    @Override    
    protected void onPostExecute(String file_url) 
    {   	
    	// On failure nothing happens here because the error paths already dismissed the dialog and
    	// posted their alert.
    	if(downloaded == true)
    	{
			try {				
				UnZipTask task = new UnZipTask(currentActivity);
				// Arguments are the zip file, the storage directory and the temporal storage
				// directory.
				task.execute(
						currentTargetDirFile, 
						utils.getInteralPathStorage(currentActivity),
						utils.getInteralPathStorageTemporal(currentActivity)
				);
			} 
			catch (IllegalArgumentException e) 
			{
				// The progress dialog is left as it is
				return;
			}
			catch(Exception e)
			{
				// Any other failure to start the unzip is logged and the progress dialog is left
				// showing.
				Log.e("Error DownloaderFile onPostExecute: ", e.getMessage());
				return;
			}
			
			try
			{
				// The dialog is dismissed only after the unzip task has been started.
				pDialog.dismiss();
	            pDialog = null;
			}
			catch(Exception e1) {}
    	}
    }
}
