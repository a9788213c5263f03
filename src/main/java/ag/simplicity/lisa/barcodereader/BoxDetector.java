/*
 * Crops every camera frame to a fixed box around the centre and passes only that region to the
 * wrapped detector. The frame bytes are read as NV21, the box alone is JPEG-encoded, decoded back
 * into a Bitmap and rebuilt as a new Frame with the original rotation. Operational state, focus
 * and release go straight to the wrapped detector.
 */
package ag.simplicity.lisa.barcodereader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.ByteArrayOutputStream;

/**
 * Detector that hands the wrapped detector only a cropped region of each frame. Operational state,
 * focus and release are forwarded unchanged.
 */
public class BoxDetector extends Detector {

    private Detector mDelegate;

    public BoxDetector(Detector delegate) {
        this.mDelegate = delegate;
    }

    public SparseArray detect(Frame frame) {

        int width = frame.getMetadata().getWidth();
        int height = frame.getMetadata().getHeight();
        // Box bounds use integer division. For a 1280x720 frame: right = 640 + 320 = 960, left =
        // 640 - 213 - 160 = 267, top = 360 - 90 * 3 = 90, bottom = 360 + 270 = 630.
        int right = (width / 2) + (width / 4);
        int left = (width / 2) - (width / 6) - (width / 8);
        int top = (height / 2) - ((height / 8) * 3);
        int bottom = (height / 2) + ((height / 8) * 3);

        YuvImage yuvImage = new YuvImage(frame.getGrayscaleImageData().array(), ImageFormat.NV21, width, height, null);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        yuvImage.compressToJpeg(new Rect(left, top, right, bottom), 100, byteArrayOutputStream);
        byte[] jpegArray = byteArrayOutputStream.toByteArray();
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpegArray, 0, jpegArray.length);
        Frame croppedFrame = new Frame.Builder().setBitmap(bitmap).setRotation(frame.getMetadata().getRotation()).build();
        return mDelegate.detect(croppedFrame);
    }

    public boolean isOperational() {
        return mDelegate.isOperational();
    }

    public boolean setFocus(int id) {
        return mDelegate.setFocus(id);
    }

    public void release() {
        // Releases this detector and then the wrapped one.
        super.release();
        mDelegate.release();
    }
}
