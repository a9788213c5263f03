package ag.simplicity.lisa.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Runs the camera (android.hardware.Camera) with a preview and hands every preview frame to a
 * detector, one at a time on its own thread. Frames arriving while the detector is busy are
 * dropped, except the latest one.
 */
@SuppressWarnings("deprecation")
public class CameraSource {
    private static final String TAG = CameraSource.class.getName();

    private final Object mCameraLock = new Object();
    private final Context mContext;
    private Camera mCamera;

    private int mFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private int mRequestedPreviewWidth = 1280;
    private int mRequestedPreviewHeight = 720;
    private float mRequestedFps = 30.0f;
    private String mFocusMode;
    private String mFlashMode;

    // chosen when the camera is opened
    private int mPreviewWidth;
    private int mPreviewHeight;
    /** One of the Frame.ROTATION_* values */
    private int mRotation;

    private Thread mProcessingThread;
    private FrameProcessingRunnable mFrameProcessor;

    public static class Builder {
        private final CameraSource mCameraSource;

        public Builder(Context context, Detector<?> detector) {
            mCameraSource = new CameraSource(context);
            mCameraSource.mFrameProcessor = mCameraSource.new FrameProcessingRunnable(detector);
        }

        /** Camera.CameraInfo.CAMERA_FACING_BACK or CAMERA_FACING_FRONT */
        public Builder setFacing(int facing) {
            mCameraSource.mFacing = facing;
            return this;
        }

        /** The supported preview size closest to this one is used. */
        public Builder setRequestedPreviewSize(int width, int height) {
            mCameraSource.mRequestedPreviewWidth = width;
            mCameraSource.mRequestedPreviewHeight = height;
            return this;
        }

        /** The supported frame rate range closest to this rate is used. */
        public Builder setRequestedFps(float fps) {
            mCameraSource.mRequestedFps = fps;
            return this;
        }

        /** A Camera.Parameters.FOCUS_MODE_* value, applied if the camera supports it. */
        public Builder setFocusMode(String mode) {
            mCameraSource.mFocusMode = mode;
            return this;
        }

        public CameraSource build() {
            return mCameraSource;
        }
    }

    private CameraSource(Context context) {
        mContext = context;
    }

