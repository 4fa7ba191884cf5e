/*
 * Collects the file, network, version, preference, dialog and bitmap helpers that the app's
 * activities share. Most instance methods take the calling Activity and build a path by appending
 * a fixed suffix to ApplicationInfo.dataDir, so the www, www_temp, temp, temp_folder and cache
 * folders all sit side by side under one root. The update helpers work on those same folders:
 * deleteAllDirectories clears www and temp and recreates temp, getUpgradeVersion hands a URL to
 * DownloadFileFromURL, and deleteZip removes temp/android.zip. Version strings come either from
 * the installed package, from www/version.js or from a remote text file. The static bitmap helpers
 * can recycle the bitmap they are given. The class has no fields, so all state lives on disk, in
 * preferences or in the bitmaps passed in.
 */
package com.privazo.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CommonUtilities {

	/**
	 * Turns the installed versionCode into a decimal string, e.g. 42 becomes "42". A failed
	 * package lookup leaves the result null, so callers must handle a null version.
	 */
	protected String getCurrentVersion(Activity act){

		String version = null;

		try {

			version = String.valueOf(act
					.getPackageManager().getPackageInfo(act.
							getPackageName(), 0).versionCode);

		} catch (NameNotFoundException e2) { }

		return version;

	}

	/**
	 * Each path getter from here on asks PackageManager for this package's ApplicationInfo and
	 * appends a fixed suffix to dataDir. On NameNotFoundException they return null instead of
	 * throwing, and none of them creates the folder it names.
	 */
	protected  String getCachePath(Activity act) {

		String rootCache = null;

		try {

			PackageManager pm = act.getPackageManager();

			ApplicationInfo ai = pm.getApplicationInfo(act.getPackageName(), 0);

			rootCache = ai.dataDir + "/cache";

		} catch (NameNotFoundException e) {

		}

		return rootCache;

	}

	/**
	 * The images subfolder under this path is where the Activity-based saveBitmapToFile overloads
	 * write.
	 */
	protected  String getTempPath(Activity act) {

		String path = null;

		try {

			PackageManager pm = act.getPackageManager();

			ApplicationInfo ai = pm.getApplicationInfo(act.getPackageName(), 0);

			path = ai.dataDir + "/temp_folder";

		} catch (NameNotFoundException e) {

		}

		return path;

	}

	/**
	 * Has no trailing slash, unlike getRootPathWww, so callers must add "/" before a file name.
	 */
	protected  String getInteralPathStorage(Activity act) {

		String path = null;

		try {

			PackageManager pm = act.getPackageManager();

			ApplicationInfo ai = pm.getApplicationInfo(act.getPackageName(), 0);

			path = ai.dataDir + "/www";

		} catch (NameNotFoundException e) {

		}

		return path;

	}

	protected  String getInteralPathStorageTemporal(Activity act) {

		String path = null;

		try {

			PackageManager pm = act.getPackageManager();

			ApplicationInfo ai = pm.getApplicationInfo(act.getPackageName(), 0);

			path = ai.dataDir + "/www_temp";

		} catch (NameNotFoundException e) {

		}

		return path;

	}

	/**
	 * deleteAllDirectories deletes this folder and then recreates it empty.
	 */
	protected  String getInteralPathDownload(Activity act) {

		String path = null;

		try {

			PackageManager pm = act.getPackageManager();

			ApplicationInfo ai = pm.getApplicationInfo(act.getPackageName(), 0);

			path = ai.dataDir + "/temp";

		} catch (NameNotFoundException e) {

		}

		return path;

	}

	/**
	 * Sits inside the download folder, so deleting that folder also removes this file.
	 */
	protected  String getInteralFileDownload(Activity act) {

		String path = null;

		try {

			PackageManager pm = act.getPackageManager();

			ApplicationInfo ai = pm.getApplicationInfo(act.getPackageName(), 0);

			path = ai.dataDir + "/temp/android.zip";

		} catch (NameNotFoundException e) {

		}

		return path;

	}

	protected  String getRootApplicationFolder(Activity act) {

		String path = null;

		try {

			PackageManager pm = act.getPackageManager();

			ApplicationInfo  ai = pm.getApplicationInfo(act.getPackageName(), 0);

			path = ai.dataDir;

		} catch (NameNotFoundException e) {

		}

		return path;

	}

	/**
	 * Returns a constant URL whatever activity is passed. getCurrentVersionAppgree reads this
	 * address.
	 */
	protected String getFileWithLastVersion(Activity act) {
		return "https://app.mooncast.example/version-android.txt";
	}

	/**
	 * Points to the same folder as getInteralPathStorage but ends with "/", so a file name can be
	 * appended directly.
	 */
	protected String getRootPathWww(Activity act){

		String rootWww = null;

		try {

			PackageManager pm = act.getPackageManager();

			ApplicationInfo  ai = pm.getApplicationInfo(act.getPackageName(), 0);

			rootWww = ai.dataDir+"/www/";

		} catch (NameNotFoundException e) {

		}

		return rootWww;
	}

	/**
	 * Only builds the path to the HTML entry page inside www; it does not check that the file
	 * exists.
	 */
	protected String getInitFileApplication(Activity act){

		String initFile = null;

		try {

			PackageManager pm = act.getPackageManager();

			ApplicationInfo ai = pm.getApplicationInfo(act.getPackageName(), 0);

			initFile = ai.dataDir +"/www/social-android.html";

		} catch (NameNotFoundException e) {

		}

		return initFile;
	}

	protected String getUrlApplicationExternal(Activity act){

		return "https://app.mooncast.example/social.html";
	}

	/**
	 * Mirrors a tree by recursion. Directories are created one level at a time and files are
	 * streamed in BUFFER_SIZE chunks. Existing target files are overwritten, and files that exist
	 * only in the target are left in place.
	 */
	protected void copyDirectory(File sourceLocation, File targetLocation)
			throws IOException {

		if (sourceLocation.isDirectory()) {

			if (!targetLocation.exists()) {
				// mkdir creates a single level. This works because the recursion handles a parent
				// before its children, so each child's target parent already exists.
				targetLocation.mkdir(); 
			}

			String[] children = sourceLocation.list();

			for (int i=0; i<children.length; i++) {

				copyDirectory(new File(sourceLocation, children[i]),
						new File(targetLocation, children[i]));

			}
		} else {

			InputStream in = new FileInputStream(sourceLocation);
			OutputStream out = new FileOutputStream(targetLocation);

			// Copy the bits from input stream to output stream
			byte[] buf = new byte[Constants.BUFFER_SIZE];
			int len;

			// The finally block closes both streams even when a read or write throws.
			try {
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} finally {
				in.close();
				out.close();
			}

		}

	}


	/**
	 * Returns true only when free space on the filesystem holding f is strictly greater than
	 * expectedMB. Example: 4096-byte blocks with 25600 available gives 104857600 bytes, which is
	 * 100 MB, so expectedMB 100 gives false and 99.5 gives true. Any exception, such as a missing
	 * path, yields true, so a failure to measure never blocks the caller.
	 */
	@SuppressLint("NewApi")
	protected boolean existsEnoughCapacity(File f, float expectedMB) {

		boolean enoughCapacity = true;

		try {

			StatFs stat = new StatFs(f.getPath());

			Long bytesAvailable;

			// API 18 and later use the long getters. Older devices cast the block size to long
			// before multiplying, so large volumes do not overflow int arithmetic.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {

				bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();

			} else {

				bytesAvailable = (long) stat.getBlockSize() * stat.getAvailableBlocks();

			}

			if ( (bytesAvailable / (1024.f * 1024.f) ) > expectedMB) {

				enoughCapacity = true;

			} else {

				enoughCapacity = false;

			}

		} catch (Exception e) {

			enoughCapacity = true;

		}

		return enoughCapacity;

	}

	/* Funcionality of delete directory */
	protected boolean deleteAllContentsFromDirectory(File path) {

		// Empties the directory depth-first and then deletes the path itself. A plain file skips
		// the loop and is deleted directly, and a path that does not exist returns false. Each
		// subdirectory is removed by the final delete of its own recursive call.
		if( path.exists() && path.isDirectory()) {

			File[] files = path.listFiles();

			for(int i=0; i<files.length; i++) {

				if(files[i].isDirectory()) { 

					deleteAllContentsFromDirectory(files[i]);

				} else {

					files[i].delete(); 
					Log.i("Deleted file: ", files[i].getName());
				}

			}


		}

		// A directory can be deleted only once it is empty, so any child that failed to delete
		// makes this return false.
		return( path.delete() );

	}

	/**
	 * Copies until read returns -1. Neither stream is flushed or closed here, so the caller owns
	 * both; copyAssetFolder closes them in its finally block.
	 */
	protected void copyFile(InputStream in, OutputStream out) throws IOException {

		byte[] buffer = new byte[Constants.BUFFER_SIZE];

		int read;

		while((read = in.read(buffer)) != -1) {

			out.write(buffer, 0, read);

		}
	}

	protected void deleteZip(Activity act) {
		File file = new File(getInteralFileDownload(act));
		// The delete result is ignored, so a zip that is absent causes no error.
		file.delete();

	}

	protected boolean deleteFileOrDirectory(String filePath) throws IOException {

		File file = new File(filePath);

		// A directory goes with its contents
		deleteAllContentsFromDirectory(file);

		// Success is judged by whether the path is gone afterwards, not by the delete result. A
		// path that never existed therefore reports true.
		return !file.exists();

	}

	protected boolean renameFileOrDirectory(String filePath, String newPath) throws IOException {

		File file = new File(filePath);

		// Returns File.renameTo's result directly. Nothing is copied when the rename fails.
		return file.renameTo(new File(newPath));

	}

	/*
	 * 
	 * Delete needed directories to update internal files:
	 * 
	 *	---> Web storage working directory.
	 *	---> Download internal directory.
	 *	---> It creates again download directory.
	 * 
	 */
	protected void deleteAllDirectories(Activity currentActivity) {

		// The order matters: www is removed first, then the download folder, and then the download
		// folder is recreated empty so a later download has a target. An IOException is only
		// printed.
		try {

			deleteFileOrDirectory(getInteralPathStorage(currentActivity));
			deleteFileOrDirectory(getInteralPathDownload(currentActivity));

			File f = new File(getInteralPathDownload(currentActivity));

			if (!f.exists()) {
				f.mkdir();
			}

		} catch (IOException e) {

			e.printStackTrace();

		}

	}

	/**
	 * Passes the URL and target folder to a new DownloadFileFromURL and calls execute. Nothing
	 * about the outcome comes back through this method.
	 */
	protected void getUpgradeVersion(Activity currentContext, String newVersionUrl, String targetDir) {
		//call download file.
		DownloadFileFromURL downloader = new DownloadFileFromURL(currentContext, targetDir);
		downloader.execute(newVersionUrl);
	}

	/**
	 * Reads the whole file and joins its lines without separators, so a file holding "a", newline,
	 * "b" returns "ab".
	 */
	protected String getContentFile(File file) throws IOException {

		InputStream inputStream = new FileInputStream(file);

		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

		StringBuilder stringBuilder = new StringBuilder();

		boolean done = false;

		while (!done) {

			String line = reader.readLine();

			done = (line == null);

			if (line != null) {

				stringBuilder.append(line);

			}
		}

		reader.close();
		inputStream.close();

		return stringBuilder.toString();
	}


	/**
	 * Deletes files and folders whose lastModified is older than numDays days and returns how many
	 * deletions succeeded. Example: numDays 2 sets the cutoff to now minus 172800000 ms.
	 * Subfolders are cleared first so an emptied old folder can then be deleted itself; a folder
	 * that is still non-empty fails to delete and is not counted. An exception is logged and the
	 * count reached so far is returned.
	 */
	protected int clearCacheFolder(final File dir, final int numDays) {
		int deletedFiles = 0;

		if (dir!= null && dir.isDirectory()) {
			try {
				for (File child:dir.listFiles()) {

					if (child.isDirectory()) {
						deletedFiles += clearCacheFolder(child, numDays);
					}

					// numDays times DAY_IN_MILLIS is computed as a long, so large day counts do
					// not overflow. The cutoff is recomputed for every child.
					if (child.lastModified() < new Date().getTime() - numDays * DateUtils.DAY_IN_MILLIS) {
						if (child.delete()) {
							deletedFiles++;
						}
					}

				}
			}
			catch(Exception e) {
				Log.e("ClearCacheFolder error ", e.getMessage());
			}
		}

		return deletedFiles;

	}


	protected boolean isNetworkAvailable(Context c) {

		ConnectivityManager cm = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();

		// Returns true only when there is an active network and it reports being connected; a null
		// NetworkInfo means offline.
		return (ni != null && ni.isConnected());
	}


	/**
	 * Fetches the remote version file and returns all of its lines concatenated without
	 * separators. Any exception, such as a malformed URL, a timeout or a read error, returns null.
	 */
	protected String getCurrentVersionAppgree(Activity currentActivity) {

		String currentVersion = null;

		try{

			String version = "";
			boolean continueDownload = true;

			URL url = new URL(getFileWithLastVersion(currentActivity));

			URLConnection conection = url.openConnection();       
			conection.setConnectTimeout(25000);
			conection.connect();

			InputStream input = null;

			try {

				input = new BufferedInputStream(url.openStream(),
						8192);
			} catch (Exception e) {
				// If the body stream cannot be opened, reading is skipped and the method returns
				// null.
				continueDownload = false;
			}

			if (continueDownload == true) {

				BufferedReader in = new BufferedReader(
						new InputStreamReader(input));

				String inputLine;
				while ((inputLine = in.readLine()) != null)
					if (inputLine != null && inputLine != "")
						version = version + inputLine;
				in.close();

				currentVersion = version;

			}

		}catch (Exception e){

		}

		return currentVersion;

	}

	/**
	 * Looks only at the top level of the assets listing for android.zip. Any exception is treated
	 * as the file not being there.
	 */
	protected Boolean checkAssetsZip(Context context) {

		Boolean assetZipExists = false;

		try {

			List<String> assets = Arrays.asList(context.getResources().getAssets().list(""));
			if (assets.contains("android.zip")) {

				assetZipExists = true;

			}

		} catch (Exception e) { }

		return assetZipExists;
	}

	/**
	 * Uses Activity.getPreferences, so values are kept per activity class: a different Activity
	 * reading the same key sees a separate store.
	 */
	private SharedPreferences.Editor getSharedPreferencesEditor(Activity context) {

		 //Get a SharedPreferences Editor object
		 SharedPreferences sharedPref = context.getPreferences(Context.MODE_PRIVATE);
		 SharedPreferences.Editor editor = sharedPref.edit();

		return editor;

	}

	/**
	 * commit writes synchronously. done stays true unless an exception is thrown; commit's own
	 * boolean result is not checked.
	 */
	protected Boolean sharedPreferences_putInt(Activity context, String key, int value) {

		Boolean done = true;

		 try {

			 //Get a SharedPreferences Editor object
			 SharedPreferences.Editor editor = getSharedPreferencesEditor(context);

			//Put the int
			 editor.putInt(key, value);

			//Apply or Commit the changes
			 editor.commit();

		 } catch (Exception e) {

			 done = false;

		 }

		 return done;

	}

	protected Boolean sharedPreferences_putString(Activity context, String key, String value) {

		 Boolean done = true;

		 try {

			//Get a SharedPreferences Editor object
			 SharedPreferences.Editor editor = getSharedPreferencesEditor(context);

			 //Put the String
			 editor.putString(key, value);

			 //Apply or Commit the changes
			 editor.commit();

		 } catch (Exception e) {

			 done = false;

		 }

		return done;

	}

	protected int sharedPreferences_getInt(Activity context, String key) {

		//Get the intended SharedPreferences
		SharedPreferences sharedPref = context.getPreferences(Context.MODE_PRIVATE);

		//Get the integer if the key exists, else store an error value in our integer
		int sharedPrefsInt = sharedPref.getInt(key, Integer.MIN_VALUE);

		return sharedPrefsInt;

	}

	protected String sharedPreferences_getString(Activity context, String key) {

		//Get the intended SharedPreferences
		SharedPreferences sharedPref = context.getPreferences(Context.MODE_PRIVATE);

		//Get the String if the key exists, else store an error value in our String
		String sharedPrefsString = sharedPref.getString(key, "");

		return sharedPrefsString;

	}

	/**
	 * Treats a successful getPackageInfo call as proof that the package is installed; only success
	 * or NameNotFoundException matters, not the returned info.
	 */
	protected boolean isAppInstalled(String packageName, Context context) {

	    PackageManager pm = context.getPackageManager();

	    boolean installed = false;

	    try {

	       pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);

	       installed = true;

	    } catch (PackageManager.NameNotFoundException e) {

	       installed = false;

	    }

	    return installed;

	}

	protected Resources getResourcesForApplication(String packageName, Context context){

		PackageManager pm = context.getPackageManager();

		Resources resources = null;

		try {

			// The result stays null when the package cannot be found.
			resources = pm.getResourcesForApplication(packageName);

		} catch (NameNotFoundException e) {}

		return resources;
	}

	/* Get version from local storage */

	protected String getVersionFromLocalStorageAndroid(Activity currentActivity) {

		String currentVersion = null;

		File versionLocalFile = new File(getInteralPathStorage(currentActivity) + "/version.js");

		if (versionLocalFile.exists()) {

				try {

					String version = null;

					BufferedReader in = new BufferedReader(
							new FileReader(versionLocalFile));

					String inputLine;
					while ((inputLine = in.readLine()) != null)
						if (inputLine != null && inputLine != "")
							version = version + inputLine;
					in.close();

					version = version.replace(" ", "").trim();

					int index = version.indexOf("configForceVersion=");
					if (index == -1)
						return currentVersion;
					// The +1 skips the opening quote and assumes it comes right after the equals
					// sign. indexSecondQuote is then measured inside the remaining text.
					int indexFirstQuote = index + 1 + ("configForceVersion=").length();
					int indexSecondQuote = version.substring(indexFirstQuote).indexOf('"');

					return version.substring(indexFirstQuote).substring(0, indexSecondQuote);

				} catch (IOException ex) {
				} catch (Exception e) {
				}
		}

		return currentVersion;

	}

	/* Get the current version number from the given URL */

	protected String getCurrentVersionNumberAppgree(Activity currentActivity, String urlString) {

		String currentVersion = "ErrorVersion";

		try{

			int status = 0;

			String version = "";
			boolean continueDownload = true;

			URL url = new URL(urlString);

			HttpURLConnection conection = (HttpURLConnection) url.openConnection();
			conection.setConnectTimeout(10000);
            conection.setReadTimeout(25000);
            InputStream input = null;

            conection.connect();

            try {

                input = new BufferedInputStream(url.openStream(),
                        8192);

                // The status is checked even after the stream opened, so a 503 stops the read.
                status = conection.getResponseCode();

                if (status == HttpURLConnection.HTTP_UNAVAILABLE) {
                    continueDownload = false;

                }

            } catch (IOException e) {
                // After a failed open, the response code is still read so that a 503 can be
                // reported separately from other errors. If that call throws too, the result is
                // "ErrorVersion".
                status = conection.getResponseCode();
                continueDownload = false;
            }


			if (continueDownload == true) {

				BufferedReader in = new BufferedReader(
						new InputStreamReader(input));

				String inputLine;
				while ((inputLine = in.readLine()) != null)
					if (inputLine != null && inputLine != "")
						version = version + inputLine;
				in.close();

				version = version.replace(" ", "").trim();

				int index = version.indexOf("configForceVersion=");
				int indexFirstQuote = index + 1 + ("configForceVersion=").length();
				int indexSecondQuote = version.substring(indexFirstQuote).indexOf('"');

				String versionNumberRest = version.substring(indexFirstQuote);

				return versionNumberRest.substring(0, indexSecondQuote);

			} else {

				currentVersion = status == HttpURLConnection.HTTP_UNAVAILABLE ? "503" : null;

			}

		} catch (Exception e) {

		}

		return currentVersion;

	}

	/* Get from the activity passed the screenshot */

	@SuppressLint("SdCardPath")
	protected String getScreenshot(Activity currentActivity) {

		String pathResult = null;

		String state = Environment.getExternalStorageState();

		boolean mExternalStorageAvailable;
		boolean mExternalStorageWriteable;

		if (Environment.MEDIA_MOUNTED.equals(state)) {

		    // We can read and write the media

		    mExternalStorageAvailable = mExternalStorageWriteable = true;

		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {

		    // We can only read the media

		    mExternalStorageAvailable = true;
		    mExternalStorageWriteable = false;

		} else {

		    // Something else is wrong. It may be one of many other states, but all we need

		    // to know is we can neither read nor write

		    mExternalStorageAvailable = mExternalStorageWriteable = false;
		}

		 if(mExternalStorageAvailable && mExternalStorageWriteable){

			View view = currentActivity.getWindow().getDecorView().findViewById(android.R.id.content);

			view.setDrawingCacheEnabled(true);

			// The copy is made while the drawing cache is enabled because disabling the cache on
			// the next line may discard the cached bitmap.
			Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());

			view.setDrawingCacheEnabled(false);

			pathResult = MediaStore.Images.Media.insertImage(
					currentActivity.getContentResolver(),
					bitmap , "literalBitmapTitle", "literalBitmapDesc");

		 } else {

			 /* Manage error the user dont accept to use that permission */

			 String literalAccept = currentActivity.getResources().getString(R.string.btn_accept);
			 String literalShareError = currentActivity.getResources().getString(R.string.bitmap_save_error_grant);

			 AlertDialog.Builder dialogo1 = new AlertDialog.Builder(currentActivity);
			 dialogo1.setTitle("mooncast");
			 dialogo1.setMessage(literalShareError);
			 dialogo1.setCancelable(false);
			 dialogo1.setPositiveButton(literalAccept, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialogo1, int id) {

			        }
			 });

			 dialogo1.show();

		 }

		 return pathResult;

	}

	/**
	 * Copies an asset folder into dataDir by recursion. When AssetManager.open fails, the entry is
	 * treated as a subfolder: the method recurses into it and skips the file copy. Each file's
	 * streams are closed in finally. An exception from listing or writing is printed and stops the
	 * rest of that folder.
	 */
	protected void copyAssetFolder(Activity currentActivity,
			AssetManager assetManager,
			String fromAssetPath, String dataDir) {

		try {

			String[] files = assetManager.list(fromAssetPath);

			Log.i("Create directory ", dataDir);

			File newFolder = new File(dataDir);
			newFolder.mkdirs();

			for (int i = 0; i < files.length; i++) {

				InputStream in = null;

				try {

					in = assetManager.open(fromAssetPath + "/" + files[i]);

				} catch (Exception e) {

					copyAssetFolder(currentActivity,
							assetManager,
							fromAssetPath + "/" + files[i],
							dataDir + "/" + files[i]);

					continue;

				}

				OutputStream out = new FileOutputStream(dataDir + "/" + files[i]);

				try {
					this.copyFile(in, out);

					Log.i("Copy file ", files[i] + " to " + dataDir + "/" + files[i]);
				} finally {
					in.close();

					out.flush();
					out.close();
				}

				// contentEquals matches only the exact path "cordova", not its subfolders. The
				// versionCode is stored again after each copied file, always with the same value.
				if (fromAssetPath.contentEquals("cordova")) {

					this.sharedPreferences_putString(currentActivity, "cordovaRelatedVersion", getCurrentVersion(currentActivity));

				}

			}

		} catch (Exception e) {

			e.printStackTrace();

		}

	}

	/* Forces the given locale on the activity's resources */

	protected void setAppgreeLocale(Activity currentActivity, Locale loc) {

		// Sets both the JVM default locale and the locale in a fresh Configuration applied to this
		// activity's resources, so resource lookups after the call use loc.
		Locale.setDefault(loc);
		Configuration config = new Configuration();
		config.locale = loc;

		currentActivity.getResources().updateConfiguration(config, currentActivity.getResources().getDisplayMetrics());

	}

	/**
	 * Asks through MessageManager whether to open the internal storage settings. Yes starts that
	 * settings screen and then finishes the activity; No only finishes it, so both choices end the
	 * current activity.
	 */
	protected void notEnoughSpace_process(final Activity context) {
		//message manager.
		MessageManager manager = MessageManager.getInstance(context);

		manager.show_YES_NO_Dialog(context,
				R.string.notEnoughSpace,
				R.string.yes,
				R.string.no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						Intent lowMemIntent = new Intent(
								Settings.ACTION_INTERNAL_STORAGE_SETTINGS);

						dialog.cancel();
						context.startActivity(lowMemIntent);
						context.finish();

					}
				},
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						context.finish();
					}
				});

	}

	/**
	 *
	 *
	 * CAMERA / BITMAP Utilities
	 *
	 * */

	/**
	 * This method converts dp unit to equivalent pixels, depending on device density.
	 *
	 * @param dp A value in dp (density independent pixels) unit which we need to convert into pixels
	 * @param context Context to get resources and device specific display metrics
	 * @return An int value to represent px equivalent to dp depending on device density
	 */
	public static int getpixels(Context context, int dp){
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel for positive values. Example:
		// dp 10 at density 2.75 gives 27.5 plus 0.5, which is 28.
		int px = (int) (dp * scale + 0.5f);
		return px;
	}

	/**
	 * Decodes an existing file path directly, otherwise treats the string as a content URI.
	 * RGB_565 stores 2 bytes per pixel with no alpha. The result is null when decoding fails or
	 * the URI cannot be read.
	 */
	public static Bitmap getBitmapFromFile(String fileURI, Activity context) {

		File uriFile = new File(fileURI);
		Bitmap bitmap = null;

		if (uriFile.exists()) {

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.RGB_565;

			bitmap = BitmapFactory.decodeFile(fileURI, options);

		} else {

			try {

				bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.parse(fileURI));

			} catch (Exception e) {

				Log.e("Invalid URI file", fileURI + " not found");

			}

		}

		return bitmap;

	}

	/**
	 * Creates the folder if needed and writes the bitmap as PNG to location/filename. The source
	 * bitmap is recycled after a successful write, so the caller must not use it afterwards.
	 * Returns null when writing throws.
	 */
	public static File saveBitmapToFile(Bitmap imageBitmap, String location, String filename) {

		File 		 result = null;
		File         locationPath = new File(location);
		FileOutputStream   out = null;

		try {

			try {

				if (!locationPath.exists()) {

					locationPath.mkdirs();

				}

				out = new FileOutputStream(location + "/" + filename);

				// PNG is a lossless format, the compression factor (100) is ignored
				imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				result = new File(location + "/" + filename);

				// Recycle bitmap since its useless now.
				removeBitmap(imageBitmap);

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (out != null) {
					out.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;

	}

	public static File saveBitmapToFile(Bitmap imageBitmap, String location) {
		// Names the file after the current time in milliseconds plus ".png", so repeated calls get
		// distinct names unless they run in the same millisecond.
		return saveBitmapToFile(imageBitmap, location, (System.currentTimeMillis() + ".png"));
	}

	public static File saveBitmapToFile(Activity context, Bitmap imageBitmap, String filename) {

		// Writes into temp_folder/images under the app's data directory.
		String location = (new CommonUtilities()).getTempPath(context);

		return saveBitmapToFile(imageBitmap, (location + "/images"), filename);
	}

	public static File saveBitmapToFile(Activity context, Bitmap imageBitmap) {

		return saveBitmapToFile(context, imageBitmap, false);
	}

	/**
	 * When removeCurrent is true, it deletes the entries directly inside the images folder first;
	 * non-empty subfolders survive because File.delete fails on them. It then saves under a
	 * timestamped name.
	 */
	public static File saveBitmapToFile(Activity context, Bitmap imageBitmap, boolean removeCurrent) {

		String location = (new CommonUtilities()).getTempPath(context) + "/images";

		if (removeCurrent) {

			File locationFile = new File(location);

			if (locationFile.isDirectory()) {

				String[] children = locationFile.list();

				for (int i = 0; i < children.length; i++) {
					new File(locationFile, children[i]).delete();
				}
			}
		}

		return saveBitmapToFile(imageBitmap, location);
	}

	public static Bitmap getRotatedBitmap(Bitmap bitmap, float degrees, boolean clearCurrentBitmap) {
		//create a matrix for the manipulation
		Matrix matrix = new Matrix();
		// Rotates around the bitmap's centre. Bitmap.createBitmap fits the rotated bounds, so a
		// 90-degree turn swaps the width and height.
		matrix.postRotate(degrees, bitmap.getWidth()/2, bitmap.getHeight()/2);

		// recreate the new Bitmap and set it back
		Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

		if (clearCurrentBitmap) {
			removeBitmap(bitmap);
		}

		return rotatedBitmap;

	}

	/**
	 * Queries only the DATA column and returns its value from the first row. The cursor is closed
	 * in finally whether or not the read succeeds.
	 */
	public static String getRealPathFromMediaURI(Context context, Uri contentUri) {
		Cursor cursor = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Encodes the bitmap as PNG bytes and returns null if compression throws. When removeBitmap is
	 * true, the bitmap is recycled whether or not encoding succeeded.
	 */
	public static byte[] getByteArrayFromBitmap(Bitmap bitmap, boolean removeBitmap) {

		byte[] byteArray = null;

		try {

			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

			bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);

			byteArray = byteArrayOutputStream.toByteArray();

		} catch (Exception e) {

			Log.e("Error parsing bitmap to byte[]", e.getMessage());

		}

		if (removeBitmap) {
			removeBitmap(bitmap);
		}

		return byteArray;
	}

	public static byte[] getByteArrayFromBitmap(Bitmap bitmap) {
		// By default the bitmap is recycled after encoding.
		return getByteArrayFromBitmap(bitmap, true);
	}

	/**
	 * Builds a PNG data URI string. Base64.DEFAULT wraps its output with line breaks. A null
	 * bitmap or any exception during encoding returns null.
	 */
	public static StringBuilder getBase64_fromBitmap(Bitmap bitmap, boolean removeBitmap) {

		StringBuilder base64 = null;
		String header = "data:image/png;base64,";

		if (bitmap != null) {

			try {

				byte[] byteArray = getByteArrayFromBitmap(bitmap, removeBitmap);

				base64 = new StringBuilder();
				base64.append(header);
				base64.append(Base64.encodeToString(byteArray, Base64.DEFAULT));

			} catch (Exception e) {

				base64 = null;

			}

		}

		return base64;
	}

	public static StringBuilder getBase64_fromBitmap(Bitmap bitmap) {
		// By default the bitmap is recycled after encoding.
		return getBase64_fromBitmap(bitmap, true);
	}

	/**
	 * Recycling frees the pixel memory and leaves the bitmap unusable. A null bitmap is ignored.
	 */
	public static  void removeBitmap(Bitmap bitmap) {

		if (bitmap != null) {

			bitmap.recycle();

		}

	}

}
