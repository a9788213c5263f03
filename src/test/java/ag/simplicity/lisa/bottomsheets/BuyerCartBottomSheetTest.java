package ag.simplicity.lisa.bottomsheets;

import static ag.simplicity.lisa.bottomsheets.BuyerDetailBottomSheetTest.close;
import static ag.simplicity.lisa.bottomsheets.BuyerDetailBottomSheetTest.openRow;
import static ag.simplicity.lisa.bottomsheets.BuyerDetailBottomSheetTest.photo;
import static ag.simplicity.lisa.bottomsheets.BuyerDetailBottomSheetTest.shown;
import static ag.simplicity.lisa.fragments.BuyerSearchFragmentTest.awaitAlert;
import static ag.simplicity.lisa.fragments.BuyerSearchFragmentTest.buyerFragment;
import static ag.simplicity.lisa.fragments.BuyerSearchFragmentTest.openBuyerTab;
import static ag.simplicity.lisa.fragments.BuyerSearchFragmentTest.pressOk;
import static ag.simplicity.lisa.fragments.BuyerSearchFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ag.simplicity.lisa.Host;
import ag.simplicity.lisa.LoginActivity;
import ag.simplicity.lisa.MainBottomMenuActivity;
import ag.simplicity.lisa.R;
import ag.simplicity.lisa.fragments.BuyerConfirmOrderFragment;
import ag.simplicity.lisa.fragments.NewsFragment;
import ag.simplicity.lisa.model.BuyerProduct;
import ag.simplicity.lisa.model.Cart;
import ag.simplicity.lisa.model.CartItem;
import ag.simplicity.lisa.service.WarehouseService;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** J17 buyer cart: lines with sums, swipe to remove, send the order, confirmation, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BuyerCartBottomSheetTest {

    @Before
    public void setUp() throws Exception {
        Host.startProviders();
        // Cart is static and outlives each test's activity, so lines left over from another test
        // would change every count.
        Cart.clearCart();
    }

    @After
    public void tearDown() {
        Cart.clearCart(); // no cart left for the next test
    }

    @Test
    public void cartLinesAreSwipedAwayAndTheOrderIsSent() throws Exception {
        Host.logIn("bea.buyer", "Bea2024!");
        line("b-2001", 2);             // Shirt Blouse Tara white: 2 lots of 1+2+2+1 at 23.96, was 29.95
        line("b-2004", 0, 2, 0, 1);    // Midi Skirt Selma rose: 2 × 36, 1 × 40 at 27.95
        line("b-2002", 1);             // Wide Leg Pants Juna black: 1 lot of 6 at 35.95
        MainBottomMenuActivity activity = openBuyerTab("bea.buyer", "Bea2024!").get();
        View tab = buyerFragment(activity).requireView();
        // Counts are in pieces. 2 lots of 6 (1+2+2+1) give 12, the skirt adds 2+1 = 3, and 1 lot
        // of 6 trousers adds 6, so 12+3+6 = 21.
        assertEquals("21", text(tab, R.id.btnCart));
        // The badge on the buyer tab carries the same 21.
        assertEquals(21, badge(activity).getNumber());

        List<Runnable> downloads = new ArrayList<>(); // the rows' photo downloads wait until a line is swiped away
        ShadowPausedAsyncTask.overrideExecutor(downloads::add);
        tab.findViewById(R.id.btnCart).performClick();
        View cart = shown(activity, "BuyerCartBottomSheet");
        RecyclerView lines = cart.findViewById(R.id.listCartItem);
        // The sheet's header shows the same piece count.
        assertEquals("21", text(cart, R.id.txtCartItemCount));
        View first = row(lines, 0);
        assertEquals("Shirt Blouse Tara", text(first, R.id.txtCartItemName));
        assertTrue(((TextView) first.findViewById(R.id.txtCartItemName)).getCompoundDrawables()[0].getBounds().width() > 0); // hotseller
        // 12 pieces at 23.96 give 287.52, the discounted sum.
        assertEquals(price("287.52"), text(first, R.id.txtDiscountSum));
        // 12 pieces at the former 29.95 give 359.40, which is shown struck through.
        assertEquals(price("359.40"), text(first, R.id.txtSum));
        assertTrue((((TextView) first.findViewById(R.id.txtSum)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("2\u200a\u00d7\u200a36   1\u200a\u00d7\u200a40", text(row(lines, 1), R.id.txtSizeOrder).trim());
        // 2+1 = 3 skirts at 27.95 give 83.85.
        assertEquals(price("83.85"), text(row(lines, 1), R.id.txtSum));
        for (int i = 0; i < 3; i++) { // each row's circle keeps its own line's colour
            // The hex value may or may not start with #, so it is stripped and added back before
            // parsing.
            assertEquals(Color.parseColor("#" + Cart.getItem(i).getSelectedColor().getHex().replace("#", "")),
                    ((GradientDrawable) row(lines, i).findViewById(R.id.viewColor).getBackground()).getColor().getDefaultColor());
        }

        // Position 3 is the send-order row after the three lines, and swiping it removes nothing.
        swipeLeft(lines, 3); // the send-order row stays
        assertEquals(3, Cart.getSize());
        swipeLeft(lines, 0);
        // The removal runs as background work, so the test waits for the cart to shrink.
        Host.waitFor(() -> Cart.getSize() == 2);
        // 21 − 12 = 9 pieces remain, and the tab's cart button shows the same count.
        assertEquals("9", text(cart, R.id.txtCartItemCount));
        assertEquals("9", text(tab, R.id.btnCart));
        // Back to the normal executor, then the held downloads run now that their rows have moved
        // up by one.
        ShadowPausedAsyncTask.overrideExecutor(null);
        downloads.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 2; i++) { // each line keeps the photo its row shows
            // Downloads queued before the swipe ran only after the rows moved, yet each row must
            // show the image of the line it now holds.
            assertSame(photo(row(lines, i).findViewById(R.id.imgCartItem)), Cart.getItem(i).getImage());
        }
        View edit = openRow(activity, lines, 0); // the row moved up opens its own line
        assertEquals("Midi Skirt Selma", text(edit, R.id.txtProductName));
        close(activity, edit);

        // With two lines left, the send-order row is at position 2.
        row(lines, 2).findViewById(R.id.btnCartOrder).performClick();
        Host.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(BuyerConfirmOrderFragment.class.getName()) != null);
        View confirm = activity.getSupportFragmentManager().findFragmentByTag(BuyerConfirmOrderFragment.class.getName()).requireView();
        assertEquals("Expected delivery: tomorrow", text(confirm, R.id.textViewDeliveryDate));
        // A sent order empties the cart.
        assertEquals(0, Cart.getSize());
        JSONArray orders = new JSONObject(get("/admin/orders")).getJSONArray("buyerOrders");
        JSONObject sent = orders.getJSONObject(orders.length() - 1);
        assertEquals("bea.buyer", sent.getString("user"));
        // The swiped blouse is not sent, and sizes with quantity 0 are left out. Sized lines go as
        // pieces per size, lot lines as one entry with unit lot. Double quotes become single ones
        // to keep the expected text readable.
        assertEquals("[{'model_id':'b-2004','color_code':'450','size':'36','quantity':'2','unit':'pce'},"
                + "{'model_id':'b-2004','color_code':'450','size':'40','quantity':'1','unit':'pce'},"
                + "{'model_id':'b-2002','color_code':'900','quantity':'1','unit':'lot'}]", sent.getJSONArray("lines").toString().replace('"', '\''));

        confirm.findViewById(R.id.buttonFinish).performClick();
        Host.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(BuyerConfirmOrderFragment.class.getName()) == null);
        // Finishing the confirmation with an empty cart hides the cart button and the tab's badge.
        assertEquals(View.GONE, tab.findViewById(R.id.btnCart).getVisibility());
        assertFalse(badge(activity).isVisible());
    }

    @Test
    public void failedOrdersKeepTheCartAndShowTheirDialogs() throws Exception {
        Host.logIn("bea.buyer", "Bea2024!");
        // Returned so that the test can change the quantities between attempts.
        CartItem item = line("b-2004", 0, 0, 0, 5); // 5 × 40, 4 in stock
        MainBottomMenuActivity activity = openBuyerTab("bea.buyer", "Bea2024!").get();
        WarehouseService service = WarehouseService.sharedInstance;
        View tab = buyerFragment(activity).requireView();

        // The stock refusal shows as this dialog text.
        assertEquals("Midi Skirt Selma rose: not enough stock in size 40", sendOrder(activity, tab));
        pressOk();
        item.setSizeQuantities(new Integer[]{0, 0, 0}); // an order without quantities
        // A line without quantities is refused, and the app shows its general server message.
        assertEquals(activity.getString(R.string.errorServerMessage), sendOrder(activity, tab));
        pressOk();
        item.setSizeQuantities(new Integer[]{1, 0, 0});
        service.saveLoginPass(activity, service.retrieveHashedPassword("wrong"));
        assertEquals(activity.getString(R.string.errorLoginAgainMessage), sendOrder(activity, tab));
        pressOk();
        // The login-again answer opens the login screen and deletes the stored login.
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(service.loadLoginUser(activity));
        Host.logIn("otto.order", "Otto2024!");
        assertEquals("No booster access for this user", sendOrder(activity, tab));
        pressOk();
        // After that refusal the news tab is shown.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(NewsFragment.class.getName()).isAdded());
        // None of the four failures removed the line.
        assertEquals(1, Cart.getSize());
    }

    @Test
    public void theOrderReplyReachesASendRowScrolledOutOfView() throws Exception {
        Host.logIn("bea.buyer", "Bea2024!");
        // Four one-lot lines put the skirt at position 4 and the send-order row at position 5.
        for (String id : new String[]{"b-2001", "b-2002", "b-2003", "b-2005"}) {
            line(id, 1);
        }
        CartItem skirt = line("b-2004", 0, 0, 0, 5); // 5 × 40, 4 in stock
        ActivityController<MainBottomMenuActivity> controller = openBuyerTab("bea.buyer", "Bea2024!");
        MainBottomMenuActivity activity = controller.get();
        buyerFragment(activity).requireView().findViewById(R.id.btnCart).performClick();
        RecyclerView lines = shown(activity, "BuyerCartBottomSheet").findViewById(R.id.listCartItem);
        row(lines, 5).findViewById(R.id.btnCartOrder).performClick();
        // Scrolling to the top unbinds the send-order row before the reply arrives.
        lines.scrollBy(0, -100000); // back to the first lines before the reply
        assertNull(lines.findViewHolderForAdapterPosition(5));
        assertEquals("Midi Skirt Selma rose: not enough stock in size 40", awaitAlert());
        pressOk();
        // The failed reply still reached the row that was off screen: its send button shows again.
        assertEquals(View.VISIBLE, row(lines, 5).findViewById(R.id.btnCartOrder).getVisibility());

        // the app goes to the background while the order is on its way: the cart is emptied, and confirmed back in front
        skirt.setSizeQuantities(new Integer[]{0, 0, 4});
        row(lines, 5).findViewById(R.id.btnCartOrder).performClick();
        // awayUntil pauses and stops the activity, waits for the cart to empty, then restarts and
        // resumes it.
        Host.awayUntil(controller, () -> Cart.getSize() == 0);
        assertEquals(0, Cart.getSize());
        // The confirmation is there once the app is back in front.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(BuyerConfirmOrderFragment.class.getName()).isAdded());
    }

    // helpers

    /** A cart line of the stand-in's product (first colour): lots, or with quantities per size. */
    static CartItem line(String id, int lots, Integer... sizes) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WarehouseService service = WarehouseService.sharedInstance;
        // Posts to the product-detail URL with the id appended and decodes the reply into a
        // BuyerProduct.
        BuyerProduct product = service.decodeBuyerDetailResponse(Host.post(service.loadB2BSServerURL(context)
                + WarehouseService.urlBuyerProductDetailServiceConstant + id, service.getStatisticData(context)).getInputStream());
        CartItem item = new CartItem();
        item.setProduct(product);
        item.setSelectedColor(product.getColors().get(0));
        // Size quantities, when given, take the place of the lot count.
        if (sizes.length > 0) {
            item.setSizeQuantities(sizes);
        } else {
            item.setLotQuantity(lots);
        }
        // The line goes straight into the static Cart, not through any screen.
        Cart.addItem(item);
        return item;
    }

    /** Taps "send order" in the (opened) cart; returns the message of the dialog that follows. */
    static String sendOrder(MainBottomMenuActivity activity, View tab) throws Exception {
        // After a failed send the sheet is still shown, so the cart button is tapped only when no
        // sheet is found.
        if (activity.getSupportFragmentManager().findFragmentByTag("BuyerCartBottomSheet") == null) {
            tab.findViewById(R.id.btnCart).performClick();
        }
        RecyclerView lines = shown(activity, "BuyerCartBottomSheet").findViewById(R.id.listCartItem);
        // The send-order row follows the last line, so its position equals the number of lines:
        // one line puts it at position 1.
        row(lines, Cart.getSize()).findViewById(R.id.btnCartOrder).performClick();
        return awaitAlert();
    }

    static View row(RecyclerView list, int position) throws Exception {
        // Scrolling asks for the position to be bound. The wait lets layout run until a view
        // holder exists, since otherwise the next line would fail on null.
        list.scrollToPosition(position);
        Host.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A finger drags the row at its top edge (beside the send-order button) over 80 % of the width to the left. */
    static void swipeLeft(RecyclerView list, int position) throws Exception {
        View item = row(list, position);
        long down = SystemClock.uptimeMillis();
        // Ten events 40 ms apart. A down at x = width − 20 is followed by moves 10 % of the width
        // further left each. The up at i = 9 keeps the x of i = 8, width × 0.2 − 20, so a 1000 px
        // list is crossed from 980 to 180.
        for (int i = 0; i <= 9; i++) {
            MotionEvent event = MotionEvent.obtain(down, down + 40 * i, i == 0 ? MotionEvent.ACTION_DOWN
                    : i < 9 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, list.getWidth() * (1 - Math.min(i, 8) / 10f) - 20, item.getTop() + 2, 0);
            list.dispatchTouchEvent(event);
            // Events from obtain come from a pool and go back to it with recycle once dispatched.
            event.recycle();
        }
        // One second of looper time lets the swipe animation and the removal finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static String price(String value) {
        // Uses the app's own EUR formatting, so the expected text matches its symbol and
        // separators.
        return WarehouseService.retrieveCurrencyFormatPrice("EUR", value);
    }

    static BadgeDrawable badge(MainBottomMenuActivity activity) {
        return ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation_view)).getBadge(R.id.menu_buyer_btn);
    }

    static String get(String path) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A plain GET on the admin path under the saved server URL, with the whole body read as
        // UTF-8.
        try (InputStream in = new URL(WarehouseService.sharedInstance.loadB2BSServerURL(context) + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