    /**
     * Opens the camera and starts the preview on the surface and the frame processing. Does
     * nothing if it is already running.
     */
    @SuppressLint("MissingPermission")
    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        synchronized (mCameraLock) {
            if (mCamera != null) {
                return this;
            }
            mCamera = createCamera();
            mCamera.setPreviewDisplay(surfaceHolder);
            mCamera.startPreview();

            mFrameProcessor.setActive(true);
            mProcessingThread = new Thread(mFrameProcessor);
            mProcessingThread.start();
        }
        return this;
    }

    /**
     * Stops the frame processing and the preview and closes the camera. start can open it again.
     */
    public void stop() {
        synchronized (mCameraLock) {
            mFrameProcessor.setActive(false);
            if (mProcessingThread != null) {
                try {
                    mProcessingThread.join();
                } catch (InterruptedException e) {
                    Log.d(TAG, "Frame processing thread interrupted on stop.");
                }
                mProcessingThread = null;
            }
            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.setPreviewCallbackWithBuffer(null);
                try {
                    mCamera.setPreviewDisplay(null);
                } catch (IOException e) {
                    Log.e(TAG, "Failed to clear camera preview: " + e);
                }
                mCamera.release();
                mCamera = null;
            }
        }
    }

    /**
     * Stops the camera and releases the detector. The source cannot be started again.
     */
    public void release() {
        synchronized (mCameraLock) {
            stop();
            mFrameProcessor.release();
        }
    }

    public int getPreviewWidth() {
        return mPreviewWidth;
    }

    public int getPreviewHeight() {
        return mPreviewHeight;
    }

    public int getCameraFacing() {
        return mFacing;
    }

    /**
     * @return the flash mode in use (a Camera.Parameters.FLASH_MODE_* value), null before the
     * camera was opened or if it has no flash
     */
    public String getFlashMode() {
        return mFlashMode;
    }

    /**
     * Switches the flash (e.g. FLASH_MODE_TORCH, FLASH_MODE_OFF) if the running camera supports
     * the mode. The mode is kept for a restart.
     *
     * @return true if the mode was applied
     */
    public boolean setFlashMode(String mode) {
        synchronized (mCameraLock) {
            if (mCamera != null && mode != null) {
                Camera.Parameters parameters = mCamera.getParameters();
                List<String> supported = parameters.getSupportedFlashModes();
                if (supported != null && supported.contains(mode)) {
                    parameters.setFlashMode(mode);
                    mCamera.setParameters(parameters);
                    mFlashMode = mode;
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Zooms by the factor of a pinch gesture: above 1 zooms in, below 1 zooms out, within the
     * camera's zoom range.
     *
     * @return the zoom step now in use
     */
    public int doZoom(float scale) {
        synchronized (mCameraLock) {
            if (mCamera == null) {
                return 0;
            }
            Camera.Parameters parameters = mCamera.getParameters();
            if (!parameters.isZoomSupported()) {
                return 0;
            }
            // Steps count from 0; one is added so that scaling also moves away from step 0.
            int zoom = Math.round((parameters.getZoom() + 1) * scale) - 1;
            zoom = Math.max(0, Math.min(zoom, parameters.getMaxZoom()));
            parameters.setZoom(zoom);
            mCamera.setParameters(parameters);
            return zoom;
        }
    }

    private Camera createCamera() throws IOException {
        int cameraId = -1;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == mFacing) {
                cameraId = i;
                break;
            }
        }
        if (cameraId == -1) {
            throw new IOException("Could not find requested camera.");
        }
        Camera camera = Camera.open(cameraId);
        Camera.Parameters parameters = camera.getParameters();

        Camera.Size previewSize = null;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (previewSize == null || distance(size.width, size.height) < distance(previewSize.width, previewSize.height)) {
                previewSize = size;
            }
        }
        mPreviewWidth = previewSize.width;
        mPreviewHeight = previewSize.height;
        parameters.setPreviewSize(mPreviewWidth, mPreviewHeight);

        int requestedFps = (int) (mRequestedFps * 1000.0f);
        int[] fpsRange = null;
        for (int[] range : parameters.getSupportedPreviewFpsRange()) {
            int diff = Math.abs(requestedFps - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
                    + Math.abs(requestedFps - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            if (fpsRange == null || diff < Math.abs(requestedFps - fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
                    + Math.abs(requestedFps - fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX])) {
                fpsRange = range;
            }
        }
        if (fpsRange != null) {
            parameters.setPreviewFpsRange(fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                    fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        }
        parameters.setPreviewFormat(ImageFormat.NV21);

        setRotation(camera, parameters, cameraInfo);

        if (mFocusMode != null && parameters.getSupportedFocusModes() != null
                && parameters.getSupportedFocusModes().contains(mFocusMode)) {
            parameters.setFocusMode(mFocusMode);
        } else if (mFocusMode != null) {
            Log.i(TAG, "Camera focus mode " + mFocusMode + " is not supported on this device.");
        }

        List<String> flashModes = parameters.getSupportedFlashModes();
        if (mFlashMode != null && flashModes != null && flashModes.contains(mFlashMode)) {
            parameters.setFlashMode(mFlashMode);
        } else {
            mFlashMode = parameters.getFlashMode();
        }

        camera.setParameters(parameters);

        // two buffers: one with the camera while the detector works on the other
        int bufferSize = mPreviewWidth * mPreviewHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8 + 1;
        camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                mFrameProcessor.setNextFrame(data, camera);
            }
        });
        camera.addCallbackBuffer(new byte[bufferSize]);
        camera.addCallbackBuffer(new byte[bufferSize]);
        return camera;
    }

    private int distance(int width, int height) {
        return Math.abs(width - mRequestedPreviewWidth) + Math.abs(height - mRequestedPreviewHeight);
    }

    /**
     * Turns the preview to the display orientation and keeps the rotation the frames need.
     */
    private void setRotation(Camera camera, Camera.Parameters parameters, Camera.CameraInfo cameraInfo) {
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        int degrees = 0;
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        int angle;
        int displayAngle;
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            angle = (cameraInfo.orientation + degrees) % 360;
            displayAngle = (360 - angle) % 360; // mirrored
        } else {
            angle = (cameraInfo.orientation - degrees + 360) % 360;
            displayAngle = angle;
        }
        mRotation = angle / 90;
        camera.setDisplayOrientation(displayAngle);
        parameters.setRotation(angle);
    }

    /**
     * Hands the latest preview frame to the detector on the processing thread.
     */
    private class FrameProcessingRunnable implements Runnable {
        private final Object mLock = new Object();
        private final long mStartTimeMillis = SystemClock.elapsedRealtime();
        private Detector<?> mDetector;
        private boolean mActive = true;
        private byte[] mPendingFrameData;
        private long mPendingTimeMillis;
        private int mPendingFrameId = 0;

        FrameProcessingRunnable(Detector<?> detector) {
            mDetector = detector;
        }

        void release() {
            mDetector.release();
        }

        void setActive(boolean active) {
            synchronized (mLock) {
                mActive = active;
                mLock.notifyAll();
            }
        }

        /**
         * A frame not yet taken by the detector is given back to the camera and replaced.
         */
        void setNextFrame(byte[] data, Camera camera) {
            synchronized (mLock) {
                if (mPendingFrameData != null) {
                    camera.addCallbackBuffer(mPendingFrameData);
                }
                mPendingTimeMillis = SystemClock.elapsedRealtime() - mStartTimeMillis;
                mPendingFrameId++;
                mPendingFrameData = data;
                mLock.notifyAll();
            }
        }

        @Override
        public void run() {
            while (true) {
                Frame frame;
                byte[] data;
                synchronized (mLock) {
                    while (mActive && mPendingFrameData == null) {
                        try {
                            mLock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    if (!mActive) {
                        return;
                    }
                    data = mPendingFrameData;
                    mPendingFrameData = null;
                    frame = new Frame.Builder()
                            .setImageData(ByteBuffer.wrap(data), mPreviewWidth, mPreviewHeight, ImageFormat.NV21)
                            .setId(mPendingFrameId)
                            .setTimestampMillis(mPendingTimeMillis)
                            .setRotation(mRotation)
                            .build();
                }
                try {
                    mDetector.receiveFrame(frame);
                } catch (Exception e) {
                    Log.e(TAG, "Exception thrown from receiver.", e);
                } finally {
                    // stop() waits for this thread before it closes the camera, so no lock here
                    Camera camera = mCamera;
                    if (camera != null) {
                        camera.addCallbackBuffer(data);
                    }
                }
            }
        }
    }
}
