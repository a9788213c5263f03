package ag.simplicity.lisa.barcodereader;

import ag.simplicity.lisa.camera.GraphicOverlay;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Makes a tracker for each barcode the detector finds. The tracker shows the barcode as a
 * BarcodeGraphic on the overlay while it is detected.
 */
public class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {
    private final GraphicOverlay<BarcodeGraphic> mGraphicOverlay;

    public BarcodeTrackerFactory(GraphicOverlay<BarcodeGraphic> barcodeGraphicOverlay) {
        mGraphicOverlay = barcodeGraphicOverlay;
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        return new BarcodeGraphicTracker(mGraphicOverlay, new BarcodeGraphic(mGraphicOverlay));
    }

    /**
     * Adds the graphic on every detection (again after the overlay was cleared) with the latest
     * value, and removes it when the barcode is no longer seen.
     */
    private static class BarcodeGraphicTracker extends Tracker<Barcode> {
        private final GraphicOverlay<BarcodeGraphic> mOverlay;
        private final BarcodeGraphic mGraphic;

        BarcodeGraphicTracker(GraphicOverlay<BarcodeGraphic> overlay, BarcodeGraphic graphic) {
            mOverlay = overlay;
            mGraphic = graphic;
        }

        @Override
        public void onUpdate(Detector.Detections<Barcode> detectionResults, Barcode item) {
            mGraphic.updateItem(item);
            mOverlay.add(mGraphic);
        }

        @Override
        public void onMissing(Detector.Detections<Barcode> detectionResults) {
            mOverlay.remove(mGraphic);
        }

        @Override
        public void onDone() {
            mOverlay.remove(mGraphic);
        }
    }
}
