/*
 * Shows a full-screen back-camera preview that looks for barcodes, and turns the first accepted
 * code into a product lookup on the warehouse server. Each time the graphic overlay finishes
 * drawing, it calls back into the fragment. The fragment reads the first tracked barcode, checks
 * it as an in-store price-label code, and starts one of two background POST requests, chosen by
 * whether the parent fragment is tagged as the buyer search screen. A found product opens a bottom
 * sheet. Failures are mapped from the HTTP status, or from the marker 10 for no connection, to
 * dialogs whose OK button usually restarts the camera.
 */
package ag.simplicity.lisa.fragments;

import ag.simplicity.lisa.LoginActivity;
import ag.simplicity.lisa.R;
import ag.simplicity.lisa.barcodereader.BarcodeGraphic;
import ag.simplicity.lisa.barcodereader.BarcodeTrackerFactory;
import ag.simplicity.lisa.barcodereader.BoxDetector;
import ag.simplicity.lisa.bottomsheets.BuyerDetailBottomSheet;
import ag.simplicity.lisa.bottomsheets.DetailBottomSheet;
import ag.simplicity.lisa.camera.CameraSource;
import ag.simplicity.lisa.camera.CameraSourcePreview;
import ag.simplicity.lisa.camera.GraphicOverlay;
import ag.simplicity.lisa.model.BuyerProduct;
import ag.simplicity.lisa.model.Product;
import ag.simplicity.lisa.service.WarehouseService;
import ag.simplicity.lisa.util.BuyerRequestType;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;

/**
 * The hosting activity must implement OnFragmentInteractionListener, or onAttach throws. The
 * fragment registers itself as the overlay's after-draw listener, so detection results are polled
 * once per overlay redraw.
 */
public class BarcodeReaderFragment extends BaseChildFragment implements GraphicOverlay.IGraphicOverlayAfterDrawListener {

    public static final String TAG = BarcodeReaderFragment.class.getName();

    /**
     * Request code sent with the camera permission request, either through the parent fragment or
     * through the activity.
     */
    protected static final int RC_HANDLE_CAMERA_PERM = 2;

    /**
     * Requested preview size in pixels. Both are 0 until createCameraSource loads them from
     * preferences. If both are still 0 there, no size was stored yet, and cameraPreviewResolution
     * computes one.
     */
    private int cameraHeight = 0;
    private int cameraWidth= 0;

    // Interface
    private OnFragmentInteractionListener mListener;

    // Kamera und Preview
    private CameraSource mCameraSource;
    private CameraSourcePreview mPreview;
    /**
     * Holds the barcode graphics drawn by the trackers. Its first graphic is the only one
     * searchBarcodeIfDetected acts on.
     */
    private GraphicOverlay<BarcodeGraphic> mGraphicOverlay;
    /**
     * Receives every touch on the root view. Only the end of a pinch changes the zoom.
     */
    private ScaleGestureDetector scaleGestureDetector;
    private Button btnLight;

    // Produkt
    private Product scannedProduct;
    /**
     * Both sheets are created lazily and reused. Their isAdded checks keep the same sheet from
     * being shown twice while it is open.
     */
    private DetailBottomSheet detailBottomSheet;
    private BuyerDetailBottomSheet buyerDetailBottomSheet;
    /**
     * Each field is non-null while its request is running. The send methods return early while it
     * is set, and onPostExecute or onCancelled reset it, so at most one request of each kind runs
     * at a time.
     */
    private SendQueryTask sendQueryTask;
    private SendBuyerQueryTask sendBuyerQueryTask;
    /**
     * True while the bad-request dialog is open, so invalid codes seen on successive redraws do
     * not stack dialogs. Only that dialog's OK button clears it.
     */
    private boolean showsDialog = false;

