/*
 * Extracts a downloaded zip of web content on a background thread and swaps it in as the app's new
 * content. The three parameters are the zip path, the target directory and a temporary directory,
 * in that order. Entries are unpacked into the emptied temporary directory and the bundled
 * "cordova" asset folder is added there. The target is then cleared, the temporary contents are
 * copied into it, and the temporary directory and downloaded zip are removed. A spinner shown
 * during the work is dismissed in onPostExecute, which uses the unziped field to either reload the
 * UI or show an error and delete the zip.
 */
package com.privazo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnZipTask extends AsyncTask<String , Void, Boolean >{

	private CommonUtilities utils = new CommonUtilities();
	/**
	 * Becomes true only after extraction and the asset copy both finish; the outer catch resets it
	 * if a later replace step throws, and onPostExecute branches on it.
	 */
	private boolean unziped = false;
	private Activity currentActivity;
	private String currentTargetDirFile;
	private String currentTargetDir;
	private String currentTargetTemporalDir;
	private ProgressDialog currentDialog;
	
	public UnZipTask(Activity c){
		currentActivity = c;
    }
	
	@Override
	protected Boolean doInBackground(String... params) {

		// The dialog must be built on the UI thread because doInBackground runs on a worker
		// thread; it is only posted, so extraction may begin before it appears.
		currentActivity.runOnUiThread(new Runnable() {
			 @Override
			 public void run() {
     			String literalLoadInterface = currentActivity.getResources().getString(R.string.load_interface);		
     			currentDialog = new ProgressDialog(currentActivity);
 				currentDialog.setTitle("appgree");
 				currentDialog.setMessage(literalLoadInterface);
 				currentDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
 				currentDialog.setCancelable(false);
 				currentDialog.show();
			    }
		});
		
		// At least three elements are required; with fewer, the array access throws before the try
		// block, so this method's own failure handling never runs.
		currentTargetDirFile = params[0];
		currentTargetDir = params[1];
		currentTargetTemporalDir = params[2];

        try  {
        	// The temporary directory is created if missing and emptied otherwise, so files left
        	// by an earlier run are not copied into the target.
        	File f = new File(currentTargetTemporalDir);
    		if(!f.isDirectory()) {
    		    f.mkdirs();
    		}else{
    			utils.deleteAllContentsFromDirectory(new File(currentTargetTemporalDir));
    		}
        	ZipInputStream zin = new ZipInputStream(new FileInputStream(currentTargetDirFile));
        	ZipEntry ze = null;
        	boolean extracted = false;
        	try {
        	    while ((ze = zin.getNextEntry()) != null) {
        	    		// The entry name is appended with "/", so entry "www/index.html" under
        	    		// temp "/data/tmp" becomes "/data/tmp/www/index.html".
        	    		String path = currentTargetTemporalDir +"/"+ ze.getName();
        	    		Log.i("Unzip",path);

        	    		// skip entries that would be written outside the temporal dir
        	    		if (!new File(path).getCanonicalPath().startsWith(new File(currentTargetTemporalDir).getCanonicalPath() + File.separator)) {
        	    		    // The appended separator stops a sibling such as "/data/tmpX/a" from
        	    		    // passing the prefix test for "/data/tmp"; a rejected entry is skipped
        	    		    // and extraction continues.
        	    		    continue;
        	    		}

        	    		if (ze.isDirectory()) {
        	    		    File unzipFile = new File(path);
        	    		    if(!unzipFile.isDirectory()) {
	        	    		    unzipFile.mkdirs();
        	    		    }
        	    		}else{
        	        		//create sub folders
        	        		File dest = new File(path.substring(0,path.lastIndexOf('/')));
        	    			// The parent is cut at the last '/', so file entries also work in
        	    			// archives that list no directory entries.
        	    			if(!dest.exists()) {
        	    			    dest.mkdirs();
        	    			}
        	    			
            	    		//write output
            	    		FileOutputStream fout = new FileOutputStream(path, false);
            	    		try {
            	                byte[] buffer = new byte[2048];
                                int size;
                                // read returns -1 at the end of the current entry, not of the
                                // whole archive, so each file gets exactly its own bytes.
                                while ( (size = zin.read(buffer, 0, buffer.length)) != -1 ) {
                                    fout.write(buffer, 0, size);
                                }
            	    		    zin.closeEntry();
            	    		}
            	    		finally {
            	    		    fout.close();
            	    		}        	    		
        	    		}        	    		
        	    }
        	    utils.copyAssetFolder(currentActivity, currentActivity.getAssets(), "cordova", currentTargetTemporalDir + "/cordova");
        	    // Set only after every entry and the asset copy have completed without an
        	    // exception.
        	    extracted = true;
        	}
        	catch(Exception e) {
        	    // An extraction error is logged, and the finally block then keeps the old version.
        	    Log.e("Unziping", e.toString());
        	}
        	finally {
                zin.close();
                if(!extracted) {
                	// Throwing here passes control to the outer catch, which returns false; the
                	// replace steps below are skipped and the target directory stays untouched.
                	throw new IOException("The zip could not be extracted");
                }
                unziped = true;
                //delete old version
                if(new File(currentTargetDir).exists()){
                	utils.deleteAllContentsFromDirectory(new File(currentTargetDir));
                }
                //copy new content from temporal
                utils.copyDirectory(new File(currentTargetTemporalDir), new File(currentTargetDir));
                //delete temporal dir
                if(new File(currentTargetTemporalDir).exists()){
                	utils.deleteAllContentsFromDirectory(new File(currentTargetTemporalDir));
                }
                //delete zip if exist
                if(new File(utils.getInteralFileDownload(currentActivity)).exists()){
                	utils.deleteZip(currentActivity);
                }
        	}
        }
        catch(Exception e) {
        	// Reached if opening or extracting the zip or a step in the finally block throws.
        	// onPostExecute then shows the install error and deletes the zip.
        	unziped = false;
        	return false;
        }
        
		return true;
	}
	
	@Override
    protected void onPostExecute(Boolean result) {
		// onPostExecute already runs on the UI thread, so this executes at once; the empty catch
		// covers a dialog that was never created.
		currentActivity.runOnUiThread(new Runnable() {
			 @Override
			 public void run() {
			    	try{
			    		currentDialog.dismiss();
			    		currentDialog = null;
			    	}catch(Exception e){}		
		    	}
		});

		if(unziped){
			//limpiamos en CacheDir
			try {
				utils.clearCacheFolder(currentActivity.getCacheDir(), 365);
				// if is splash call splash again
				if(SplashActivity.class.isInstance(currentActivity)){
					Intent intent = new Intent(currentActivity, SplashActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					currentActivity.finish();
					currentActivity.startActivity(intent);
					currentActivity.overridePendingTransition(R.drawable.mainfadein, R.drawable.splashfadeout);    	
				}else{
		            ((MainActivity) currentActivity).reloadView();
				}
			} catch (Exception e) {
				Log.e("Error onPostExecute: ", e.getMessage());
			}
		}else{
			currentActivity.runOnUiThread(new Runnable() {
				 @Override
				 public void run() {				
							AlertDialog.Builder dialogo1 = new AlertDialog.Builder(currentActivity);
							dialogo1.setTitle("appgree");
							dialogo1.setMessage(currentActivity.getString(R.string.install_error_version));
							dialogo1.setCancelable(false);
							// The button has an empty handler, so pressing it only closes the
							// alert.
							dialogo1.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialogo1, int id) {
								}
							});
							dialogo1.show();
					    }
				});
			try {
				// The failed archive at params[0] is removed so it is not left on disk.
				utils.deleteFileOrDirectory(currentTargetDirFile);
			} catch (IOException e1) {
				Log.e("Error onPostExecute: ", e1.getMessage());
			}
		}
	}	
}
