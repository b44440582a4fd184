/*
 * Turns incoming Firebase data messages into system notifications, but only while the app is in
 * the background. onMessageReceived reads the numeric type and push_id, saves chat counters and
 * ids in the application session, then picks a builder: type 1 goes to
 * generateNotificationChatMessage, type 10 only logs analytics, and every other type goes to
 * generateNotification. Each builder points its notification at MainActivity, with extras that
 * tell it what to open. The chat notification also carries a wearable reply action served by
 * ResponderService, which reads back the sender id stored here.
 */
package com.elnemex.pinevent.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.support.v4.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.elnemex.pinevent.MainActivity;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.utility.BaseActivity;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.PLog;

public class GcmListenerService extends FirebaseMessagingService {

	/**
	 * Key of the remote-input result that holds the typed reply; ResponderService reads the same
	 * literal.
	 */
	public static final String EXTRA_REPLY = "reply";
	/**
	 * Action set on the quick-reply service intent; ResponderService acts only on intents whose
	 * action equals this string.
	 */
	public static final String ACTION_RESPONSE = "com.elnemex.pinevent.gcm.REPLY";

	@Override
	public void onMessageReceived(RemoteMessage message){
		super.onMessageReceived(message);

		PLog.d("!!!! Received message: " + message.getData().toString());

		int type, pushId;
		String messaggio;
		String event_id;
		// When BaseActivity reports the app in the foreground, the message is only logged: no
		// session update and no notification.
		if(BaseActivity.isAppInForeground){
			PLog.d("app aperta");

		}
		else {
			// A missing or non-numeric type or push_id makes parseInt throw, and the message is
			// dropped without a notification.
			try {
				type = Integer.parseInt(message.getData().get("type"));
				pushId = Integer.parseInt(message.getData().get("push_id"));
			} catch (Exception e) {
				PLog.d(e.getMessage());
				return;
			}
			messaggio = message.getData().get("messaggio");

			PLog.d(this,"type: " + type);
			// The unread count and both ids are saved before deciding whether to notify, so the
			// stored badge count updates even when no notification follows.
			if(type == 1) {
				CommonFunctions.analyticsSendEvent("Push notification", "Arrivata push messaggio", null, this);

				String sid, rid;
				sid = message.getData().get("sender_id");
				rid = message.getData().get("receiver_id");
				int unreadMessages = Integer.parseInt(message.getData().get("unread"));
				PineventApplication.getInstance().getSession().setTextBadgeMessages(unreadMessages);
				PineventApplication.getInstance().getSession().setLastRidMessage(rid);
				// The sender id stored here becomes the recipient when ResponderService sends a
				// quick reply.
				PineventApplication.getInstance().getSession().setLastSidMessage(sid);
				PLog.d(this,"id: " + PineventApplication.getInstance().getSession().getId() + ", rid: " + rid + ", sid: " + sid + "unreaed: " + PineventApplication.getInstance().getSession().getTextBadgeMessages());

				if (PineventApplication.getInstance() != null && PineventApplication.getInstance().getSession() != null) {
					if (rid != null) {
						// Notify only when the session has no user id or rid equals it exactly;
						// e.g. session id "42" with rid "42" notifies, while rid "7" is ignored.
						if ((PineventApplication.getInstance().getSession().getId() == null)
								|| ((PineventApplication.getInstance().getSession().getId() != null) && rid.compareTo(PineventApplication.getInstance().getSession().getId()) == 0)) {
							String username = "";
							// The text before the first colon is taken as the username, e.g.
							// "user1: hi" gives "user1"; without a colon the whole text is used.
							String[] splittedData = messaggio.split(":");
							if(splittedData!=null)
								username = splittedData[0];
							generateNotificationChatMessage(this, messaggio, sid, username, pushId);
						}
					}
				}
			}
			else	if(type == 10) {
				CommonFunctions.analyticsSendEvent("Push notification", "Arrivata push aggiornamento slide", null, this);

			}
			else	if(type == 11){
				CommonFunctions.analyticsSendEvent("Push notification", "Arrivata push aggiornamento sondaggio", null, this);
				event_id = message.getData().get("eid");
				PLog.d(this,"type, event_id: " + type + ", " + event_id);
				generateNotification(this, type, messaggio, event_id, pushId);
			}
			else {
				event_id = message.getData().get("eid");
				PLog.d(this,"type, event_id: " + type + ", " + event_id);
				generateNotification(this, type, messaggio, event_id, pushId);
			}
		}
	}


