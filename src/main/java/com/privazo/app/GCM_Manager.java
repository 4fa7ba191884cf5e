package com.privazo.app;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

public class GCM_Manager 
{
	private Context context = null;	
	private String title = null;
	private String message = null;
	private String badge = null;
	private String params = null;
	private String notificationParams = null;
	
	private CommonUtilities utils = new CommonUtilities(); 
	
	/**
	 * Constructor method.
	 * 
	 * @param vmContext
	 * @param vmIntent
	 */
	public GCM_Manager(Context vmContext, Intent vmIntent)
	{
		context = vmContext;
		
		/**
		 * It only works when the intent has extras.
		 */
		if(vmIntent.getExtras() != null)
		{
			/**
			 * Saving phones' notification params to check if it can generate the
			 * notification or not. 
			 */
			notificationParams = vmIntent.getExtras().getString("push-params");
			
			/**
			 * Setting values required for generate the callback of the notification.
			 */
			title 		= context.getResources().getString(R.string.notification_title);
			message 	= vmIntent.getExtras().getString("message");
			badge 		= vmIntent.getExtras().getString("badge");
			params 		= vmIntent.getExtras().getString("push-params") + "&medium=push";			
		}                
	}
    
    /**
     * Method that return param 'talk' from 'params'
     */
    public String getTalkId(String params)
    {
    	String talkId = null;
    	if((params != null) && (params.length() > 0))
    	{
	    	String search = "talk=";
	    	int start = params.indexOf(search);
	    	int end = -1;
	    	
	    	// If start != -1 the param exists, so it has to look for the character "&" 
	    	if(start != -1)
	    	{
		    	end = params.indexOf("&", start);
				
		    	// if end != -1 it has another param after, so has to stop there
		    	if(end != -1){
		    		
		    		talkId = params.substring(start + search.length(), end);
		    		
		    	} else { // It doesn't has anything after
		    		
		    		talkId = params.substring(start + search.length());
		    	}
	    	}
    	}
    	return talkId;
    }
    
    public Boolean isInPrivateTalks(String talkId, String[] privateTalks)
    {
    	Boolean res = false;
    	
    	if((privateTalks != null) && (privateTalks.length > 0))
    	{
    		int index = 0;
    		while((index < privateTalks.length) && (!res))
    		{
    			res = privateTalks[index].contentEquals(talkId);
    			index++;
    		}
    	}
    	
    	return res;
    }
    
    
    /**
     * Method that executes some basic checks to decide whether
     * the notification has to be shown.
     * 
     * It also checks the private talks of the other installed packages.
     * 
     * @return
     */
    public Boolean shouldNotify()
    {
    	Resources myPackageResources = context.getResources();
    	
    	Boolean res = true;
    	String notif_TalkId = getTalkId(notificationParams);
    	
    	if(notif_TalkId != null)
    	{
	    	try
	    	{
	    		boolean notyfyOnlyPrivate = Boolean.valueOf(myPackageResources.getStringArray(R.array.onlyPrivateTalks)[0]);
	    		
	    		res = !notyfyOnlyPrivate;
	    		
	    		if(notyfyOnlyPrivate)
	    		{
	    			res = isInPrivateTalks(	notif_TalkId, 
			    	    					myPackageResources.getStringArray(R.array.privateTalks));
	    		}
	    		
	    		if(res)
	    		{
	    			boolean shouldCheck = Boolean.valueOf(myPackageResources.getStringArray(R.array.shouldCheck)[0]);
	    			
	    			if(shouldCheck)
	    			{
	    				String[] packagesToCheck = myPackageResources.getStringArray(R.array.packagesToCheck);
			    		if((packagesToCheck != null) && (packagesToCheck.length > 0))
			    		{
			    			Resources outPackageRes;
				    		int outPackageResId;
				    		
			    			for(String outPackage : packagesToCheck)
				    		{
				    			if(utils.isAppInstalled(outPackage, context))
				    			{
				    				outPackageRes = utils.getResourcesForApplication(outPackage, context);
				    				outPackageResId = outPackageRes.getIdentifier("privateTalks", "array", outPackage);
				    				if(outPackageResId != 0)
				    					res = res && !isInPrivateTalks(	notif_TalkId, 
				    												outPackageRes.getStringArray(outPackageResId));
				    			}
				    		}
			    		}
	    			}	
	    		}	
	    	}		
	    	catch (Exception e)
	    	{
	    	}
    	}
    	return res;
    }
    
	/**
	 * Method that returns if Android app is running in the foreground.
	 * 
	 * @return
	 */
	private boolean isAppInForeground()
	{
	    final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    // Since Android 5 getRunningTasks answers only the app's own tasks, in front or not, so
	    // the importance of the app's process tells instead.
	    for (ActivityManager.RunningAppProcessInfo process : activityManager.getRunningAppProcesses())
	    	if (process.processName.equalsIgnoreCase(context.getPackageName()))
	    		return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
	    return false;
	}
	
	public void generateNotification()
	{
		/**
		 * If it's on the foreground with its main screen, the notification is sent to the running app.
		 */
		if(isAppInForeground() && MainActivity.currentActivity() != null)
		{
			MainActivity ma = MainActivity.currentActivity();
			ma.scheduleSendMessage(ma, Constants.TYPE_ACTION_NOTIFICATION, params, title, message);
		}
		else
		{
			int icon 			= R.drawable.notification;
	        long when 			= System.currentTimeMillis();
	        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

	        Notification noti 	= new Notification(icon, message, when);
	        
	        noti.number = Integer.parseInt(badge);
	        noti.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;
	        noti.defaults |= Notification.DEFAULT_VIBRATE;
	        noti.defaults |= Notification.DEFAULT_SOUND;

	        Intent notificationIntent = new Intent(this.context, SplashActivity.class);
			notificationIntent.putExtra("action", Constants.TYPE_ACTION_LINK);
			notificationIntent.putExtra("params", this.params);
			notificationIntent.putExtra("title", this.title);
			notificationIntent.putExtra("message", this.message);
			notificationIntent.putExtra("source", "push");
			notificationIntent.putExtra("notificationId", String.valueOf(when));
			
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			notificationIntent.setAction("com.privazo.app.SplashActivity"+String.valueOf(when));
		        
	        PendingIntent contentIntent = PendingIntent.getActivity(this.context, (int) when, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
	        
	        // setLatestEventInfo is gone since Android 6, and since Android 8 a notification needs a channel
	        notificationManager.createNotificationChannel(new NotificationChannel("push", title, NotificationManager.IMPORTANCE_DEFAULT));
	        noti = Notification.Builder.recoverBuilder(this.context, noti).setChannelId("push")
	        		.setContentTitle(this.title).setContentText(this.message).setContentIntent(contentIntent).build();
	        notificationManager.notify(0, noti);
		}
	}
}
