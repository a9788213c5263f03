package ag.simplicity.lisa.util;

import android.content.Context;
import android.content.res.Configuration;

/**
 * isTablet counts only the extra-large size bucket as a tablet, so large screens return false.
 */
public class CommonUtil {

    /**
     * Use this method to tell if the device being use
     * is a tablet device or not.
     *
     * @param context {@link Context}
     * @return true when screen size is extra large.
     *      Otherwise returns, false.
     */
    public static boolean isTablet(final Context context) {

        // determines the size of the screen
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >=
                Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }


}
