/*
 * Handles what GCM delivers to the app. The registration id and registration errors are only
 * logged here. Each push message builds a GCM_Manager from the context and intent, and that
 * manager posts a notification only when its shouldNotify check passes.
 */
package com.privazo.app;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * Receives what GCM sends to the app: the registration id, registration errors and push messages.
 */
public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() {
		super(Constants.SENDER_ID);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.i("Appgree Gcm registered device", registrationId);
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.e("Appgree Gcm error", String.valueOf(errorId));
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		GCM_Manager gcm = new GCM_Manager(context, intent);
		if (gcm.shouldNotify()) {
			gcm.generateNotification();
		}
	}
}
