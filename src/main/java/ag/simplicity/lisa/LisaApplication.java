/*
 * Keeps static, process-wide state: a flag that activities set from onResume and onPause, and an
 * app badge count stored in the app's private shared-preferences file. Any context can be passed
 * in, since each call looks up the preferences file by name.
 */
package ag.simplicity.lisa;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.multidex.MultiDexApplication;

public class LisaApplication extends MultiDexApplication {

    /**
     * Holds whatever the last activityResumed or activityPaused call set; false before either is
     * called.
     */
    private static boolean activityVisible;
    private static String APP_BADGE_KEY = "App_badge";


    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    public static int getBadgeCount(Context context){
        return loadAppBadge(context);
    }

    public static void setBadgeCount(Context context, int count){
        saveAppBadge(context, count);
    }

    private static void saveAppBadge(Context context, int badgeCount) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(APP_BADGE_KEY, badgeCount);
        // commit writes synchronously, so a getBadgeCount call straight afterwards returns the new
        // value.
        editor.commit();
    }

    private static int loadAppBadge(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // Returns 0 when no badge count has ever been saved.
        return sharedPref.getInt(APP_BADGE_KEY, 0);
    }
}
