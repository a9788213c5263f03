/*
 * Adds the badge count carried in an incoming push broadcast to the news badge and to the launcher
 * badge, but only while no activity of the app is visible. In the visible case,
 * PushNotificationService updates the launcher badge instead.
 */
package ag.simplicity.lisa.service;

import ag.simplicity.lisa.LisaApplication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import me.leolin.shortcutbadger.ShortcutBadger;

public class FirebaseDataReceiver extends BroadcastReceiver {

    private final String TAG = FirebaseDataReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {

        if (LisaApplication.isActivityVisible())
            return;

        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            try {

                String badgeCount = bundle.getString(WarehouseService.NOTIFICATION_BADGE_KEY);

                if (badgeCount != null) {
                    // The same parsed count increases both counters. A non-numeric value throws
                    // before either counter changes and is reported to Crashlytics.
                    WarehouseService.sharedInstance.increaseNewsBadgeCount(context, Integer.parseInt(badgeCount));
                    LisaApplication.setBadgeCount(context,LisaApplication.getBadgeCount(context) + Integer.parseInt(badgeCount));
                    ShortcutBadger.applyCount(context, LisaApplication.getBadgeCount(context));
                }
                Log.d(TAG, bundle.toString());
            }
            catch(Exception e){

                FirebaseCrashlytics.getInstance().log("E/"+TAG+"Push Notification cannot be handled.");
                FirebaseCrashlytics.getInstance().recordException(e);

            }

        }
    }
}
