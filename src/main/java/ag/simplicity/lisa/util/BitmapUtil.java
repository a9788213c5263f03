package ag.simplicity.lisa.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.InputStream;

/**
 * Simple Bitmap Utility class to reduce bitmap size before loading to
 * memory.
 */
public class BitmapUtil {

    private static final String TAG = BitmapUtil.class.getName();
    
    /**
	 * Reduce image input stream
	 */
	public static Bitmap loadBitmap(DisplayMetrics displayMetrics, InputStream is) {
		// Returns null when decoding fails or throws. Closes the stream once it is decoded, so the
		// caller must not reuse it.
		Bitmap bitmap = null;
		try {	
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Starts with no reduction. Screens at most 725 pixels wide are reduced further: 720
			// wide gives 2, and 300 wide gives 4.
			options.inSampleSize = calculateInSampleSize(1, displayMetrics.widthPixels);
			options.inJustDecodeBounds = false;
			Bitmap decoded = BitmapFactory.decodeStream(is, null , options);
			is.close();
			bitmap = decoded;
		} catch (Exception ex) {
			FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
			firebaseCrashlytics.log("E/" + TAG + "Failed loading bitmap");
			firebaseCrashlytics.recordException(ex);
		} 
		return bitmap;
	}
	    
	/**
	 * Decode and sample down a bitmap from resources according to the
	 * screen width.
	 * 
	 * @param displayMetrics the screen resolution
	 * @param res The resources object containing the image data
	 * @param resId The resource id of the image data
	 * 
	 * @return A bitmap sampled down from the original with the same aspect
	 * ratio, or null when decoding fails.
	 */
	public static Bitmap decodeSampledBitmapFromResource(DisplayMetrics displayMetrics,
			Resources res, int resId)  {
		
		Bitmap bitmap = null;
		try {	            
			// set options
			BitmapFactory.Options options = new BitmapFactory.Options();
			
			// start with half size on screens narrower than 1200 pixels
			if ( displayMetrics.widthPixels < 1200) {
				// With start 2, the value stays 2 unless the screen is 362 pixels wide or
				// narrower.
				options.inSampleSize = calculateInSampleSize(2, displayMetrics.widthPixels);	
			} else {
				options.inSampleSize = calculateInSampleSize(1, displayMetrics.widthPixels);	
			}
			
			options.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeResource(res, resId, options);
		} catch (Exception ex) {
			FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
			firebaseCrashlytics.log("E/" + TAG + "Failed loading bitmap from resource.");
			firebaseCrashlytics.recordException(ex);
		}
		
		return bitmap;
	}
		
	
	/**
	 * Calculate the number of samples down to get a bitmap that meets the
	 * target width of the device
	 * 
	 * @param inSampleSize the starting sample size
	 * @param widthPixels the screen width in pixels
	 * 
	 * @return An inSampleSize value and this will be a power of 2.
	 */
	private static int calculateInSampleSize(int inSampleSize, int widthPixels) {
	    // reference width
	    int referenceWidth = 1450;

	    // reduce more
	    if ( referenceWidth > widthPixels) {
	    	// Keeps halving while half the 1450 reference width, divided by the sample size, still
	    	// reaches the screen width. With start 1 and width 300: 725 >= 300 gives 2, 362 >= 300
	    	// gives 4, then 181 stops. Doubling keeps a power-of-2 start a power of 2.
	    	while ((referenceWidth / 2) / inSampleSize >= widthPixels) {
	    		inSampleSize = inSampleSize * 2;
	    	}
	    } else if ( widthPixels > referenceWidth) {
	    	// Screens wider than the reference always decode at full size, ignoring the start
	    	// value. Exactly 1450 keeps the start value.
	    	inSampleSize = 1;
	    } 
	    return inSampleSize;
	}
	
	/**
	 * Convert dp to pixels
	 */
	public static float convertDpToPixel(float convertValue, Context context){
		// The float cast keeps fractional densities. At 240 dpi the factor is 240/160 = 1.5, so 10
		// dp gives 15 px; integer division would give a factor of 1.
		return (convertValue * ((float)context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT));
	}

	/**
	 * Convert pixels to dp
	 */
	public static float convertPixelsToDp(float convertValue, Context context){
		// Inverse of convertDpToPixel: 15 px at 240 dpi gives 10 dp.
		return (convertValue / ((float)context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT));
	}

}