	/**
	 * Builds the chat notification: tapping opens MainActivity on the conversation with userId,
	 * and a wearable action starts ResponderService with the reply text.
	 */
	private void generateNotificationChatMessage(Context context, String message, String userId, String username, int pushId) {
		PLog.d(context,"message: " + message);

		String title = getString(R.string.app_name);

		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle().bigText(message).setBigContentTitle(title);


		Intent intent = new Intent(context, MainActivity.class);

		intent.putExtra("userId", userId);
		intent.putExtra("username", username);

		// A fresh action on every call means this intent never matches an earlier one, so each
		// posted notification gets its own PendingIntent instead of having its extras overwritten
		// by FLAG_UPDATE_CURRENT.
		intent.setAction(Long.toString(System.currentTimeMillis()));
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.putExtra("type", 1);
		intent.putExtra("push_id", pushId);
		intent.putExtra("openMessages", true);

		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// With more than one unread message the collapsed text becomes a generic string, while the
		// expanded big text still shows the message.
		String cont = message;
		if(PineventApplication.getInstance().getSession().getTextBadgeMessages()>1)
			cont = getString(R.string.nuovo_messaggio);

		NotificationCompat.Builder builder = null;
		// chat
		builder = new NotificationCompat.Builder(this, "0")
				.setSmallIcon(R.drawable.icon_messages)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(cont)
				.setAutoCancel(true)
				.setColor(ContextCompat.getColor(getBaseContext(), R.color.pinevent_blue_accented))
				.setStyle(bigTextStyle)
				.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
				.setSmallIcon(R.drawable.icon_launcher)
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);

		// FLAG_ONE_SHOT lets the reply fire once, and FLAG_CANCEL_CURRENT drops any earlier
		// PendingIntent for the same service intent before this one is made.
		PendingIntent quickReplyIntent = PendingIntent.getService(this, 0, new Intent(this, ResponderService.class).setAction(ACTION_RESPONSE),
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);

