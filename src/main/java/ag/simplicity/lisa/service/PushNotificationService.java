package ag.simplicity.lisa.service;

import ag.simplicity.lisa.LisaApplication;
import ag.simplicity.lisa.LoginActivity;
import ag.simplicity.lisa.R;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Handles FCM messages. Data messages that carry both a badge count and a topic are shown as a
 * notification, rebroadcast inside the app and, while an activity is visible, added to the launcher
 * badge.
 */
public class PushNotificationService extends FirebaseMessagingService {

    public static int LISA_NOTIFICATION_ID = 12;
    public static final String NOTIFICATION = "ag.simplicity.lisa.service.receiver";
    public static final String TAG = PushNotificationService.class.getName();

    /**
     * Called when message is received.
     *
     * @param message Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d(TAG, "From: " + message.getFrom());

        // Check if message contains a data payload.
        if (message.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + message.getData());
            String badgeCount = message.getData().get(WarehouseService.NOTIFICATION_BADGE_KEY);
            String topic = message.getData().get(WarehouseService.NOTIFICATION_TOPIC_KEY);
            String payload = message.getData().get(WarehouseService.NOTIFICATION_PAYLOAD_KEY);

            // The payload value may be null; only count and topic are required.
            if (badgeCount != null && topic != null) {

                try {

                    // The broadcast goes out before the badge is parsed. A non-numeric count is
                    // still broadcast as 0, but then the badge update throws and is only logged.
                    sendNotificationToActivity(badgeCount, topic, payload);
                    openNotification(payload, message.getData());
                    // With no activity visible FirebaseDataReceiver has counted the launcher badge
                    if (LisaApplication.isActivityVisible()) {
                        LisaApplication.setBadgeCount(this,LisaApplication.getBadgeCount(this) + Integer.parseInt(badgeCount));
                        ShortcutBadger.applyCount(this, LisaApplication.getBadgeCount(this));
                    }

                } catch (Exception e) {

                    FirebaseCrashlytics.getInstance().log("E/"+TAG+"Notification cannot be handled: "+message.getData().toString());
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

            }

        }

        // Check if message contains a notification payload.
        if (message.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + message.getNotification().getBody());
        }
    }

    /**
     * Called if the FCM server deletes pending messages.
     */
    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
        Log.i(TAG, "ONDELETEDMESSAGE");
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void openNotification(String messageBody, Map<String, String> data) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, getString(R.string.notification_channel_id))
                .setSmallIcon(R.drawable.appicon_lisa)
                .setContentText(messageBody)
                .setAutoCancel(true);
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra(WarehouseService.NOTIFICATION_BADGE_KEY, data.get(WarehouseService.NOTIFICATION_BADGE_KEY));
        intent.putExtra(WarehouseService.NOTIFICATION_TOPIC_KEY, data.get(WarehouseService.NOTIFICATION_TOPIC_KEY));

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its extras are
        // replaced by those of the latest message.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        notificationBuilder.setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // A fixed ID means each new notification replaces the one shown before.
        notificationManager.notify(LISA_NOTIFICATION_ID /* ID of notification */, notificationBuilder.build());
    }

    /**
     * The app's own receivers listen for the NOTIFICATION action; the broadcast goes to this app's
     * package alone. A count that fails to parse is sent as 0.
     */
    private void sendNotificationToActivity(String badgeCount, String topic, String payload) {
        Intent intent = new Intent(NOTIFICATION);
        intent.setPackage(getPackageName());

        int notificationCount = 0;
        try {
            notificationCount = Integer.parseInt(badgeCount);

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        intent.putExtra(WarehouseService.NOTIFICATION_BADGE_KEY, notificationCount);
        intent.putExtra(WarehouseService.NOTIFICATION_TOPIC_KEY, topic);
        intent.putExtra(WarehouseService.NOTIFICATION_PAYLOAD_KEY, payload);
        sendBroadcast(intent);
    }

    /**
     * The token is always saved. The SNS endpoint is updated only when login data is stored and
     * the messaging service could be created.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Save the refreshed token
        WarehouseService.sharedInstance.saveDeviceToken(this, token);

        // Check whether Logged In first or not
        if(WarehouseService.sharedInstance.loadLoginUser(this)!=null &&
                WarehouseService.sharedInstance.loadLoginPass(this)!=null &&
                AWSMessagingService.getInstance(getApplicationContext()) != null ) {
            // Update the SNS platform endpoint with the refreshed token
            AWSMessagingService.getInstance(getApplicationContext()).registerWithSNS(token);
        }
    }
}
