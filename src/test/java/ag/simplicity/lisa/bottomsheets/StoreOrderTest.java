package ag.simplicity.lisa.bottomsheets;

import static ag.simplicity.lisa.bottomsheets.OrderSteps.*;
import static org.junit.Assert.*;

import ag.simplicity.lisa.Host;
import ag.simplicity.lisa.MainBottomMenuActivity;
import ag.simplicity.lisa.R;
import ag.simplicity.lisa.fragments.ConfirmOrderFragment;
import ag.simplicity.lisa.fragments.NewsFragment;
import ag.simplicity.lisa.fragments.SearchFragment;
import ag.simplicity.lisa.service.WarehouseService;

import android.view.View;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Iterator;

/** J11: store order from the product detail: delivery choice, store form, the stand-in's answer, confirmation. */
@RunWith(RobolectricTestRunner.class)
public class StoreOrderTest {

    /**
     * Replaced in setUp before each test, so no test sees another test's screen.
     */
    private MainBottomMenuActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.startProviders();
        activity = openOrderTab("erika.muster", "Erika2024!");
    }

    /**
     * The size argument goes to orderSize unchanged; between the two name fields the order button
     * is checked to be disabled, so a first name alone does not enable it.
     */
    private View storeForm(int size) throws Exception {
        orderSize(activity, "blouse", size).findViewById(R.id.btnL2Store).performClick();
        idle();
        View form = sheet(activity, L2StoreFormBottomSheet.TAG).requireView();
        type(form, R.id.edtCustomerFirstname, "Max");
        assertFalse(form.findViewById(R.id.btnStoreOrder).isEnabled());
        type(form, R.id.edtCustomerLastname, "Muster");
        return form;
    }

    @Test
    public void aStoreOrderIsConfirmedAndTheOrderTabShowsTheConfirmationAgain() throws Exception {
        View form = storeForm(2);
        type(form, R.id.edtCustomerPhone, "030 1234567");
        orderWhileAway(form.findViewById(R.id.btnStoreOrder)); // the app goes to the background while the order is sent
        Host.waitFor(() -> shown(activity) instanceof ConfirmOrderFragment);
        View confirmation = shown(activity).requireView();
        // A store order has no delivery address, so that block stays hidden.
        assertEquals(View.GONE, confirmation.findViewById(R.id.layoutDeliveryAddress).getVisibility());
        assertTrue(text(confirmation, R.id.textViewDeliveryDate).endsWith("tomorrow"));
        // orders() is keyed by order id. The loop keeps the order whose stored phone matches, and
        // the typed "030 1234567" is stored with the country prefix and without spaces. If several
        // orders match, the last one wins; if none matches, order stays null and the next line
        // throws.
        JSONObject order = null, orders = orders();
        for (Iterator<String> ids = orders.keys(); ids.hasNext(); ) {
            JSONObject candidate = orders.getJSONObject(ids.next());
            if ("+49301234567".equals(candidate.getJSONObject("customer").optString("customerphone"))) {
                order = candidate;
            }
        }
        assertEquals("Max Muster", order.getJSONObject("customer").getString("customername"));
        // The item is compared as its serialized string, so the key order and the number formats
        // must match exactly.
        assertEquals("{\"model_code\":\"10234501\",\"color_code\":\"100\",\"size_id\":\"S40\",\"quantity\":1}",
                order.getJSONArray("items").getJSONObject(0).toString());

        // Leaving for the news tab and coming back must show the confirmation again; finishing it
        // leads to search with an empty back stack.
        activity.findViewById(R.id.menu_news_btn).performClick();
        idle();
        assertTrue(shown(activity) instanceof NewsFragment);
        activity.findViewById(R.id.menu_order_btn).performClick();
        idle();
        assertTrue(shown(activity) instanceof ConfirmOrderFragment);
        shown(activity).requireView().findViewById(R.id.buttonFinish).performClick();
        idle();
        assertTrue(shown(activity) instanceof SearchFragment);
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void theFormShowsTheServersReasonAndChecksPhoneAndRepeatedOrders() throws Exception {
        View form = storeForm(3);
        setStock("4234501100044", 0);
        try {
            form.findViewById(R.id.btnStoreOrder).performClick();
            Host.waitFor(() -> dialog() != null);
            assertEquals("Order not possible: Blouse Flora white 42 is not available in this quantity", dialog());
        } finally {
            setStock("4234501100044", 2);
        }
        clickOk();

        type(form, R.id.edtCustomerPhone, "12345");
        form.findViewById(R.id.btnStoreOrder).performClick();
        // The dialog is read without waiting, so the five-digit number is rejected before any
        // request is sent.
        assertTrue(dialog().startsWith(activity.getString(R.string.infoInvalidPhoneNumberTitle)));
        clickOk();

        type(form, R.id.edtCustomerPhone, "");
        // An empty phone passes the phone check, and the updated order history then triggers the
        // repeated-order warning.
        WarehouseService.updateOrderHistory(activity); // as after a paid consumer order of this article today
        form.findViewById(R.id.btnStoreOrder).performClick();
        assertTrue(dialog().startsWith(activity.getString(R.string.infoMultiOrderTitle)));
    }
}
