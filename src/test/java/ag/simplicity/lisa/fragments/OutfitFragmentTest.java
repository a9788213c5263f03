package ag.simplicity.lisa.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ag.simplicity.lisa.Host;
import ag.simplicity.lisa.LoginActivity;
import ag.simplicity.lisa.MainBottomMenuActivity;
import ag.simplicity.lisa.R;
import ag.simplicity.lisa.bottomsheets.OutfitDetailBottomSheet;
import ag.simplicity.lisa.service.WarehouseService;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

/** J14 outfits: the pager, the outfit detail with a size per article and the outfit order, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OutfitFragmentTest {

    /**
     * The application context reaches the shared service's stored settings, such as the server
     * URL, without needing an activity.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final WarehouseService service = WarehouseService.sharedInstance;
    /**
     * Set by openOutfitTab and null before it runs; it lets a test push the opened activity
     * through pause, stop, restart and resume.
     */
    private ActivityController<MainBottomMenuActivity> main;

    @Before
    public void setUp() throws Exception {
        Host.startProviders();
    }

    @Test
    public void anOutfitIsOpenedSizedAndOrdered() throws Exception {
        MainBottomMenuActivity activity = openOutfitTab("otto.order", "Otto2024!");
        shadowOf(activity.getMainLooper()).idle();
        ViewPager2 pager = activity.findViewById(R.id.viewPagerOutfits);
        // Polls until the pager's adapter holds four outfits; the next line expects the dot
        // indicator's first child to hold one dot per outfit, so the two counts have to match.
        Host.waitFor(() -> pager.getAdapter().getItemCount() == 4);
        assertEquals(4, ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.dotsIndicator)).getChildAt(0)).getChildCount());

        // "Weekend look": cardigan, trousers in a colour with gaps, a sold-out dress
        OutfitDetailBottomSheet sheet = openOutfit(activity, 2);
        // requireView is safe here because openOutfit returns only after the sheet's progress bar
        // is GONE, which needs its view to exist.
        View root = sheet.requireView();
        assertEquals("Weekend look", ((TextView) root.findViewById(R.id.textViewOutfitName)).getText().toString());
        ViewGroup rows = root.findViewById(R.id.linearLayoutItems);
        assertEquals(3, rows.getChildCount());
        assertEquals("Knitwear - 10234503", text(rows.getChildAt(0), R.id.textViewCommodityAndCode));
        // The sold-out dress row gets no click listener on its size field, so tapping it opens no
        // size choice.
        assertFalse(rows.getChildAt(2).findViewById(R.id.edtSizeSelection).hasOnClickListeners());
        View order = root.findViewById(R.id.buttonOrder);
        // The order stays disabled until at least one article has a size.
        assertFalse(order.isEnabled());

        // Position 1 in the cardigan's size list is "M"; one sized article is already enough to
        // enable the order, while the dress stays unsized.
        chooseSize(activity, rows.getChildAt(0), 1);
        assertEquals("M", text(rows.getChildAt(0), R.id.edtSizeSelection));
        assertTrue(order.isEnabled());
        chooseSize(activity, rows.getChildAt(1), 2);
        // The order tap opens the store form, found next by the tag "L2StoreFormBottomSheet",
        // which has to match the tag the app uses.
        order.performClick();
        shadowOf(activity.getMainLooper()).idle();

        View form = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("L2StoreFormBottomSheet")).requireView();
        ((TextView) form.findViewById(R.id.edtCustomerFirstname)).setText("Olga");
        ((TextView) form.findViewById(R.id.edtCustomerLastname)).setText("Outfit");
        form.findViewById(R.id.btnStoreOrder).performClick();
        // The confirmation is looked up under its class name as the tag, and the test waits
        // because the order is sent to the server before it appears.
        Host.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(ConfirmOrderFragment.class.getName()) != null);
        Fragment confirm = activity.getSupportFragmentManager().findFragmentByTag(ConfirmOrderFragment.class.getName());
        assertNotNull(confirm);
        // the latest delivery date of the ordered articles (the cardigan's)
        assertEquals(activity.getString(R.string.deliveryHintForOrder, service.retrieveLocalizedDate("2030-03-15")),
                text(confirm.requireView(), R.id.textViewDeliveryDate));

        JSONObject stored = lastOrder();
        assertEquals("otto.order", stored.getString("user"));
        assertEquals("Olga Outfit", stored.getJSONObject("customer").getString("customername"));
        JSONArray items = stored.getJSONArray("items");
        // Only two items are stored: the sold-out dress never got a size, so it is not ordered.
        assertEquals(2, items.length());
        // item() joins model, colour and size codes with "/", so this checks the cardigan in
        // colour 330 and size SM.
        assertEquals("10234503/330/SM", item(items.getJSONObject(0)));
        assertEquals("10234502/210/S40", item(items.getJSONObject(1)));
    }

    @Test
    public void anEmptyListInformsAndARefusedLoginAsksToLogInAgain() throws Exception {
        // The stand-in offers no outfits in Switzerland
        Host.post(service.loadB2BSServerURL(context) + "/admin/user",
                "{\"user\":\"olga.outfit\",\"password\":\"Olga2024!\",\"country\":\"CH\",\"authorizations\":{\"outfit\":true}}");
        MainBottomMenuActivity activity = openOutfitTab("olga.outfit", "Olga2024!");
        // the app goes to the background while the outfits load, and comes back
        main.pause().stop().restart().resume();
        // waitForAlert only returns once an AlertDialog is showing, so this passes only if the
        // empty-list notice still appears after the lifecycle round trip.
        AlertDialog info = waitForAlert();
        assertEquals(activity.getString(R.string.no_outfit_found), message(info));
        assertEquals(0, ((ViewPager2) activity.findViewById(R.id.viewPagerOutfits)).getAdapter().getItemCount());
        // The empty list leaves the bottom navigation enabled, which the next steps rely on to
        // switch tabs.
        assertTrue(activity.findViewById(R.id.menu_news_btn).isEnabled());
        info.dismiss();

        // A password changed elsewhere: the stand-in answers 401
        service.saveLoginPass(activity, service.retrieveHashedPassword("Olga2023!"));
        // Leaving for the news tab and coming back makes the outfit tab load again, now sending
        // the wrong password hash saved above.
        activity.findViewById(R.id.menu_news_btn).performClick();
        activity.findViewById(R.id.menu_outfit_btn).performClick();
        AlertDialog loginAgain = waitForAlert();
        assertEquals(activity.getString(R.string.errorLoginAgainMessage), message(loginAgain));
        // The positive button of the login-again dialog clears the stored user and starts the
        // login screen, as the next two asserts check.
        loginAgain.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertNull(service.loadLoginUser(activity));
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void outfitDetailRefusesUnavailableSizesAndClosesOnAFailedArticle() throws Exception {
        MainBottomMenuActivity activity = openOutfitTab("erika.muster", "Erika2024!");
        shadowOf(activity.getMainLooper()).idle();
        ViewPager2 pager = activity.findViewById(R.id.viewPagerOutfits);
        Host.waitFor(() -> pager.getAdapter().getItemCount() == 4);

        // Trousers in colour 210 have no size 38: tapping it keeps the choice open and the order disabled
        OutfitDetailBottomSheet sheet = openOutfit(activity, 2);
        View trousers = ((ViewGroup) sheet.requireView().findViewById(R.id.linearLayoutItems)).getChildAt(1);
        // Position 1 of the trousers' size list is size 38, which colour 210 lacks.
        DialogFragment sizes = chooseSize(activity, trousers, 1);
        // The tap is refused, so the choice sheet is still added and the size field stays empty.
        assertTrue(sizes.isAdded());
        assertEquals("", text(trousers, R.id.edtSizeSelection));
        assertFalse(sheet.requireView().findViewById(R.id.buttonOrder).isEnabled());
        sizes.dismiss();
        sheet.dismiss();
        // Idling lets both dismissals complete, so the next openOutfit's lookup by tag finds the
        // new sheet rather than this one.
        shadowOf(activity.getMainLooper()).idle();

        // "Office look" has the T-shirt in a colour the catalogue no longer has: not available, no size to choose
        OutfitDetailBottomSheet office = openOutfit(activity, 1);
        View shirt = ((ViewGroup) office.requireView().findViewById(R.id.linearLayoutItems)).getChildAt(1);
        // An article whose colour is gone shows the placeholder in place of its colour
        // description.
        assertEquals(activity.getString(R.string.outfit_not_available_placeholder), text(shirt, R.id.textViewColorDesc));
        assertFalse(shirt.findViewById(R.id.edtSizeSelection).hasOnClickListeners());
        office.dismiss();
        shadowOf(activity.getMainLooper()).idle();

        // "Archive look" refers to an article the catalogue no longer has: server error, OK closes the sheet
        OutfitDetailBottomSheet archive = openOutfit(activity, 3);
        // openOutfit has already returned because the progress bar also hides on failure; the
        // error dialog is awaited separately.
        AlertDialog error = waitForAlert();
        assertEquals(activity.getString(R.string.errorServerMessage), message(error));
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        // Confirming the error removes the detail sheet from the fragment manager.
        assertFalse(archive.isAdded());
    }

    /** Stores a login the stand-in accepted (as the login screen does), then opens the main screen's outfit tab, which starts loading. */
    private MainBottomMenuActivity openOutfitTab(String user, String password) throws Exception {
        Host.logIn(user, password);
        // setup() creates, starts, resumes and shows the activity before the tab is tapped.
        main = Robolectric.buildActivity(MainBottomMenuActivity.class).setup();
        MainBottomMenuActivity activity = main.get();
        activity.findViewById(R.id.menu_outfit_btn).performClick();
        // Running the pending transaction attaches the outfit fragment now, so its load starts
        // before the caller goes on.
        activity.getSupportFragmentManager().executePendingTransactions(); // the outfits are loading
        return activity;
    }

    /** Taps the pager's page of the outfit and waits until the detail sheet has a row per article (or an error). */
    private OutfitDetailBottomSheet openOutfit(MainBottomMenuActivity activity, int position) throws Exception {
        ViewPager2 pager = activity.findViewById(R.id.viewPagerOutfits);
        // Jumping without smooth scrolling puts the page in place at once, so its holder can be
        // laid out.
        pager.setCurrentItem(position, false);
        // ViewPager2's first child is its internal RecyclerView, whose holder for the position is
        // awaited and then tapped.
        Host.waitFor(() -> ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(position) != null);
        ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(activity.getMainLooper()).idle();
        OutfitDetailBottomSheet sheet = (OutfitDetailBottomSheet) activity.getSupportFragmentManager()
                .findFragmentByTag(OutfitDetailBottomSheet.TAG);
        // The progress bar hides once the rows are built or an error came, so callers get either a
        // complete sheet or a showing error.
        Host.waitFor(() -> sheet.requireView().findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return sheet;
    }

    /** Taps the row's size field and the size at the position in the size choice; returns the choice sheet. */
    private DialogFragment chooseSize(MainBottomMenuActivity activity, View row, int position) throws Exception {
        row.findViewById(R.id.edtSizeSelection).performClick();
        shadowOf(activity.getMainLooper()).idle();
        // The tag "OutfitSizeChoiceBottomSheet" has to match the app's tag; the choice sheet is
        // returned so callers can check whether a tap closed it.
        DialogFragment choice = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("OutfitSizeChoiceBottomSheet");
        RecyclerView list = choice.requireView().findViewById(R.id.listViewChoice);
        Host.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(activity.getMainLooper()).idle();
        return choice;
    }

    private static AlertDialog waitForAlert() throws Exception {
        // Both checks are needed: the newest dialog has to be an AlertDialog and still showing, so
        // a dismissed earlier alert is not returned.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String item(JSONObject item) throws Exception {
        // Builds "model/colour/size", for example "10234503/330/SM", so one assert compares all
        // three codes.
        return item.getString("model_code") + "/" + item.getString("color_code") + "/" + item.getString("size_id");
    }

    /** The stand-in's most recent order. */
    private JSONObject lastOrder() throws Exception {
        try (InputStream in = new URL(service.loadB2BSServerURL(context) + "/admin/orders").openStream()) {
            // The delimiter "\A" matches only at the start of input, so next() returns the whole
            // response body.
            JSONObject orders = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONObject("orders");
            JSONObject last = null;
            // Keeps the entry whose key comes last in iteration order as the newest order; with no
            // orders the result is null.
            for (java.util.Iterator<String> keys = orders.keys(); keys.hasNext(); ) {
                last = orders.getJSONObject(keys.next());
            }
            return last;
        }
    }
}
