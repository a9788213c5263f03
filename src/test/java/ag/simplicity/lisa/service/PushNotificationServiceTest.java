/*
 * Tests how incoming Firebase data messages are handled under Robolectric. Each test starts the
 * providers, clears the AWSMessagingService singleton and logs in. It then passes messages
 * carrying badge, topic and payload data keys straight to
 * PushNotificationService.onMessageReceived and idles the main looper so posted work runs. The
 * assertions read the notification under LISA_NOTIFICATION_ID from the shadow NotificationManager,
 * the news badge stored by WarehouseService and the launcher badge from LisaApplication. In the
 * foreground they also read the bottom navigation's news badge. The background test also feeds the
 * same data to FirebaseDataReceiver and checks that the badges end at 3, not 6.
 */
package ag.simplicity.lisa.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ag.simplicity.lisa.Host;
import ag.simplicity.lisa.LisaApplication;
import ag.simplicity.lisa.LoginActivity;
import ag.simplicity.lisa.MainBottomMenuActivity;
import ag.simplicity.lisa.R;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

/** J20 push messages: the notification for the message's topic and the news and launcher badges. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final WarehouseService service = WarehouseService.sharedInstance;
    /**
     * Taken from the application context, so this is the manager the service posts to and the
     * shadow can inspect.
     */
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);

    @Before
    public void setUp() throws Exception {
        Host.startProviders();
        // Also cleared before each test, in case an earlier test class left the singleton set.
        forgetMessagingService();
        // Every test starts logged in; the message handling checked here runs with a stored login.
        Host.logIn("erika.muster", "Erika2024!");
    }

    /** The singleton keeps the context and endpoint of the test that made it, which the next test's Application lacks. */
    @After
    public void forgetMessagingService() throws Exception {
        Field instance = AWSMessagingService.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The receiver is null because the field is static; getInstance then builds a new
        // singleton with this test's context.
        instance.set(null, null);
    }

    @Test
    public void aDataMessageIsNotifiedAndRaisesTheBadgesOfTheShownMainScreen() throws Exception {
        // the window is attached before the news tab's first page can arrive, as on a device
        MainBottomMenuActivity activity = Robolectric.buildActivity(MainBottomMenuActivity.class)
                .create().visible().start().postCreate(null).resume().topActivityResumed(true).get();
        RecyclerView news = activity.findViewById(R.id.recyclerViewNews);
        // the first page resets the news badge; the message arrives after it
        Host.waitFor(() -> news.getAdapter() != null && news.getAdapter().getItemCount() > 0);
        // Created only after the news list has items, so the message comes after the badge reset
        // by the first page.
        PushNotificationService push = Robolectric.buildService(PushNotificationService.class).create().get();

        // Badge count "2" and hotseller topic; after the reset, each badge check below expects
        // exactly 2.
        push.onMessageReceived(message("2", AWSMessagingService.HOTSELLER_TOPIC, "New hotsellers are in"));
        // Runs what the service posted to the main thread, such as badge and view updates, before
        // the assertions read them.
        shadowOf(Looper.getMainLooper()).idle();

        Notification shown = shadowOf(notifications).getNotification(PushNotificationService.LISA_NOTIFICATION_ID);
        assertEquals("New hotsellers are in", shadowOf(shown).getContentText().toString());
        // Android 8+ drops a notification without a channel, Android 12+ refuses a PendingIntent without a mutability flag
        assertNotNull(notifications.getNotificationChannel(shown.getChannelId()));
        // Bitwise test, because the PendingIntent may carry other flags alongside FLAG_IMMUTABLE.
        assertTrue((shadowOf(shown.contentIntent).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        // A tap opens LoginActivity, carrying the topic and badge count as extras for it to act
        // on.
        assertEquals(LoginActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(AWSMessagingService.HOTSELLER_TOPIC, tap.getStringExtra(WarehouseService.NOTIFICATION_TOPIC_KEY));
        assertEquals("2", tap.getStringExtra(WarehouseService.NOTIFICATION_BADGE_KEY));

        assertEquals(2, service.loadNewsBadge(activity));
        // the in-app broadcast with topic and payload reaches this app's receivers alone
        assertTrue(shadowOf((Application) context).getBroadcastIntents().stream().anyMatch(sent ->
                PushNotificationService.NOTIFICATION.equals(sent.getAction()) && context.getPackageName().equals(sent.getPackage())));
        assertTrue(((BottomNavigationView) activity.findViewById(R.id.bottom_navigation_view)).getBadge(R.id.menu_news_btn).isVisible());
        assertEquals(2, LisaApplication.getBadgeCount(activity));
    }

    @Test
    public void inTheBackgroundTheBadgesCountOnceAndIncompleteMessagesAreIgnored() {
        // Setting up and then pausing and stopping leaves the main screen created but in the
        // background.
        ActivityController<MainBottomMenuActivity> main = Robolectric.buildActivity(MainBottomMenuActivity.class).setup();
        main.pause().stop();
        PushNotificationService push = Robolectric.buildService(PushNotificationService.class).create().get();

        // Google Play services hands a data message to the app's receivers as well as to the service
        Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra(WarehouseService.NOTIFICATION_BADGE_KEY, "3")
                .putExtra(WarehouseService.NOTIFICATION_TOPIC_KEY, AWSMessagingService.COLLECTION_TOPIC);
        // Called directly with the intent, as the platform would deliver it, before the service
        // sees the same data.
        new FirebaseDataReceiver().onReceive(context, receive);
        push.onMessageReceived(message("3", AWSMessagingService.COLLECTION_TOPIC, "New collection"));
        shadowOf(Looper.getMainLooper()).idle();
        // Both paths carried "3" and the badge is 3, so the receiver and the service together
        // count the message once.
        assertEquals(3, service.loadNewsBadge(context));
        assertEquals(3, LisaApplication.getBadgeCount(context));
        assertNotNull(shadowOf(notifications).getNotification(PushNotificationService.LISA_NOTIFICATION_ID));

        // A message without a topic is neither shown nor counted
        notifications.cancelAll();
        // Has a badge count but no topic key, so it should change nothing.
        push.onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com")
                .addData(WarehouseService.NOTIFICATION_BADGE_KEY, "1").build());
        assertNull(shadowOf(notifications).getNotification(PushNotificationService.LISA_NOTIFICATION_ID));
        // Still 3 from the earlier message: the topic-less message did not add its count of 1.
        assertEquals(3, LisaApplication.getBadgeCount(context));
    }

    /**
     * Builds a data-only message; the sender string only satisfies the builder, and each argument
     * goes under the key the service reads.
     */
    private static RemoteMessage message(String count, String topic, String text) {
        return new RemoteMessage.Builder("x@fcm.googleapis.com")
                .addData(WarehouseService.NOTIFICATION_BADGE_KEY, count)
                .addData(WarehouseService.NOTIFICATION_TOPIC_KEY, topic)
                .addData(WarehouseService.NOTIFICATION_PAYLOAD_KEY, text)
                .build();
    }

}
