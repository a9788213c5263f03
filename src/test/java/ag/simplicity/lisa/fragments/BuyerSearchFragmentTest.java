package ag.simplicity.lisa.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ag.simplicity.lisa.Host;
import ag.simplicity.lisa.LoginActivity;
import ag.simplicity.lisa.MainBottomMenuActivity;
import ag.simplicity.lisa.R;
import ag.simplicity.lisa.adapters.BuyerProductRecyclerViewAdapter;
import ag.simplicity.lisa.model.Cart;
import ag.simplicity.lisa.service.WarehouseService;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J15 buyer catalogue: hotseller list, product groups, buyer text search, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BuyerSearchFragmentTest {
    /**
     * The groups in the order they are listed; the assertions compare whole lists, and the taps
     * below use indexes 0 and 3.
     */
    private static final List<String> GROUPS = Arrays.asList("Blouses", "Trousers", "Knitwear", "Accessories");

    @Before
    public void setUp() throws Exception {
        Host.startProviders();
        // Clears the cart before each test, so items added by other tests do not carry over.
        Cart.clearCart();
    }

    @Test
    public void hotsellerListProductGroupsAndTextSearch() throws Exception {
        View root = buyerFragment(openBuyerTab("bea.buyer", "Bea2024!").get()).requireView();
        RecyclerView list = root.findViewById(R.id.listView);
        assertEquals("Hotseller week 12", text(root, R.id.subtitleTextView));
        assertEquals(Arrays.asList("Shirt Blouse Tara", "Wide Leg Pants Juna", "Knit Pullover Wilma"), names(list));

        EditText search = root.findViewById(R.id.textViewSearch);
        // Focus on the search field swaps the product list for the four group rows, which the test
        // waits for.
        search.requestFocus();
        Host.waitFor(() -> rowTexts(list).size() == 4);
        assertEquals(GROUPS, rowTexts(list));
        // Row 0 is the first group, which holds two products, and its name becomes the subtitle.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Host.waitFor(() -> names(list).size() == 2);
        assertEquals(Arrays.asList("Shirt Blouse Tara", "Blouse Ilvy"), names(list));
        assertEquals("Blouses", text(root, R.id.subtitleTextView));

        search.requestFocus();
        Host.waitFor(() -> rowTexts(list).size() == 4);
        // Row 3, the last group, has no products, so the empty text shows and the list is hidden.
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        Host.waitFor(() -> root.findViewById(R.id.txtEmptyCommodityGroup).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());

        root.findViewById(R.id.btnCancelSearch).performClick();
        search(search, "pants");
        Host.waitFor(() -> names(list).size() == 1);
        assertEquals(Arrays.asList("Wide Leg Pants Juna"), names(list));
        assertEquals(root.getContext().getString(R.string.buyer_label), text(root, R.id.textViewToolbarTitle));
        // Both searches return one product, so the wait is on the first result disappearing, not
        // on the size.
        search(search, "skirt selma"); // two words
        Host.waitFor(() -> !names(list).contains("Wide Leg Pants Juna"));
        assertEquals(Arrays.asList("Midi Skirt Selma"), names(list));

        // the app goes to the background while a new buyer tab loads its groups: back in front, the groups are there
        ActivityController<MainBottomMenuActivity> again = Robolectric.buildActivity(MainBottomMenuActivity.class).setup();
        again.get().findViewById(R.id.menu_buyer_btn).performClick();
        // Runs a full background and foreground cycle right after the buyer tab is tapped, while
        // its groups may still be loading.
        again.pause().stop().restart().start().resume();
        View other = buyerFragment(again.get()).requireView();
        other.findViewById(R.id.textViewSearch).requestFocus();
        Host.waitFor(() -> rowTexts(other.findViewById(R.id.listView)).size() == 4);
        assertEquals(GROUPS, rowTexts(other.findViewById(R.id.listView)));
    }

    @Test
    public void requestErrorsShowTheirDialogsOneAtATime() throws Exception {
        ActivityController<MainBottomMenuActivity> controller = openBuyerTab("bea.buyer", "Bea2024!");
        MainBottomMenuActivity activity = controller.get();
        WarehouseService service = WarehouseService.sharedInstance;
        View root = buyerFragment(activity).requireView();
        RecyclerView list = root.findViewById(R.id.listView);
        EditText search = root.findViewById(R.id.textViewSearch);

        // Keeps the working URL; port 1 on localhost refuses the connection, which leads to the
        // connection error, and the URL is restored afterwards.
        String server = service.loadB2BSServerURL(activity);
        service.saveB2BServerURL(activity, "https://localhost:1");
        search(search, "pants");
        assertEquals(activity.getString(R.string.errorInternetConnectionMessage), awaitAlert());
        pressOk();
        service.saveB2BServerURL(activity, server);

        // A wrong password hash makes the server reject the login; after OK, the login screen is
        // started and the stored user is cleared.
        service.saveLoginPass(activity, service.retrieveHashedPassword("wrong"));
        search(search, "pants");
        assertEquals(activity.getString(R.string.errorLoginAgainMessage), awaitAlert());
        pressOk();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(service.loadLoginUser(activity));
        // the user closes the login screen and is back on the buyer tab: dialogs and the group list still show
        controller.pause().stop().restart().start().resume();
        // A single letter is rejected without a request, so the message is read without waiting.
        search(search, "a");
        assertEquals(activity.getString(R.string.infoNoValidSearchPhraseMessage), alertMessage());
        pressOk();
        search.requestFocus();
        Host.waitFor(() -> rowTexts(list).size() == 4);
        assertEquals(GROUPS, rowTexts(list));
        // Clearing the focus leaves the group list, so the next search runs from the product view.
        search.clearFocus();

        // This user has no buyer access: the server's text is shown, and after OK the buyer
        // fragment is gone and news is added.
        service.saveLoginUser(activity, "otto.order");
        service.saveLoginPass(activity, service.retrieveHashedPassword("Otto2024!"));
        search(search, "pants");
        assertEquals("No booster access for this user", awaitAlert());
        pressOk();
        assertNull(buyerFragment(activity));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(NewsFragment.class.getName()).isAdded());
    }

    // helpers, also used by the cart and detail sheet tests

    static void search(EditText field, String text) {
        field.setText(text);
        // Sends the keyboard's search action, which starts the fragment's search as a tap on the
        // search key would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Logs in at the stand-in as the login screen does, stores the login, starts the main screen and opens the buyer tab. */
    public static ActivityController<MainBottomMenuActivity> openBuyerTab(String user, String password) throws Exception {
        Host.logIn(user, password);
        // a user taps the screen: touch mode, so a cleared focus is not handed on to the first focusable view
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        ActivityController<MainBottomMenuActivity> controller = Robolectric.buildActivity(MainBottomMenuActivity.class).setup();
        MainBottomMenuActivity activity = controller.get();
        activity.findViewById(R.id.menu_buyer_btn).performClick();
        // The checks run in order, so the view is only read once the fragment exists and has one;
        // three names means the hotsellers have loaded.
        Host.waitFor(() -> buyerFragment(activity) != null && buyerFragment(activity).getView() != null
                && names(buyerFragment(activity).requireView().findViewById(R.id.listView)).size() == 3);
        return controller;
    }

    public static BuyerSearchFragment buyerFragment(MainBottomMenuActivity activity) {
        return (BuyerSearchFragment) activity.getSupportFragmentManager().findFragmentByTag(BuyerSearchFragment.class.getName());
    }

    static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // While the groups show, the adapter is of another type, so this returns an empty list
        // rather than failing.
        if (list.getAdapter() instanceof BuyerProductRecyclerViewAdapter) {
            BuyerProductRecyclerViewAdapter adapter = (BuyerProductRecyclerViewAdapter) list.getAdapter();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                names.add(adapter.getItem(i).getName());
            }
        }
        return names;
    }

    static List<String> rowTexts(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        // Only child views that are attached are read, and rows that are not plain TextViews are
        // skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row instanceof TextView) {
                texts.add(((TextView) row).getText().toString());
            }
        }
        return texts;
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The message of the alert dialog shown last, or null when the last dialog is no alert or is closed. */
    public static String alertMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Also returns null when no dialog was ever shown, because the instanceof check fails on
        // null.
        if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) {
            return null;
        }
        // android.R.id.message is the platform id of the alert's message text.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    public static String awaitAlert() throws Exception {
        Host.waitFor(() -> alertMessage() != null);
        return alertMessage();
    }

    public static void pressOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
