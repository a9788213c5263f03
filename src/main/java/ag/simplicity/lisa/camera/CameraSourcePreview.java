/*
 * Shows a camera preview on a SurfaceView child, scaled to cover this view at the preview's aspect
 * ratio, centred and cropped. start only records a request. The camera is started in startIfReady
 * once the request flag and the surface flag are both set. That check runs from start,
 * surfaceCreated and onLayout, so whichever comes last does the start. After starting, the overlay
 * gets the preview size in screen orientation, and a new layout sizes the child to the real
 * preview.
 */
package ag.simplicity.lisa.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Shows the preview of a CameraSource on a SurfaceView that fills this view (cropped, not
 * stretched). The camera starts once both a start was requested and the surface exists.
 */
public class CameraSourcePreview extends ViewGroup {
    private static final String TAG = CameraSourcePreview.class.getName();

    private final SurfaceView mSurfaceView;
    /**
     * Set by start and cleared after a successful start, so later layouts or surface callbacks do
     * not start the camera again.
     */
    private boolean mStartRequested = false;
    /**
     * Tracks the surface callbacks; the camera can only be started on a surface that exists.
     */
    private boolean mSurfaceAvailable = false;
    private CameraSource mCameraSource;
    private GraphicOverlay mOverlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurfaceView = new SurfaceView(context);
        mSurfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(mSurfaceView);
    }

    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        // A null source stops the current one before the reference is cleared; a non-null one only
        // replaces the reference.
        if (cameraSource == null) {
            stop();
        }
        mCameraSource = cameraSource;
        mOverlay = overlay;
        if (mCameraSource != null) {
            mStartRequested = true;
            startIfReady();
        }
    }

    public void stop() {
        if (mCameraSource != null) {
            mCameraSource.stop();
        }
    }

    public void release() {
        if (mCameraSource != null) {
            mCameraSource.release();
            mCameraSource = null;
        }
    }

    private void startIfReady() throws IOException {
        if (mStartRequested && mSurfaceAvailable) {
            mCameraSource.start(mSurfaceView.getHolder());
            if (mOverlay != null) {
                // the overlay gets the preview size in the orientation it is shown in
                int width = mCameraSource.getPreviewWidth();
                int height = mCameraSource.getPreviewHeight();
                // Camera preview sizes are swapped to match the screen: a 1280x720 preview in
                // portrait gives the overlay 720 wide by 1280 high.
                if (isPortraitMode()) {
                    mOverlay.setCameraInfo(Math.min(width, height), Math.max(width, height), mCameraSource.getCameraFacing());
                } else {
                    mOverlay.setCameraInfo(Math.max(width, height), Math.min(width, height), mCameraSource.getCameraFacing());
                }
                mOverlay.clear();
            }
            mStartRequested = false;
            // The preview size is known only after start, so a new layout resizes the child from
            // it.
            requestLayout();
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder surface) {
            mSurfaceAvailable = true;
            try {
                startIfReady();
            } catch (IOException e) {
                Log.e(TAG, "Could not start camera source.", e);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface) {
            // Only the flag changes here; the camera is not stopped.
            mSurfaceAvailable = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    }

    /**
     * The SurfaceView covers this view with the preview's aspect ratio and is centred, so the
     * preview is cropped at two edges rather than distorted.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int layoutWidth = right - left;
        int layoutHeight = bottom - top;
        int previewWidth = layoutWidth;
        int previewHeight = layoutHeight;
        // Until the preview size is known (0), the child takes exactly this view's size, with
        // scale 1.
        if (mCameraSource != null && mCameraSource.getPreviewWidth() != 0) {
            int width = mCameraSource.getPreviewWidth();
            int height = mCameraSource.getPreviewHeight();
            previewWidth = isPortraitMode() ? Math.min(width, height) : Math.max(width, height);
            previewHeight = isPortraitMode() ? Math.max(width, height) : Math.min(width, height);
        }
        // The larger ratio makes the child cover both dimensions. For a 1080x2000 portrait view
        // and a 1280x720 preview: 720x1280, scales 1.5 and 1.5625, child 1125x2000, childLeft
        // (1080-1125)/2 = -22, so about 22 px is cropped on each side.
        float scale = Math.max((float) layoutWidth / previewWidth, (float) layoutHeight / previewHeight);
        int childWidth = Math.round(previewWidth * scale);
        int childHeight = Math.round(previewHeight * scale);
        int childLeft = (layoutWidth - childWidth) / 2;
        int childTop = (layoutHeight - childHeight) / 2;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
        }
        try {
            // Layout is one of the three places where the start can become possible.
            startIfReady();
        } catch (IOException e) {
            Log.e(TAG, "Could not start camera source.", e);
        }
    }

    private boolean isPortraitMode() {
        return getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }
}
