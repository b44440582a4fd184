/*
 * Sends the text typed into the wearable quick-reply action of a chat notification. onStartCommand
 * reads the remote-input result under "reply", sends it through CommonFunctions.getMessages to the
 * sender id saved by the last chat push, and clears the app's notifications. The Volley listeners
 * only log the outcome.
 */
package com.elnemex.pinevent.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.RemoteInput;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.PLog;

public class ResponderService extends Service {

	private LocalBroadcastManager mBroadcastManager;

	public static final String EXTRA_REPLY = "reply";
	public static final String ACTION_RESPONSE = "com.elnemex.pinevent.gcm.REPLY";

	@Override
	public void onCreate() {
		super.onCreate();
		PLog.d("Chat Service started");

		mBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A null intent, as on a restart after START_STICKY, is ignored and the service stays
		// sticky.
		if (intent == null || intent.getAction() == null)
			return Service.START_STICKY;

		final String action =  intent.getAction();
		PLog.d("action: " + action);
		if(action.equals(ACTION_RESPONSE)) {
			Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
			// Without remote-input results the reply stays an empty string.
			CharSequence reply = "";
			if (remoteInput != null) {
				reply = remoteInput.getCharSequence(EXTRA_REPLY);
			}
			// The last chat sender stored by GcmListenerService becomes the recipient of this
			// reply.
			String rid = PineventApplication.getInstance().getSession().getLastSidMessage();

			CommonFunctions.getMessages(reply.toString(), rid, 0, 0, responseListenerMessages, errorListenerMessages, getBaseContext());

			// Clears every notification of the app, not only the chat one with id 1.
			NotificationManagerCompat.from(this).cancelAll();
		}

		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		PLog.d("Chat Service stopped");
		NotificationManagerCompat.from(this).cancel(0);
		mBroadcastManager = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	Response.Listener<String> responseListenerMessages = new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
			PLog.d("MyMsgResponse: " + response);
		}
	};

	Response.ErrorListener errorListenerMessages = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			PLog.d("MyMsgResponse error ");
		}
	};


}
