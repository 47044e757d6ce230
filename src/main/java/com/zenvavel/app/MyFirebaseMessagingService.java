/*
 * Receives Firebase Cloud Messaging traffic: each new registration token triggers a subscription
 * to the "app_49" topic, and incoming messages become system notifications. Data messages with
 * type "offer" take the offer path, which filters by app_id and builds a plain-text body plus an
 * intent carrying the offer extras for MainActivity. Any other message with a notification payload
 * is shown with a plain MainActivity intent. Both paths end in sendNotification, which posts on a
 * single high-importance channel.
 */
package com.zenvavel.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.provider.Settings;
import android.text.Html;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

	private static final String CHANNEL_ID = "offer_notifications";
	private static final String TAG = "FCMService";

	@Override
	public void onNewToken(String token) {
		subscribeToAppTopic();
	}

	private void subscribeToAppTopic() {
		try {
			FirebaseMessaging.getInstance().subscribeToTopic("app_49")
					.addOnCompleteListener(MyFirebaseMessagingService::onTopicSubscribed);
		} catch (Exception e) {
			e.getMessage();
		}
	}

	/**
	 * Completion callback for the subscription, which forwards the task under the same topic name.
	 */
	public static void onTopicSubscribed(Task<Void> task) {
		handleTopicResult("app_49", task);
	}

	private static void handleTopicResult(String topic, Task<Void> task) {
		boolean isSuccessful = task.isSuccessful();
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		// An offer message returns right after posting its own notification, so its notification
		// payload is not shown a second time. A data message of any other type with no
		// notification payload posts nothing.
		if (remoteMessage.getData().size() > 0) {
			String type = remoteMessage.getData().get("type");
			if ("offer".equals(type)) {
				handleOfferNotification(remoteMessage);
				return;
			}
		}

		if (remoteMessage.getNotification() != null) {
			sendNotification(
					remoteMessage.getNotification().getTitle(),
					remoteMessage.getNotification().getBody(),
					null);
		}
	}

	private void handleOfferNotification(RemoteMessage remoteMessage) {
		String appId = remoteMessage.getData().get("app_id");
		// A missing app_id is accepted, but a present one must equal "49"; otherwise the message
		// is dropped without a notification.
		if (appId != null && !appId.equals(String.valueOf(49))) {
			return;
		}

		String title = getString(R.string.app_name);
		// The body is the first non-empty of the data "body", the data "offer_text" and the
		// notification body.
		String message = remoteMessage.getData().get("body");
		if (message == null || message.isEmpty()) {
			message = remoteMessage.getData().get("offer_text");
		}
		if (remoteMessage.getNotification() != null && (message == null || message.isEmpty())) {
			message = remoteMessage.getNotification().getBody();
		}

		// HTML is parsed only when a '<' is present. Leftover entities are decoded afterwards,
		// e.g. "Win&nbsp;big" becomes "Win big".
		if (message != null && message.contains("<")) {
			message = Html.fromHtml(message, Html.FROM_HTML_MODE_COMPACT).toString();
		}
		if (message != null) {
			message = message.replaceAll("&nbsp;", " ")
					.replaceAll("&amp;", "&")
					.replaceAll("&lt;", "<")
					.replaceAll("&gt;", ">")
					.replaceAll("&quot;", "\"")
					.trim();
		}
		// This also catches text that held only whitespace or markup and became empty after
		// parsing and trimming.
		if (message == null || message.isEmpty()) {
			message = "Check out our latest offer";
		}

		// offer_text is read again in raw form, so MainActivity gets the unparsed offer text even
		// when the notification shows a cleaned body.
		String offerText = remoteMessage.getData().get("offer_text");
		String offerImage = remoteMessage.getData().get("image_url");

		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("show_offer", true);
		intent.putExtra("offer_text", offerText);
		intent.putExtra("offer_image", offerImage);

		sendNotification(title, message, intent);
	}

	private void sendNotification(String title, String messageBody, Intent notificationIntent) {
		// Plain notifications open MainActivity with no offer extras.
		if (notificationIntent == null) {
			notificationIntent = new Intent(this, MainActivity.class);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}

		// FLAG_IMMUTABLE satisfies the mutability flag newer Android versions require for
		// PendingIntents; FLAG_UPDATE_CURRENT puts this offer's extras in an unused earlier one.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(title)
				.setContentText(messageBody)
				.setAutoCancel(true)
				.setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setContentIntent(pendingIntent);

		notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody));

		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Channels exist only from Android O on, where creating a channel that already exists does
		// not reset its user-set importance. On older versions, PRIORITY_HIGH on the builder plays
		// that role.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
					CHANNEL_ID,
					"Offer Notifications",
					NotificationManager.IMPORTANCE_HIGH);
			channel.setDescription("Promotional offers and updates");

			notificationManager.createNotificationChannel(channel);
		}

		// The fixed id 0 means each new notification replaces one still shown, just as request
		// code 0 above reuses a single PendingIntent.
		notificationManager.notify(0, notificationBuilder.build());
	}
}
