/*
 * Tests the buyer tab in Robolectric. Both tests log in with openBuyerTab and open a product's
 * detail sheet from a list row. They pick a colour and either a lot count or per-size quantities
 * in the lot sheet, order, and then check the static Cart and the piece count on the cart button.
 * The helpers below that tap wait with Host.waitFor or idle the main looper, so each next step
 * only runs once the sheet or row it needs is on screen. Cart is cleared before and after each
 * test, because it is shared static state.
 */
package ag.simplicity.lisa.bottomsheets;

import static ag.simplicity.lisa.fragments.BuyerSearchFragmentTest.alertMessage;
import static ag.simplicity.lisa.fragments.BuyerSearchFragmentTest.awaitAlert;
import static ag.simplicity.lisa.fragments.BuyerSearchFragmentTest.buyerFragment;
import static ag.simplicity.lisa.fragments.BuyerSearchFragmentTest.openBuyerTab;
import static ag.simplicity.lisa.fragments.BuyerSearchFragmentTest.pressOk;
import static ag.simplicity.lisa.fragments.BuyerSearchFragmentTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ag.simplicity.lisa.Host;
import ag.simplicity.lisa.MainBottomMenuActivity;
import ag.simplicity.lisa.R;
import ag.simplicity.lisa.model.Cart;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.flexbox.FlexboxLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** J16 buyer detail: colours, lots or per-size quantities, add to cart, edit a cart line, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BuyerDetailBottomSheetTest {

    @Before
    public void setUp() throws Exception {
        Host.startProviders();
        // A leftover line from an earlier test would shift every count asserted below, such as the
        // "18".
        Cart.clearCart();
    }

    @After
    public void tearDown() {
        Cart.clearCart(); // no cart left for the next test
    }

    @Test
    public void lotsAndSizesGoIntoTheCartAndACartLineIsEdited() throws Exception {
        MainBottomMenuActivity activity = openBuyerTab("bea.buyer", "Bea2024!").get();
        View tab = buyerFragment(activity).requireView();
        // openRow waits until the detail sheet has filled in the product name, so the text asserts
        // below do not read an empty sheet.
        View sheet = openRow(activity, tab.findViewById(R.id.listView), 0);
        assertEquals("Shirt Blouse Tara", text(sheet, R.id.txtProductName));
        assertEquals("100 white", text(sheet, R.id.edtColorSelection));
        // Lot row 1 is two lots. Ordering it and then row 0 (one lot) in the same colour adds to
        // the existing cart line, giving one line of 3 lots instead of two lines.
        tapRow(lotSheet(activity, sheet).findViewById(R.id.listViewLotChoice), 1);
        assertTrue(text(sheet, R.id.edtLotSelection).startsWith("2 Lot"));
        order(sheet);
        tapRow(lotSheet(activity, sheet).findViewById(R.id.listViewLotChoice), 0);
        order(sheet);
        assertEquals(1, Cart.getSize());
        assertEquals(3, Cart.getItem(0).getLotQuantity());
        assertEquals("18", text(tab, R.id.btnCart)); // 3 lots of 1 + 2 + 2 + 1 pieces

        // Choosing colour row 1 selects a different article, so the next order becomes a second
        // cart line.
        sheet.findViewById(R.id.edtColorSelection).performClick();
        tapRow(shown(activity, "ColorChoiceBottomSheet").findViewById(R.id.listViewChoice), 1);
        assertEquals("520 navy", text(sheet, R.id.edtColorSelection));
        // Quantities go in by size position: 2 of the first size and 1 of the fourth. The
        // selection field then shows each non-zero size as count × size.
        enterSizes(lotSheet(activity, sheet), 2, 0, 0, 1);
        assertEquals("2\u200a\u00d7\u200aS   1\u200a\u00d7\u200aXL", text(sheet, R.id.edtLotSelection).trim());
        ViewPager photos = sheet.findViewById(R.id.image_viewpager);
        photos.setCurrentItem(2, false); // the third of navy's three photos
        // Waits until the page on show has a bitmap and the first two pages hold different
        // bitmaps, so the assertSame below can only pass with the photo of the chosen page.
        Host.waitFor(() -> shownPhoto(photos) != null && photo(photos.getChildAt(0)) != photo(photos.getChildAt(1)));
        Bitmap shownPhoto = shownPhoto(photos);
        order(sheet);
        assertEquals(2, Cart.getSize());
        assertSame(shownPhoto, Cart.getItem(1).getImage()); // the cart line takes the photo on show
        // 18 pieces from before plus 2 + 1 pieces of navy gives 21.
        assertEquals("21", text(tab, R.id.btnCart));
        close(activity, sheet);

        tab.findViewById(R.id.btnCart).performClick();
        View cart = shown(activity, "BuyerCartBottomSheet");
        // Opening a cart row reopens the detail sheet in edit mode, which is the mode that shows
        // the edit button.
        View edit = openRow(activity, cart.findViewById(R.id.listCartItem), 0);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.buttonEdit).getVisibility());
        // Lot row 0 sets the first line to 1 lot of 6 pieces. After Edit, both the cart sheet and
        // the tab button read 6 + 3 = 9.
        tapRow(lotSheet(activity, edit).findViewById(R.id.listViewLotChoice), 0);
        edit.findViewById(R.id.buttonEdit).performClick();
        Host.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(BuyerDetailBottomSheet.TAG) == null);
        assertEquals(1, Cart.getItem(0).getLotQuantity());
        assertEquals("9", text(cart, R.id.txtCartItemCount));
        assertEquals("9", text(tab, R.id.btnCart));
    }

    @Test
    public void orderLimitsPerLotAndSizeCountACartLineOnce() throws Exception {
        MainBottomMenuActivity activity = openBuyerTab("bea.buyer", "Bea2024!").get();
        View tab = buyerFragment(activity).requireView();

        // Blouse Ilvy: stock 5/8/8/5 for lots of 1/2/2/1, so at most 4 lots
        View sheet = openRow(activity, search(tab, "ilvy"), 0);
        // There is one row per orderable lot count, limited by stock per lot piece: min(5/1, 8/2,
        // 8/2, 5/1) = 4 rows.
        RecyclerView lots = lotSheet(activity, sheet).findViewById(R.id.listViewLotChoice);
        assertEquals(4, lots.getAdapter().getItemCount());
        // Row 3 orders all 4 lots. Adding row 0's single lot would make 5, so the limit message
        // appears with 4 and 4, and the cart line stays at 4.
        tapRow(lots, 3);
        order(sheet);
        tapRow(lotSheet(activity, sheet).findViewById(R.id.listViewLotChoice), 0);
        order(sheet);
        assertEquals(activity.getString(R.string.infoNoValidLotOrderSumMessage, 4, 4), awaitAlert());
        pressOk();
        assertEquals(4, Cart.getItem(0).getLotQuantity());
        close(activity, sheet);

        // Midi Skirt Selma: sizes 36/38/40 with stock 8/0/4, at most min(stock, 10) each
        sheet = openRow(activity, search(tab, "selma"), 0);
        View sizes = lotSheet(activity, sheet);
        // 9 of size 36 is more than its stock of 8, so the message names the limit 8 and size
        // "36".
        enterSizes(sizes, 9, 0, 0);
        assertEquals(activity.getString(R.string.infoNoValidSizeOrderSumMessage, 8, "36"), awaitAlert());
        pressOk();
        enterSizes(sizes, 3, 0, 3);
        order(sheet);
        // The lot sheet is fetched again after ordering. lotSheet opens a new one from the
        // selection field if none is shown.
        sizes = lotSheet(activity, sheet);
        // Size 40 has stock 4 and 3 are already in the cart, so only 1 more fits and asking for 2
        // gives the message with 1.
        enterSizes(sizes, 0, 0, 2);
        assertEquals(activity.getString(R.string.infoNoValidSizeOrderSumMessage, 1, "40"), awaitAlert());
        pressOk();
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("LotChoiceBottomSheet")).requireDialog().cancel();
        Host.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("LotChoiceBottomSheet") == null);
        close(activity, sheet);

        // the cart line edited unchanged: its own quantity is not counted twice
        tab.findViewById(R.id.btnCart).performClick();
        // Row 1 of the cart is the skirt line, since the blouse line was added first.
        View edit = openRow(activity, shown(activity, "BuyerCartBottomSheet").findViewById(R.id.listCartItem), 1);
        // Re-entering the line's own 3/0/3 raises no alert. If the line's 3 of size 40 were
        // counted again on top of itself, 3 + 3 would exceed the stock of 4.
        enterSizes(lotSheet(activity, edit), 3, 0, 3);
        assertNull(alertMessage());
        edit.findViewById(R.id.buttonEdit).performClick();
        assertArrayEquals(new Integer[]{3, 0, 3}, Cart.getItem(1).getSizeQuantities());
    }

    // helpers, also used by the cart sheet test

    static RecyclerView search(View tab, String text) throws Exception {
        // The search runs through the keyboard's search action, as a user would trigger it.
        EditText field = tab.findViewById(R.id.textViewSearch);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView list = tab.findViewById(R.id.listView);
        // Waits for exactly one row whose lower-cased name contains the text. Callers must
        // therefore pass lower-case text that matches a single product.
        Host.waitFor(() -> list.getAdapter().getItemCount() == 1 && list.findViewHolderForAdapterPosition(0) != null
                && ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.nameTextView))
                .getText().toString().toLowerCase().contains(text));
        return list;
    }

    /** Taps a product or cart row; returns the detail sheet it opens, once it shows the product. */
    public static View openRow(MainBottomMenuActivity activity, RecyclerView list, int row) throws Exception {
        tapRow(list, row);
        View sheet = shown(activity, BuyerDetailBottomSheet.TAG);
        Host.waitFor(() -> text(sheet, R.id.txtProductName).length() > 0);
        return sheet;
    }

    public static void tapRow(RecyclerView list, int row) throws Exception {
        // A row's view holder exists only once it has been laid out. Idling after the click runs
        // posted work, such as the fragment transaction that shows a sheet.
        Host.waitFor(() -> list.findViewHolderForAdapterPosition(row) != null);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static View shown(MainBottomMenuActivity activity, String tag) throws Exception {
        // Waits for both the fragment and its view, because a fragment can be registered under its
        // tag before it has created its view.
        Host.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null
                && activity.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        return activity.getSupportFragmentManager().findFragmentByTag(tag).requireView();
    }

    static View lotSheet(MainBottomMenuActivity activity, View detail) throws Exception {
        // Reuses a lot sheet that is already shown. Only when none exists is the selection field
        // tapped to open one.
        if (activity.getSupportFragmentManager().findFragmentByTag("LotChoiceBottomSheet") == null) {
            detail.findViewById(R.id.edtLotSelection).performClick();
        }
        return shown(activity, "LotChoiceBottomSheet");
    }

    static void enterSizes(View lotSheet, int... quantities) {
        FlexboxLayout sizes = lotSheet.findViewById(R.id.sizesContainer);
        // Index i fills the i-th size child of the container. A disabled field keeps its value, so
        // the number given for it has no effect. Confirm is tapped after all sizes are set.
        for (int i = 0; i < quantities.length; i++) {
            EditText field = sizes.getChildAt(i).findViewById(R.id.editTextSizeValue);
            if (field.isEnabled()) {
                field.setText(String.valueOf(quantities[i]));
            }
        }
        lotSheet.findViewById(R.id.btnConfirmLot).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The photo of the page at the pager's scroll position, the one on show. */
    static Bitmap shownPhoto(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The current page of a ViewPager is the child whose left edge equals the scroll X. If
            // no child matches, the method returns null.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return photo(pager.getChildAt(i));
            }
        }
        return null;
    }

    static Bitmap photo(View page) {
        Drawable drawable = ((ImageView) page).getDrawable();
        // Returns null when the page has no drawable or holds a drawable that is not a
        // BitmapDrawable.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    /** Taps "order" and waits the short progress the button shows. */
    static void order(View detail) {
        detail.findViewById(R.id.buttonOrder).performClick();
        // Advances the main looper's clock by 1600 ms so that delayed work posted by the order
        // button runs before the caller continues.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
    }

    static void close(MainBottomMenuActivity activity, View detail) throws Exception {
        detail.findViewById(R.id.closeBtn).performClick();
        // Waiting for removal makes sure the next openRow finds the newly opened sheet and not the
        // closing one.
        Host.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(BuyerDetailBottomSheet.TAG) == null);
    }

}
