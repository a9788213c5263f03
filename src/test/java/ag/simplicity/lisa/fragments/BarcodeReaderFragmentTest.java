/*
 * Robolectric tests of scanning barcodes in the order tab and the buyer tab, and of the camera
 * permission screen after login. setUp registers a back-facing camera. openReader taps the scan
 * button, grants the camera permission and answers the request. It then looks up the reader by its
 * class-name tag in the manager it is given: the activity's manager for the order tab, the tab
 * fragment's child manager for the buyer tab. detect builds a barcode, feeds it to a tracker from
 * BarcodeTrackerFactory bound to the reader's overlay, and draws the overlay once.
 */
package ag.simplicity.lisa.fragments;

import static ag.simplicity.lisa.bottomsheets.OrderSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import ag.simplicity.lisa.Host;
import ag.simplicity.lisa.LoginActivity;
import ag.simplicity.lisa.MainBottomMenuActivity;
import ag.simplicity.lisa.R;
import ag.simplicity.lisa.barcodereader.BarcodeGraphic;
import ag.simplicity.lisa.barcodereader.BarcodeTrackerFactory;
import ag.simplicity.lisa.bottomsheets.BuyerDetailBottomSheet;
import ag.simplicity.lisa.bottomsheets.DetailBottomSheet;
import ag.simplicity.lisa.camera.GraphicOverlay;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.hardware.Camera;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

/**
 * J9: barcode scan in the order and the buyer tab, camera permission screen. The reader runs up to the detector (not
 * operational under Robolectric); a seen barcode goes to the reader's own tracker and overlay, whose drawing scans it.
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodeReaderFragmentTest {

    /**
     * Each test assigns this before calling answerPermission or openReader, which both read it.
     */
    private MainBottomMenuActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.startProviders();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera info is registered at index 0 before each test, so the reader opened later finds
        // a back-facing camera.
        ShadowCamera.addCameraInfo(0, back);
    }

    /** The system answers the app's last permission request. */
    private void answerPermission(int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only the first requested permission is checked, and a single result is passed back, so
        // each request is expected to ask for the camera alone.
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // The result is passed as a raw int: 0 is PackageManager.PERMISSION_GRANTED and -1 is
        // PERMISSION_DENIED.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
        idle();
    }

    /** Taps the scan button and grants the camera permission asked for; returns the reader that opens. */
    private BarcodeReaderFragment openReader(FragmentManager readerHost) throws Exception {
        activity.findViewById(R.id.btnBarcodeScan).performClick();
        // Granting the permission in the shadow application as well makes later permission checks
        // agree with the answer given below.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        answerPermission(0);
        // Returns null when the reader was not added to this manager.
        return (BarcodeReaderFragment) readerHost.findFragmentByTag(BarcodeReaderFragment.class.getName());
    }

    /** The camera sees a barcode: its tracker puts it on the overlay, and the next frame is drawn. */
    private static Tracker<Barcode> detect(BarcodeReaderFragment reader, String value) {
        GraphicOverlay<BarcodeGraphic> overlay = reader.requireView().findViewById(R.id.graphicOverlay);
        Barcode barcode = new Barcode();
        barcode.rawValue = barcode.displayValue = value;
        // The corners lie inside the 100 by 100 bitmap drawn below.
        barcode.cornerPoints = new Point[]{new Point(10, 10), new Point(90, 10), new Point(90, 40), new Point(10, 40)};
        Tracker<Barcode> tracker = new BarcodeTrackerFactory(overlay).create(barcode);
        // Updating with null detections is enough to place the barcode on the overlay before the
        // frame is drawn.
        tracker.onUpdate(null, barcode);
        overlay.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        return tracker;
    }

    @Test
    public void aScannedPriceLabelOpensTheProductDetail() throws Exception {
        activity = openTab("erika.muster", "Erika2024!", R.id.menu_order_btn);
        BarcodeReaderFragment reader = openReader(activity.getSupportFragmentManager());
        // A resumed reader shows that the granted permission let it open.
        assertTrue(reader.isResumed());

        detect(reader, "4234501100013");
        Host.waitFor(() -> sheet(activity, DetailBottomSheet.TAG) != null);
        idle();
        assertEquals("Blouse Flora", text(sheet(activity, DetailBottomSheet.TAG).requireView(), R.id.textViewProductName));
        // Once the detail opens, the reader is removed from the manager.
        assertNull(sheet(activity, BarcodeReaderFragment.class.getName()));
    }

    @Test
    public void otherCodesShowTheWrongDataDialog() throws Exception {
        activity = openTab("erika.muster", "Erika2024!", R.id.menu_order_btn);
        BarcodeReaderFragment reader = openReader(activity.getSupportFragmentManager());
        String title = activity.getString(R.string.errorWrongDataTitle);

        Tracker<Barcode> label = detect(reader, "4012345678901");
        // This dialog is read without waiting, so it is already showing when detect returns.
        assertEquals(title + ": BAD REQUEST", dialog());
        clickOk();
        // The first tracker is ended before the second code is detected.
        label.onDone();

        detect(reader, "4299999999999");
        // Unlike the first code, this answer arrives asynchronously, so the test waits for the
        // dialog.
        Host.waitFor(() -> dialog() != null);
        assertEquals(title + ": Article not found", dialog());
        assertNull(sheet(activity, DetailBottomSheet.TAG));
    }

    @Test
    public void aScanInTheBuyerTabOpensTheBuyerDetail() throws Exception {
        activity = openTab("erika.muster", "Erika2024!", R.id.menu_buyer_btn);
        Fragment buyerTab = shown(activity);
        BarcodeReaderFragment reader = openReader(buyerTab.getChildFragmentManager());

        detect(reader, "4212001100368");
        Host.waitFor(() -> sheet(activity, DetailBottomSheet.TAG) != null);
        // A scan from the buyer tab opens the buyer subclass under the shared detail tag, and the
        // reader leaves the child manager.
        assertTrue(sheet(activity, DetailBottomSheet.TAG) instanceof BuyerDetailBottomSheet);
        assertNull(buyerTab.getChildFragmentManager().findFragmentByTag(BarcodeReaderFragment.class.getName()));
    }

    @Test
    public void aLoginWithoutCameraPermissionAsksForItBeforeTheNews() throws Exception {
        // Signs in through the form directly, so the camera permission screen is shown before any
        // tab.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.edtEmail)).setText("otto.order");
        ((TextView) login.findViewById(R.id.edtPassword)).setText("Otto2024!");
        login.findViewById(R.id.btnSignIn).performClick();
        // peekNextStartedActivity leaves the intent queued for getNextStartedActivity on the next
        // line.
        Host.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        activity = Robolectric.buildActivity(MainBottomMenuActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        assertTrue(shown(activity) instanceof CameraPermissionFragment);

        activity.findViewById(R.id.btnAcceptPermission).performClick();
        // Even when the permission is denied, the app moves on to the news tab.
        answerPermission(-1);
        assertTrue(shown(activity) instanceof NewsFragment);
    }
}