		if (builder != null) {
			builder.setContentIntent(pendingIntent);
			// Chat notifications are always posted with id 1, so a new chat message replaces the
			// previous chat notification.
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			// Quick reply action with remote input, shown on wearables
			notificationManager.notify(1,
					builder.extend(new NotificationCompat.WearableExtender()
							.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_full_reply,
									getString(R.string.reply), quickReplyIntent).
									addRemoteInput(new RemoteInput.Builder(EXTRA_REPLY)
											.setLabel(getString(R.string.reply)).build())
									.build()))
							.build());
		}
	}


	/**
	 * Builds an event notification whose id is the message type, so a newer push of the same type
	 * replaces the older one. Three MainActivity PendingIntents are prepared that differ in the
	 * checkin, agenda and openMessages extras. Only type 4, and type 0 with an event id, attach
	 * some of them as actions.
	 */
	private void generateNotification(Context context, int type, String message, String event_id, int pushId) {
		// Define the Notification's expanded message and Intent:
		PLog.d(context,"message: " + message);

		String title = getString(R.string.app_name);
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle().bigText(message).setBigContentTitle(title);

		NotificationCompat.Builder builder = null;
		Intent intent = new Intent(context, MainActivity.class);
		intent.setAction(Long.toString(System.currentTimeMillis()));
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.putExtra("type", type);
		intent.putExtra("push_id", pushId);
		// Types 2, 3 and 4 mark the default tap as not a check-in; this method logs analytics only
		// for types 0, 2, 3, 4 and 5.
		if(type==3||type==2||type==4){
			intent.putExtra("checkin", false);
			if(type==2){
				CommonFunctions.analyticsSendEvent("Push notification", "Arrivata push settimanale", null, context);
			}
			else
			if(type==3){
				CommonFunctions.analyticsSendEvent("Push notification", "Arrivata push giornaliera", null, context);
			}
			else
			if(type==4){
				CommonFunctions.analyticsSendEvent("Push notification", "Arrivata push checkin", null, context);
			}
		}
		else
		if(type == 5)
			CommonFunctions.analyticsSendEvent("Push notification", "Arrivata push visita profilo", null, context);
		else
		if(type == 0)
			CommonFunctions.analyticsSendEvent("Push notification", "Arrivata push generale", null, this);

		// The default tap intent never asks to add to the agenda; only intentAddAgenda sets agenda
		// to 1.
		intent.putExtra("agenda", 0);

		if(type==1){
			intent.putExtra("openMessages", true);
		}
		else
			intent.putExtra("openMessages", false);

		// The "eid" string is parsed to an int; a missing id becomes -1. The same conversion is
		// repeated for each of the three intents.
		if(event_id!=null){
			intent.putExtra("eventid", Integer.parseInt(event_id));
		}
		else
			intent.putExtra("eventid", -1  );

		PLog.d(context,"setto eid " + event_id);

		// This method uses request codes 0, 1 and 2, and each intent also gets its own timestamp
		// action.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// This intent backs the check-in action. It differs from the default intent only in
		// extras, so its own request code keeps the two PendingIntents apart.
		Intent intentAlsoCheckin = new Intent(context, MainActivity.class);
		intentAlsoCheckin.setAction(Long.toString(System.currentTimeMillis()));
		intentAlsoCheckin.addCategory(Intent.CATEGORY_LAUNCHER);
		intentAlsoCheckin.putExtra("type", type);
		intentAlsoCheckin.putExtra("push_id", pushId);

		if(event_id!=null){
			intentAlsoCheckin.putExtra("eventid", Integer.parseInt(event_id));
		}
		else
			intentAlsoCheckin.putExtra("eventid", -1  );
		intentAlsoCheckin.putExtra("checkin", true);
		intentAlsoCheckin.putExtra("openMessages", false);

		PendingIntent pendingIntentAlsoCheckin = PendingIntent.getActivity(context, 1, intentAlsoCheckin, PendingIntent.FLAG_UPDATE_CURRENT);


		// Backs the add-to-agenda action: agenda 1, checkin false, on the same event id.
		Intent intentAddAgenda = new Intent(context, MainActivity.class);
		intentAddAgenda.setAction(Long.toString(System.currentTimeMillis()));
		intentAddAgenda.addCategory(Intent.CATEGORY_LAUNCHER);
		intentAddAgenda.putExtra("type", type);
		intentAddAgenda.putExtra("push_id", pushId);
		if(event_id!=null){
			intentAddAgenda.putExtra("eventid", Integer.parseInt(event_id));
		}
		else
			intentAddAgenda.putExtra("eventid", -1  );
		intentAddAgenda.putExtra("checkin", false);
		intentAddAgenda.putExtra("agenda", 1);
		intentAddAgenda.putExtra("openMessages", false);

		PendingIntent pendingIntentAddAgenda = PendingIntent.getActivity(context, 2, intentAddAgenda, PendingIntent.FLAG_UPDATE_CURRENT);


		// Type 4 gets two actions: one reuses the default tap intent, and the other opens with
		// checkin true.
		if (type == 4) {
			builder = new NotificationCompat.Builder(this, "0")
					.setSmallIcon(R.drawable.icon_launcher)
					.setContentTitle(getString(R.string.app_name))
					.setContentText(message)
					.setAutoCancel(true)
					.setPriority(NotificationCompat.PRIORITY_HIGH)
					.setStyle(bigTextStyle)
					.setColor(ContextCompat.getColor(getBaseContext(), R.color.pinevent_blue_accented))
					.addAction(R.drawable.notification_twitter, getString(R.string.segui_offline), pendingIntent)
					.addAction(R.drawable.notification_checkin, getString(R.string.fai_checkin_notification), pendingIntentAlsoCheckin)
					.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE | 16);
		} else {
			// Type 0 with an event id gets an agenda action and an open-event action that reuses
			// the default intent; all other types get a plain notification with only the tap
			// intent.
			if(type==0&&event_id!=null) {
				builder = new NotificationCompat.Builder(this, "0")
						.setSmallIcon(R.drawable.icon_launcher)
						.setContentTitle(getString(R.string.app_name))
						.setContentText(message)
						.setAutoCancel(true)
						.setPriority(NotificationCompat.PRIORITY_HIGH)
						.setStyle(bigTextStyle)
						.addAction(R.drawable.notification_bookmark, getString(R.string.agenda_action), pendingIntentAddAgenda)
						.addAction(R.drawable.notification_slide, getString(R.string.apri_evento_action), pendingIntent)
						.setColor(ContextCompat.getColor(getBaseContext(), R.color.pinevent_blue_accented))
						.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE | 16);
			}
			else {
				builder = new NotificationCompat.Builder(this, "0")
						.setSmallIcon(R.drawable.icon_launcher)
						.setContentTitle(getString(R.string.app_name))
						.setContentText(message)
						.setAutoCancel(true)
						.setColor(ContextCompat.getColor(getBaseContext(), R.color.pinevent_blue_accented))
						.setPriority(NotificationCompat.PRIORITY_HIGH)
						.setStyle(bigTextStyle)
						.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
			}
		}

		if (builder != null) {
			builder.setContentIntent(pendingIntent);
			// Because the id is the type, each type keeps a single notification slot, separate
			// from the chat notification's id 1 whenever the type is not 1.
			notificationManager.notify(type, builder.build());
		}
	}

}
