package ag.simplicity.lisa.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * View drawn over the camera preview with the graphics of the detected items. Graphics give their
 * positions in preview (camera) coordinates; setCameraInfo tells the overlay how to map them onto
 * the view. After every draw the after-draw listener is called.
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {
    private final Object mLock = new Object();
    private int mPreviewWidth;
    private float mWidthScaleFactor = 1.0f;
    private int mPreviewHeight;
    private float mHeightScaleFactor = 1.0f;
    private int mFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private final Set<T> mGraphics = new LinkedHashSet<>();
    private IGraphicOverlayAfterDrawListener mAfterOnDrawListener;

    /**
     * Called at the end of every onDraw.
     */
    public interface IGraphicOverlayAfterDrawListener {
        void afterOnDraw();
    }

    /**
     * An item drawn on the overlay. The helpers map preview coordinates to view coordinates.
     */
    public static abstract class Graphic {
        private final GraphicOverlay mOverlay;

        public Graphic(GraphicOverlay overlay) {
            mOverlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        public float scaleX(float horizontal) {
            return horizontal * mOverlay.mWidthScaleFactor;
        }

        public float scaleY(float vertical) {
            return vertical * mOverlay.mHeightScaleFactor;
        }

        /**
         * The front camera preview is mirrored.
         */
        public float translateX(float x) {
            if (mOverlay.mFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return mOverlay.getWidth() - scaleX(x);
            } else {
                return scaleX(x);
            }
        }

        public float translateY(float y) {
            return scaleY(y);
        }

        public Context getContext() {
            return mOverlay.getContext();
        }

        public void postInvalidate() {
            mOverlay.postInvalidate();
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clear() {
        synchronized (mLock) {
            mGraphics.clear();
        }
        postInvalidate();
    }

    /**
     * Adding a graphic that is already shown changes nothing.
     */
    public void add(T graphic) {
        synchronized (mLock) {
            mGraphics.add(graphic);
        }
        postInvalidate();
    }

    public void remove(T graphic) {
        synchronized (mLock) {
            mGraphics.remove(graphic);
        }
        postInvalidate();
    }

    /**
     * @return the graphic added first of those shown, or null if there is none
     */
    public T getFirstGraphic() {
        synchronized (mLock) {
            Iterator<T> iterator = mGraphics.iterator();
            return iterator.hasNext() ? iterator.next() : null;
        }
    }

    /**
     * Size of the camera preview in the view's orientation, and which camera delivers it.
     */
    public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
        synchronized (mLock) {
            mPreviewWidth = previewWidth;
            mPreviewHeight = previewHeight;
            mFacing = facing;
        }
        postInvalidate();
    }

    public void setAfterOnDrawListener(IGraphicOverlayAfterDrawListener listener) {
        mAfterOnDrawListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (mLock) {
            if (mPreviewWidth != 0 && mPreviewHeight != 0) {
                mWidthScaleFactor = (float) getWidth() / (float) mPreviewWidth;
                mHeightScaleFactor = (float) getHeight() / (float) mPreviewHeight;
            }
            for (T graphic : mGraphics) {
                graphic.draw(canvas);
            }
        }
        if (mAfterOnDrawListener != null) {
            mAfterOnDrawListener.afterOnDraw();
        }
    }
}