    public static BarcodeReaderFragment newInstance() {
        return new BarcodeReaderFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Camera setup runs here, so mPreview and, with permission, mCameraSource exist before
        // onResume starts the preview.
        View fragmentView = inflater.inflate(R.layout.fragment_barcode_reader, container, false);
        onCreateScanView(fragmentView);
        // Hides the status bar while scanning. onDetach shows it again.
        showStatusBar(false);
        return fragmentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to any other context fails at once, because the cancel button and the result
        // sheets depend on mListener.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + "Context must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // mPreview is only set once the view has been created. The status bar is restored after
        // the preview is released, undoing the full-screen flag set in onCreateView.
        if (mPreview != null) {
            mPreview.release();
        }
        showStatusBar(true);
    }

    /**
     * show = true clears FLAG_FULLSCREEN so the status bar reappears. false sets the flag. This
     * needs a non-null activity.
     */
    private void showStatusBar(boolean show) {
        if (show) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The preview is stopped while the fragment is paused, and onResume starts it again.
        if (mPreview != null) {
            mPreview.stop();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // cancel(false) does not interrupt the thread. The task's isCancelled checks end it
        // between network steps, and onCancelled then clears the field so a later scan can start a
        // new request.
        if (sendQueryTask != null) {
            sendQueryTask.cancel(false);
        }
        if (sendBuyerQueryTask != null) {
            sendBuyerQueryTask.cancel(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // startCameraSource does nothing without a camera source, for example when permission was
        // not yet granted when the view was created.
        if (mPreview != null) {
            startCameraSource();
        }
    }

    private void onCreateScanView(View view) {
        mPreview = view.findViewById(R.id.preview);
        mGraphicOverlay = view.findViewById(R.id.graphicOverlay);

        Button btnCancel = view.findViewById(R.id.btn_cancel);
        // Hands the parent fragment to the listener. The same call is made just before a result
        // bottom sheet is shown.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onFragmentInteraction(getParentFragment());
            }
        });
        btnLight = view.findViewById(R.id.btn_light);
        btnLight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggle logic: flash mode off switches on the torch and the "on" icon. Any other
                // mode switches the flash off and shows the "off" icon.
                if (mCameraSource != null) {
                    if (Camera.Parameters.FLASH_MODE_OFF.equals(mCameraSource.getFlashMode())) {
                        btnLight.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ic_light_on));
                        mCameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    } else {
                        btnLight.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ic_light_off));
                        mCameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    }
                }
            }
        });

        // Without permission, no camera source is built here. mCameraSource stays null, so resume,
        // the light button and zoom do nothing.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            createCameraSource();
        } else {
            requestCameraPermission();
        }
        scaleGestureDetector = new ScaleGestureDetector(getActivity(), new ScaleListener());
        // Pinch gestures on the whole fragment view go to the scale detector. Its return value
        // decides whether the touch counts as consumed.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return scaleGestureDetector.onTouchEvent(event);
            }
        });
    }

    /**
     * True only when the device reports a camera flash and a camera source has been built.
     * createCameraSource calls this after building the source, to hide the light button otherwise.
     */
    public boolean hasFlash() {
        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            return false;
        }
        return (mCameraSource != null);
    }

    /**
     * @return true, wenn Barcode erkannt wurde
     */
    private boolean searchBarcodeIfDetected() {
        // Runs on every overlay redraw and looks only at the first graphic. Example:
        // "4212345678901" goes to sendBuyerQuery when the parent's tag is BuyerSearchFragment's
        // class name, and to sendQuery otherwise. "4012345678901" opens the bad-request dialog. It
        // returns true whenever a barcode was read, even if it was rejected.
        Barcode barcode = null;
        BarcodeGraphic graphic = mGraphicOverlay.getFirstGraphic();
        if (graphic != null) {
            barcode = graphic.getBarcode();
            if (barcode != null) {
                if(isValidGTIN(barcode.displayValue)) {
                    // A null parent or null tag falls through to the normal product scan.
                    if (getParentFragment() != null && getParentFragment().getTag() != null && BuyerSearchFragment.class.getName().equals(getParentFragment().getTag())) {
                        sendBuyerQuery(barcode.displayValue);
                    } else {
                        sendQuery(barcode.displayValue);
                    }
                } else {
                    // The showsDialog guard keeps this from opening a new dialog on each frame
                    // while the code stays in view.
                    showMessageBadRequest("BAD REQUEST");
                }
            } else {
                Log.d(TAG, "barcode data is null");
            }
        } else {
            Log.d(TAG, "no barcode detected");
        }
        return (barcode != null);
    }

    private void requestCameraPermission() {
        Log.w(TAG, "Camera permission is not granted. Requesting permission");
        final String[] permissions = new String[]{Manifest.permission.CAMERA};
        // Permissions requested through the parent fragment report their result to that parent
        // rather than to this fragment.
        if (getParentFragment() != null) {
            getParentFragment().requestPermissions(permissions, RC_HANDLE_CAMERA_PERM);
        } else {
            ActivityCompat.requestPermissions(getActivity(), permissions, RC_HANDLE_CAMERA_PERM);
        }
    }

    @SuppressLint("InlinedApi")
    private void createCameraSource() {
        // The detector and camera source get the application context, so they hold no reference to
        // the activity.
        Context context = getActivity().getApplicationContext();
        BarcodeDetector.Builder builder = new BarcodeDetector.Builder(context);
        BarcodeDetector barcodeDetector = builder.build();
        // Detection pipeline: a BarcodeDetector wrapped in a BoxDetector, with results fed to a
        // MultiProcessor. The MultiProcessor creates one tracker per detected barcode from
        // BarcodeTrackerFactory, and those trackers draw into the overlay.
        BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(mGraphicOverlay);
        BoxDetector boxDetector = new BoxDetector(barcodeDetector);
        boxDetector.setProcessor(
                new MultiProcessor.Builder<>(barcodeFactory).build());
        // From here on, the overlay calls afterOnDraw after each draw, which is what drives the
        // scan.
        mGraphicOverlay.setAfterOnDrawListener(this);

        if (!barcodeDetector.isOperational()) {
            // Check for low storage.  If there is low storage, the native library will not be
            // downloaded, so detection will not become operational.
            Log.w(TAG, "Detector dependencies are not yet available.");

            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // registerReceiver with a null receiver only returns the current sticky broadcast. A
            // non-null result means the storage-low broadcast is in effect.
            boolean hasLowStorage = getActivity().registerReceiver(null, lowstorageFilter) != null;

            if (hasLowStorage) {
                Toast.makeText(getActivity(), getString(R.string.lowStorageHint), Toast.LENGTH_LONG).show();
                Log.w(TAG, "Wenig Speicher Fehler!");
            }
        }

        //Kamera Größe

        cameraWidth = loadScanCameraWidth(getContext());
        cameraHeight = loadScanCameraHeight(getContext());

        // Both values are 0 only before a size was ever stored. After the first computation, the
        // stored size is reused and the camera is not opened twice.
        if (cameraWidth == 0 && cameraHeight == 0) {
            cameraPreviewResolution();
        }

        // Back camera at 15 fps with continuous focus, requesting the stored or computed preview
        // size.
        mCameraSource = new CameraSource.Builder(getActivity().getApplicationContext(), boxDetector)
                .setFacing(Camera.CameraInfo.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(cameraWidth, cameraHeight)
                .setRequestedFps(15.0f)
                .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
                .build();

        // btnLight is assigned in onCreateScanView before this method runs, so it is never null
        // here.
        if(!hasFlash()){
            btnLight.setVisibility(View.GONE);
        }
    }

    /**
     * Startet die Camera
     *
     * @throws SecurityException
     */
    @SuppressLint("MissingPermission")
    private void startCameraSource() throws SecurityException {
        // On an IOException the source is released and set to null. After that, resumes and the
        // dialogs' OK buttons do nothing until the view is created again.
        if (mCameraSource != null) {
            try {
                mPreview.start(mCameraSource, mGraphicOverlay);
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source.", e);
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }

    @Override
    public void afterOnDraw() {
        // Every redraw triggers a check. The send methods stop the camera and keep repeated
        // detections from starting parallel requests.
        searchBarcodeIfDetected();
    }

    private void sendBuyerQuery(String gtin) {
        // The camera is stopped before the in-flight check, so detection pauses even when a
        // request is already running.
        if (mCameraSource != null) {
            mCameraSource.stop();
        }
        if (sendBuyerQueryTask != null) {
            return;
        }
        sendBuyerQueryTask = new SendBuyerQueryTask(gtin);
        // Passes a single null parameter. doInBackground does not read its params.
        sendBuyerQueryTask.execute((Void) null);
    }

    private void sendQuery(String gtin) {
        if (mCameraSource != null) {
            mCameraSource.stop();
        }
        if (sendQueryTask != null) {
            return;
        }
        sendQueryTask = new SendQueryTask(gtin);
        sendQueryTask.execute((Void) null);
    }

    /**
     * Only codes starting with "42" and exactly 13 characters long pass. Examples: "4212345678901"
     * gives true, "421234" gives false, "4012345678901" gives false, and "9781234567897" hits the
     * else branch and gives false.
     */
    private boolean isValidGTIN(String gtin){
        if(gtin.startsWith("40")){
            // Verteilungsinhaber als Sondercode nicht erlaubt
            return false;
        } else if(gtin.startsWith("42")){
            // erlaubt: EAN-13 bei interner Vergabe von Preisschilder-Etiketten => "42"
            return gtin.length() == 13; // Code muss nun lt. Norm 13-stellig sein. Scanner liest aber auch alles andere
        } else {
            return false;
        }
    }

    /**
     * Posts to the product scan endpoint. On HTTP 200 it decodes the response into scannedProduct
     * on the background thread, and onPostExecute reads it on the main thread. statusCode becomes
     * the HTTP code, 401 for a missing authentication challenge, or 10 for other failures.
     */
    private class SendQueryTask extends AsyncTask<Void, Void, Boolean> {

        private String query;
        /**
         * Stays 0 only if the task returns before a response is read. In a cancelled task,
         * onCancelled runs instead of onPostExecute.
         */
        private int statusCode = 0;
        private String errorMessage;

        public SendQueryTask(String query) {
            this.query = query;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // These cancel checks before each network step let onStop end the request between
            // steps.
            if (isCancelled()) {
                return false;
            }

            // The body is the statistic data followed by the code, e.g. "a=1" becomes
            // "a=1&gtin=4212345678901".
            String statisticData = WarehouseService.sharedInstance.getStatisticData(getActivity());
            String data = "gtin=" + query;
            data = statisticData + "&" + data;

            byte[] postData = data.getBytes();
            // Content-Length counts the encoded bytes. With the example body
            // "a=1&gtin=4212345678901", it is "22".
            String postDataLength = String.valueOf(postData.length);

            HttpURLConnection conn = null;

            try {

                // An unknown host while building the connection ends the task directly with the
                // no-connection marker 10.
                try {
                    URL url = new URL(WarehouseService.sharedInstance.loadB2BSServerURL(getContext()) + WarehouseService.urlProductScanServiceConstant);
                    conn = (HttpURLConnection) url.openConnection();
                } catch (UnknownHostException ex) {
                    statusCode = 10;
                    return false;
                }

                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Length", postDataLength);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("X-Api-Key", WarehouseService.xApiKeyConstant);
                conn.setDoOutput(true);

                // Query senden
                if (isCancelled()) {
                    return false;
                }
                BufferedOutputStream writer = new BufferedOutputStream(conn.getOutputStream());
                writer.write(postData);
                writer.flush();
                writer.close();

                // Antwort lesen
                if (isCancelled()) {
                    return false;
                }

                // The response message is the status line's reason phrase. The bad-request dialog
                // shows it for 400, 401 and 406.
                statusCode = conn.getResponseCode();
                errorMessage = conn.getResponseMessage();
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    if (isCancelled()) {
                        return false;
                    }
                    InputStream responseStream = conn.getInputStream();
                    // scannedProduct is a fragment field. It is written here off the main thread
                    // and read in onPostExecute.
                    scannedProduct = WarehouseService.sharedInstance.decodeScanResponse(responseStream);
                    return true;
                }

            } catch (UnknownHostException ex) {
                statusCode = 10;
            } catch (Exception ex) {
                // The connection throws an IOException with this message when a 401 response
                // carries no authentication challenge. Treating it as 401 routes it to the
                // bad-request dialog.
                if (ex instanceof IOException && "No authentication challenges found".equals(ex.getMessage())) {
                    statusCode = HttpURLConnection.HTTP_UNAUTHORIZED;
                } else {
                    statusCode = 10;
                }
                // Only scan-task failures other than an unknown host reach Crashlytics.
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.log("E/" + TAG + "Scan request failed.");
                crashlytics.recordException(ex);
            } finally {
                // Runs on every path, including the early returns inside the try.
                if(conn != null) {
                    conn.disconnect();
                }
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // The field is cleared first, so a later scan can start a request even when the
            // fragment is no longer attached.
            sendQueryTask = null;
            if(getActivity() == null || !isAdded()){
                // die Aktivity hat bereits keinen Context mehr, die Anfrage kann also nicht mehr erfolgreich sein
                return;
            }
            // A 200 response that decodes to a null product reaches handleRequestError with status
            // 200, which shows the generic server-error dialog.
            if (success && scannedProduct != null) {
                // ein Produkt gefunden
                WarehouseService.sharedInstance.selectProduct(scannedProduct);
                if (detailBottomSheet == null) {
                    detailBottomSheet = new DetailBottomSheet();
                }
                if (!detailBottomSheet.isAdded()) {
                    Bundle args = new Bundle();
                    args.putString(SearchFragment.PRODUCT_INFO_KEY, scannedProduct.getCode());
                    detailBottomSheet.setArguments(args);
                    mListener.onFragmentInteraction(getParentFragment());
                    // Shown through the activity's fragment manager rather than this fragment's
                    // child manager.
                    detailBottomSheet.show(getActivity().getSupportFragmentManager(), DetailBottomSheet.TAG);
                }
            } else {
                handleRequestError(statusCode, errorMessage);
            }
        }

        @Override
        protected void onCancelled() {
            sendQueryTask = null;
        }
    }

    /**
     * Buyer variant: the scanned code is appended to the buyer search endpoint path, and the body
     * is only the statistic data. A 200 response is decoded into the service's buyer search list.
     * Any other status reads the error body into errorMessage. An unknown host falls into the
     * generic catch as marker 10, without Crashlytics logging.
     */
    private class SendBuyerQueryTask extends AsyncTask<Void, Void, Boolean> {

        private String query;
        private int statusCode = 0;
        private String errorMessage;

        public SendBuyerQueryTask(String query) {
            this.query = query;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (isCancelled()) {
                return false;
            }

            String data = WarehouseService.sharedInstance.getStatisticData(getActivity());

            byte[] postData = data.getBytes();
            String postDataLength = String.valueOf(postData.length);

            HttpURLConnection conn = null;

            try {

                // The code goes into the URL unencoded, which works for the digit-only codes
                // isValidGTIN accepts.
                URL url = new URL(WarehouseService.sharedInstance.loadB2BSServerURL(getContext()) + WarehouseService.urlBuyerProductSearchServiceConstant + query);
                conn = (HttpURLConnection) url.openConnection();

                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Length", postDataLength);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("X-Api-Key", WarehouseService.xApiKeyConstant);
                conn.setDoOutput(true);

                // Query senden
                if (isCancelled()) {
                    return false;
                }
                BufferedOutputStream writer = new BufferedOutputStream(conn.getOutputStream());
                writer.write(postData);
                writer.flush();
                writer.close();

                // Antwort lesen
                if (isCancelled()) {
                    return false;
                }

                statusCode = conn.getResponseCode();
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    if (isCancelled()) {
                        return false;
                    }
                    InputStream responseStream = conn.getInputStream();
                    WarehouseService.sharedInstance.decodeBuyerSearchResponse(responseStream, BuyerRequestType.BuyerSearchRequest);
                    return true;
                } else {
                    // The error body's detail is what the bad-request dialog shows for 400 and
                    // 406. handleRequestError answers 403 with the login dialog, not with it.
                    errorMessage = WarehouseService.decodeBuyerRequestError(conn.getErrorStream());
                }

            } catch (Exception ex) {
                if (ex instanceof IOException && "No authentication challenges found".equals(ex.getMessage())) {
                    statusCode = HttpURLConnection.HTTP_UNAUTHORIZED;
                } else {
                    statusCode = 10;
                }
            } finally {
                if(conn != null) {
                    conn.disconnect();
                }
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            sendBuyerQueryTask = null;
            if(getActivity() == null || !isAdded()){
                // die Aktivity hat bereits keinen Context mehr, die Anfrage kann also nicht mehr erfolgreich sein
                return;
            }
            // Success means HTTP 200 and a decoded response. An empty list shows the nothing-found
            // dialog, whose OK button restarts the camera.
            if (success) {
                List<BuyerProduct> buyerProducts = WarehouseService.sharedInstance.getBuyerSearchProductList();
                if (!buyerProducts.isEmpty()) {
                    if (buyerDetailBottomSheet == null) {
                        // This task only starts when the parent's tag is BuyerSearchFragment's
                        // class name, and here the parent is cast to that type.
                        buyerDetailBottomSheet = new BuyerDetailBottomSheet((BuyerSearchFragment) getParentFragment());
                    }
                    if (!buyerDetailBottomSheet.isAdded()) {
                        Bundle args = new Bundle();
                        // Only the first product's id is passed to the sheet.
                        args.putString(BuyerSearchFragment.PRODUCT_INFO_KEY, buyerProducts.get(0).getId());
                        buyerDetailBottomSheet.setArguments(args);
                        mListener.onFragmentInteraction(getParentFragment());
                        // Uses DetailBottomSheet.TAG, the same tag as the product sheet.
                        buyerDetailBottomSheet.show(getActivity().getSupportFragmentManager(), DetailBottomSheet.TAG);
                    }
                } else {
                    // Produkt konnte nicht gefunden werden. Kamera wieder starten und dem Benutzer neue Möglichkeit geben das Produkt zu scannen
                    openDialog(R.string.infoServerNothingFoundTitle, R.string.infoServerNothingFoundMessage, null);
                }
            } else {
                handleRequestError(statusCode, errorMessage);
            }
        }

        @Override
        protected void onCancelled() {
            sendBuyerQueryTask = null;
        }
    }

    /**
     * Analyzes the zoom correction
     */
    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Returning false leaves the gesture unhandled, so the detector keeps measuring from
            // the gesture's start. Example: a pinch from a 200 px span to 400 px gives a factor of
            // 2.0 in onScaleEnd.
            return false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Returning true makes the detector track the gesture at all.
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Zoom is applied once per pinch, at its end.
            if (mCameraSource != null) {
                mCameraSource.doZoom(detector.getScaleFactor());
            }
        }
    }

    /**
     * Picks the last back-facing camera in id order and opens it briefly to read its parameters.
     * Order of preference: the video-preferred size if it is 1920x1080 or 1280x720, else the first
     * supported size matching either, else 1920x1080. Example: preferred 1600x1200 with supported
     * sizes [640x480, 1280x720, 1920x1080] gives 1280x720. It throws when no back camera exists.
     */
    public void cameraPreviewResolution() {
        cameraWidth = 0;
        cameraHeight = 0;

        int id = -1;
        Camera.CameraInfo tempInfo = new Camera.CameraInfo();
        Camera tempCam = null;
        // The loop does not break. With back cameras at ids 0 and 2, id ends as 2.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, tempInfo);
            if (tempInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                id = i;
            }
        }

        if (id == -1) {
            throw new RuntimeException("Could not find requested camera.");
        }
        tempCam = Camera.open(id);
        Camera.Parameters cameraParameters = tempCam.getParameters();
        List<Camera.Size> sizes = cameraParameters.getSupportedPreviewSizes();
        boolean sizeFound = false;

        // This can be null on devices without a separate video size preference, in which case the
        // supported list is searched.
        Camera.Size preferredSize = cameraParameters.getPreferredPreviewSizeForVideo();
        if(preferredSize != null) {
            if ((preferredSize.width == 1920 && preferredSize.height == 1080) || (preferredSize.width == 1280 && preferredSize.height == 720)) {
                cameraWidth = preferredSize.width;
                cameraHeight = preferredSize.height;
                sizeFound = true;
            }
        }

        if (!sizeFound) {
            for (Camera.Size size : sizes) {
                if ((size.width == 1920 && size.height == 1080) || (size.width == 1280 && size.height == 720)) {
                    cameraWidth = size.width;
                    cameraHeight = size.height;
                    break;
                }
            }
        }
        // The fallback is used even when the camera does not list 1920x1080.
        if (cameraWidth == 0 && cameraHeight == 0) {
            cameraWidth = 1920;
            cameraHeight = 1080;
        }

        // Stored so that later createCameraSource calls skip this method.
        saveScanCameraWidth(getContext(), cameraWidth);
        saveScanCameraHeight(getContext(), cameraHeight);

        // The temporary camera is released so the preview can open it later.
        tempCam.release();
    }

    /**
     * Read from the app's private preference file under "scanCameraWidth". Returns 0 when it was
     * never saved.
     */
    private int loadScanCameraWidth(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        return sharedPref.getInt("scanCameraWidth", 0);
    }

    private void saveScanCameraWidth(Context context, int value) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("scanCameraWidth", value);
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    private int loadScanCameraHeight(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        return sharedPref.getInt("scanCameraHeight", 0);
    }

    private void saveScanCameraHeight(Context context, int value) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("scanCameraHeight", value);
        editor.commit();
    }

    /**
     * Routing by status: 400, 406 and 401 show the bad-request dialog with errorMessage. 10 means
     * no connection. 403 leads to the login dialog. Any other code, including 404 or a 200 without
     * a product, shows the generic server error. Every branch except 403 restarts the camera on
     * OK.
     */
    private void handleRequestError(int statusCode, String errorMessage) {
        switch (statusCode) {
            case HttpURLConnection.HTTP_BAD_REQUEST:
            case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                showMessageBadRequest(errorMessage);
                break;
            case 10:
                // keine Verbindung zum Server
                openDialog(R.string.errorInternetConnectionTitle, R.string.errorInternetConnectionMessage, null);
                break;
            case HttpURLConnection.HTTP_FORBIDDEN:
                // Anmelden und weiter scannen
                showMessageLoginError();
                break;
            default:
                openDialog(R.string.errorServerTitle, R.string.errorServerMessage, null);
                break;
        }
    }

    /**
     * OK deletes the stored login data and opens LoginActivity. The camera is not restarted on
     * this path.
     */
    private void showMessageLoginError() {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Erst Logout..
                WarehouseService.sharedInstance.deleteLoginData(getActivity());
                // Danach zurück zum Login
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);
            }
        };
        openDialog(R.string.errorLoginAgainTitle, R.string.errorLoginAgainMessage, listener);
    }

    /**
     * Zeigt ein Dialogfenster bei Exception
     *
     * @param message Text, der in dem Dialogfenster angezeiegt werden soll
     */
    private void showMessageBadRequest(String message) {
        // Not cancelable, so only OK closes it. OK restarts the camera and clears the flag that
        // blocks further bad-request dialogs.
        if (!showsDialog) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(message)
                    .setTitle(R.string.errorWrongDataTitle);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    startCameraSource();
                    showsDialog = false;
                }
            });
            showsDialog = true;
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Zeigt ein Dialogfenster an
     *
     * @param titleRes   der String Resource ID Wert für den Titel
     * @param messageRes der String Resource ID Wert für die Nachricht
     */
    private void openDialog(int titleRes, int messageRes, DialogInterface.OnClickListener listener) {
        // A null listener is replaced by one that restarts the camera on OK.
        if (listener == null) {
            listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    startCameraSource();
                }
            };
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(messageRes)
                .setTitle(titleRes);
        builder.setPositiveButton(android.R.string.ok, listener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * parentFragment is whatever getParentFragment returns, which is null when this fragment
         * is not nested.
         */
        void onFragmentInteraction(Fragment parentFragment);
    }
}
