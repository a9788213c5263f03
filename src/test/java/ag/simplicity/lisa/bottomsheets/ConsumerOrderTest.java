/*
 * Runs the consumer order flow on the order tab with the OrderSteps helpers: a filled consumer
 * form, its privacy sheet, the barcode sheet and the confirmation screen. It checks both the
 * screens and the orders the backend recorded, read through orders(). The first test sends the
 * order while the app is in the background and then marks it paid. The second covers the email
 * check, a stock rejection reported by the server, and a country the form leaves empty.
 */
package ag.simplicity.lisa.bottomsheets;

import static ag.simplicity.lisa.bottomsheets.OrderSteps.*;
import static org.junit.Assert.*;

import ag.simplicity.lisa.Host;
import ag.simplicity.lisa.MainBottomMenuActivity;
import ag.simplicity.lisa.OrderInfo;
import ag.simplicity.lisa.R;
import ag.simplicity.lisa.fragments.ConfirmOrderFragment;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J12: consumer order: consumer form, privacy page, barcode sheet, pay at the checkout, confirmation. */
@RunWith(RobolectricTestRunner.class)
public class ConsumerOrderTest {

    /**
     * Reassigned in the second test when a second account logs in.
     */
    private MainBottomMenuActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.startProviders();
        activity = openOrderTab("erika.muster", "Erika2024!");
    }

    private static String address(View view) {
        // Joins name, street and city in the same way for the privacy sheet and for the
        // confirmation screen.
        return text(view, R.id.textViewFullName) + ", " + text(view, R.id.textViewStreet) + ", " + text(view, R.id.textViewCity);
    }

    @Test
    public void theFormShowsItsDataOnThePrivacyPageAndTheOrderIsPaidWithItsBarcode() throws Exception {
        // Size row 1 with a valid email. The form fills in the country on its own.
        View form = consumerForm(activity, 1, "max@example.com");
        assertEquals("Germany", text(form, R.id.edtCustomerCountry));
        TextView notice = form.findViewById(R.id.txtPrivacyNotice);
        ((Spanned) notice.getText()).getSpans(0, notice.length(), ClickableSpan.class)[0].onClick(notice);
        idle();
        View privacy = sheet(activity, PrivacyBottomSheet.Companion.getTAG()).requireView();
        assertEquals("Max Muster, Hauptstraße 5, 10115 Berlin max@example.com", address(privacy) + " " + text(privacy, R.id.textViewMail));
        privacy.findViewById(R.id.closeBtn).performClick();
        idle();

        orderWhileAway(form.findViewById(R.id.btnL2COrder)); // the app goes to the background while the order is sent
        Host.waitFor(() -> sheet(activity, L2CBarcodeBottomSheet.TAG) != null);
        idle();
        View barcode = sheet(activity, L2CBarcodeBottomSheet.TAG).requireView();
        // The regex adds a space after every character except the last, for example "1234" becomes
        // "1 2 3 4".
        assertEquals(OrderInfo.getInstance().getGtin().replaceAll("(.)(?!$)", "$1 "), text(barcode, R.id.textViewBarcode));
        assertNotNull(((ImageView) barcode.findViewById(R.id.barcode)).getDrawable());
        String orderId = OrderInfo.getInstance().getLastOrderId();
        // The form shows the country name, but the recorded order carries the code "DE".
        assertEquals("DE", orders().getJSONObject(orderId).getJSONObject("customer").getString("customerAddress[country]"));

        // Paying at the checkout sets the order's paid flag and puts the confirmation in the
        // fragment container.
        barcode.findViewById(R.id.buttonOrder).performClick();
        Host.waitFor(() -> shown(activity) instanceof ConfirmOrderFragment);
        assertEquals("Max Muster, Hauptstraße 5, 10115 Berlin", address(shown(activity).requireView()));
        assertTrue(orders().getJSONObject(orderId).getBoolean("paid"));
        // Switching to another tab and back to the order tab still shows the confirmation.
        activity.findViewById(R.id.menu_news_btn).performClick();
        idle();
        activity.findViewById(R.id.menu_order_btn).performClick();
        idle();
        assertTrue(shown(activity) instanceof ConfirmOrderFragment);
    }

    @Test
    public void theFormChecksTheEmailAndShowsTheServersReason() throws Exception {
        // The domain part of this address has no dot, so the order is refused with the
        // invalid-email dialog before anything is sent.
        View form = consumerForm(activity, 3, "max@example");
        form.findViewById(R.id.btnL2COrder).performClick();
        assertTrue(dialog().startsWith(activity.getString(R.string.infoInvalidEmailTitle)));
        clickOk();

        type(form, R.id.edtCustomerEmail, "max@example.com");
        // With stock 0 the server refuses the order, and its reason appears in the dialog. Stock
        // is shared backend state, so the finally block restores it even if an assert fails.
        setStock("4234501100044", 0);
        try {
            form.findViewById(R.id.btnL2COrder).performClick();
            Host.waitFor(() -> dialog() != null);
            assertEquals("Order not possible: Blouse Flora white 42 is not available in this quantity", dialog());
        } finally {
            setStock("4234501100044", 2);
        }

        // a partner country the form does not know: the country typed by hand is sent
        Host.post("https://www.wholesale.example/admin/user", "{\"user\": \"lisa.pl\", \"password\": \"Order2024!\", "
                + "\"country\": \"PL\", \"authorizations\": {\"order\": true, \"l2c\": true}}");
        activity = openOrderTab("lisa.pl", "Order2024!");
        View polish = consumerForm(activity, 1, "max@example.com");
        // This account's country is unknown to the form, so the field stays empty. The typed text
        // is then sent unchanged instead of as a code.
        assertEquals("", text(polish, R.id.edtCustomerCountry));
        type(polish, R.id.edtCustomerCountry, "Polska");
        polish.findViewById(R.id.btnL2COrder).performClick();
        Host.waitFor(() -> sheet(activity, L2CBarcodeBottomSheet.TAG) != null);
        assertEquals("Polska", orders().getJSONObject(OrderInfo.getInstance().getLastOrderId())
                .getJSONObject("customer").getString("customerAddress[country]"));
    }
}
