package ag.simplicity.lisa.bottomsheets;

import static org.robolectric.Shadows.shadowOf;

import ag.simplicity.lisa.Host;
import ag.simplicity.lisa.MainBottomMenuActivity;
import ag.simplicity.lisa.R;
import ag.simplicity.lisa.service.WarehouseService;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;

/** What a user of the order tab does, step by step, for the order tests (J8-J13). Not a test itself. */
public final class OrderSteps {

    /** The main screen the last openTab started. */
    public static ActivityController<MainBottomMenuActivity> main;

    private OrderSteps() {
    }

    public static MainBottomMenuActivity openOrderTab(String user, String password) throws Exception {
        return openTab(user, password, R.id.menu_order_btn);
    }

    /** Starts the main screen with a stored login and opens the tab once the login re-check has shown it. */
    public static MainBottomMenuActivity openTab(String user, String password, int tab) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WarehouseService.sharedInstance.deleteLoginData(context);
        WarehouseService.sharedInstance.saveLoginUser(context, user);
        WarehouseService.sharedInstance.saveLoginPass(context, WarehouseService.sharedInstance.retrieveHashedPassword(password));
        main = Robolectric.buildActivity(MainBottomMenuActivity.class).setup();
        MainBottomMenuActivity activity = main.get();
        BottomNavigationView navigation = activity.findViewById(R.id.bottom_navigation_view);
        Host.waitFor(() -> navigation.getMenu().findItem(tab) != null);
        navigation.findViewById(tab).performClick();
        idle();
        return activity;
    }

    /** Searches for the text and waits for the answer; returns the results grid. */
    public static RecyclerView search(MainBottomMenuActivity activity, String text) throws Exception {
        TextView field = activity.findViewById(R.id.textViewSearch);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Host.waitFor(() -> activity.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
        idle();
        return activity.findViewById(R.id.listView);
    }

    /** Searches, taps the first result and waits for the product detail to show it. */
    public static DetailBottomSheet openDetail(MainBottomMenuActivity activity, String text) throws Exception {
        search(activity, text).findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        DetailBottomSheet detail = (DetailBottomSheet) sheet(activity, DetailBottomSheet.TAG);
        Host.waitFor(() -> text(detail.requireView(), R.id.textViewProductName).length() > 0);
        return detail;
    }

    /** Taps a choice field and, in the choice sheet it opens, the row at the position. */
    public static void choose(MainBottomMenuActivity activity, View field, String sheetTag, int position) {
        field.performClick();
        idle();
        pick(activity, sheetTag, position);
    }

    public static void pick(MainBottomMenuActivity activity, String sheetTag, int position) {
        RecyclerView list = sheet(activity, sheetTag).requireView().findViewById(R.id.listViewChoice);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /** The found product's first colour in the size at the position, then Order; returns the delivery choice. */
    public static View orderSize(MainBottomMenuActivity activity, String text, int size) throws Exception {
        View detail = openDetail(activity, text).requireView();
        choose(activity, detail.findViewById(R.id.edtSizeSelection), SizeChoiceBottomSheet.TAG, size);
        detail.findViewById(R.id.buttonOrder).performClick();
        idle();
        return sheet(activity, DeliveryChoiceBottomSheet.TAG).requireView();
    }

    /** Opens the consumer form for the size of the blouse and fills it; the country is filled in by the app. */
    public static View consumerForm(MainBottomMenuActivity activity, int size, String mail) throws Exception {
        orderSize(activity, "blouse", size).findViewById(R.id.btnL2Consumer).performClick();
        idle();
        View form = sheet(activity, L2ConsumerFormBottomSheet.TAG).requireView();
        int[] fields = {R.id.edtCustomerName, R.id.edtCustomerLastname, R.id.edtCustomerEmail, R.id.edtCustomerStreet,
                R.id.edtCustomerStreetNr, R.id.edtCustomerPostcode, R.id.edtCustomerCity};
        String[] values = {"Max", "Muster", mail, "Hauptstraße", "5", "10115", "Berlin"};
        for (int i = 0; i < fields.length; i++) {
            type(form, fields[i], values[i]);
        }
        return form;
    }

    /** Orders white 38 of the blouse for a consumer; returns the barcode sheet shown then. */
    public static L2CBarcodeBottomSheet consumerBarcode(MainBottomMenuActivity activity) throws Exception {
        consumerForm(activity, 1, "max@example.com").findViewById(R.id.btnL2COrder).performClick();
        Host.waitFor(() -> sheet(activity, L2CBarcodeBottomSheet.TAG) != null);
        idle();
        return (L2CBarcodeBottomSheet) sheet(activity, L2CBarcodeBottomSheet.TAG);
    }

    /** Taps the button and sends the app to the background until the stand-in has taken one more order. */
    public static void orderWhileAway(View button) throws Exception {
        int taken = orders().length();
        button.performClick();
        Host.awayUntil(main, () -> {
            try {
                return orders().length() > taken;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    public static Fragment sheet(MainBottomMenuActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    public static Fragment shown(MainBottomMenuActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    public static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** "title: message" of the dialog on screen, null if none. */
    public static String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() || dialog.findViewById(android.R.id.message) == null ? null
                : text(dialog.getWindow().getDecorView(), androidx.appcompat.R.id.alertTitle) + ": "
                + text(dialog.getWindow().getDecorView(), android.R.id.message);
    }

    public static void clickOk() {
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle();
    }

    /** Sets the stand-in's stock of the article size with the GTIN (as when another shop sells it meanwhile). */
    public static void setStock(String gtin, int stock) throws Exception {
        Host.post("https://www.wholesale.example/admin/stock", "{\"gtin\": \"" + gtin + "\", \"stock\": " + stock + "}");
    }

    /** The orders the stand-in took, by order id. */
    public static JSONObject orders() throws Exception {
        try (InputStream in = new URL("https://www.wholesale.example/admin/orders").openStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONObject("orders");
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
