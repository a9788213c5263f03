/*
 * The tracker writes the barcode through updateItem while the overlay's drawing reads it through
 * draw, so the field is volatile. The bounding box is mapped from camera frame coordinates to view
 * coordinates with the overlay's translateX and translateY.
 */
package ag.simplicity.lisa.barcodereader;

import ag.simplicity.lisa.R;
import ag.simplicity.lisa.camera.GraphicOverlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import androidx.core.content.ContextCompat;

import com.google.android.gms.vision.barcode.Barcode;

/**
 * Overlay graphic of one tracked barcode: holds its latest value and draws a frame around it.
 */
public class BarcodeGraphic extends GraphicOverlay.Graphic {

    private final Paint mRectPaint;
    private volatile Barcode mBarcode;

    public BarcodeGraphic(GraphicOverlay overlay) {
        super(overlay);
        mRectPaint = new Paint();
        mRectPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
        mRectPaint.setStyle(Paint.Style.STROKE);
        mRectPaint.setStrokeWidth(4.0f);
    }

    public Barcode getBarcode() {
        return mBarcode;
    }

    /**
     * Takes the latest detection of the barcode and redraws the overlay.
     */
    void updateItem(Barcode barcode) {
        mBarcode = barcode;
        postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        // The field is read once, so the null check and the box both come from the same update.
        Barcode barcode = mBarcode;
        if (barcode == null) {
            return;
        }
        // The box is copied into a new RectF and changed in place, so the barcode's own box stays
        // in frame coordinates.
        RectF rect = new RectF(barcode.getBoundingBox());
        rect.left = translateX(rect.left);
        rect.top = translateY(rect.top);
        rect.right = translateX(rect.right);
        rect.bottom = translateY(rect.bottom);
        canvas.drawRect(rect, mRectPaint);
    }
}
