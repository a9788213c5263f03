/*
 * Downloads one image off the UI thread and shows it in an ImageView. doInBackground opens the
 * first URL given to execute and hands the stream to BitmapUtil.loadBitmap, which samples it down
 * by the screen width read in the constructor. onPostExecute runs on the UI thread and sets the
 * bitmap on the view and on the product, unless the task was cancelled or the view is gone.
 */
package ag.simplicity.lisa.util;

import ag.simplicity.lisa.model.Product;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

/**
 * Spawn a new thread to download image from an endpoint
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	
	private final static String TAG = DownloadImageTask.class.getName();
	
	/**
	 * Held weakly so that a pending download does not keep the view alive.
	 */
	private final WeakReference<ImageView> imageViewReference;
	private Activity activity;
	private final DisplayMetrics displayMetrics;
	private final Product product;
	
	public DownloadImageTask(Activity activity, ImageView imageView, Product product) {
		
		// set parameters
		this.product = product;
		this.imageViewReference = new WeakReference<ImageView>(imageView);
		this.activity = activity;
		
		// retrieve dimension
		this.displayMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		
	    // Only the first URL is read; any others are ignored.
	    String urlDisplay = urls[0];
	    Bitmap imageBitmap = null;
	    try {
	        InputStream inputStream = new URL(urlDisplay).openStream();
	        if (activity != null) {
	        	imageBitmap = BitmapUtil.loadBitmap(displayMetrics, inputStream);
	        }
	    } catch (Exception ex) {
	    	Log.w(TAG, "Failed to download image from '" + 
	        		urlDisplay + "'.", ex);
	    }
	    return imageBitmap;
	}

	@Override
	protected void onPostExecute(Bitmap result) {	
	
		if (isCancelled()) {
            result = null;
        }
 
        if (imageViewReference != null) {
            ImageView imageView = imageViewReference.get();
            // The product gets the bitmap only when the view took it too.
            if (imageView != null && result != null) {
            	imageView.setImageBitmap(result);
                if (product != null) {
                	product.setImageBitmap(result);
                }
            }
        }
	}
}
