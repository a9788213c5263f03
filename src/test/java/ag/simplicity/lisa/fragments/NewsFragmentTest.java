package ag.simplicity.lisa.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ag.simplicity.lisa.Host;
import ag.simplicity.lisa.LisaApplication;
import ag.simplicity.lisa.MainBottomMenuActivity;
import ag.simplicity.lisa.R;
import ag.simplicity.lisa.adapters.NewsRecyclerViewAdapter;
import ag.simplicity.lisa.service.WarehouseService;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;


/** J7 news feed: pages of 7 from the stand-in's feed, cards, tap to the portal or buyer tab, badge reset, errors. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NewsFragmentTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final WarehouseService service = WarehouseService.sharedInstance;

    @Before
    public void setUp() throws Exception {
        Host.startProviders();
    }

    @Test
    public void feedPagesResetTheBadgesAndAPortalCardOpensThePortal() throws Exception {
        service.increaseNewsBadgeCount(context, 3);
        LisaApplication.setBadgeCount(context, 3);
        MainBottomMenuActivity activity = openNews("erika.muster", "Erika2024!");
        RecyclerView list = activity.findViewById(R.id.recyclerViewNews);
        NewsRecyclerViewAdapter adapter = (NewsRecyclerViewAdapter) list.getAdapter();
        Host.waitFor(() -> adapter.getItemCount() == 7);
        assertEquals(7, adapter.getItemCount());
        assertEquals("Spring collection has arrived", adapter.getItem(0).getTitle());
        assertEquals(0, service.loadNewsBadge(context));
        assertEquals(0, LisaApplication.getBadgeCount(context));
        BottomNavigationView navigation = activity.findViewById(R.id.bottom_navigation_view);
        assertFalse(navigation.getOrCreateBadge(R.id.menu_news_btn).isVisible());

        // Scrolling to the end brings page 2: the last three items of the opus feed (the other brand's item is left out)
        scrollToEnd(list);
        Host.waitFor(() -> adapter.getItemCount() == 10);
        assertEquals(10, adapter.getItemCount());
        assertEquals("Visual merchandising update", adapter.getItem(9).getTitle());

        // "New window display guide" is a portal card
        holder(list, 3).itemView.performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(R.id.menu_vmc_btn, navigation.getSelectedItemId());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof VMCFragment);
    }

    @Test
    public void eachScrollToTheEndAsksForTheNextPage() throws Exception {
        // the app goes to the background while the first page is on its way: back in front, the page is there
        Host.logIn("erika.muster", "Erika2024!");
        ActivityController<MainBottomMenuActivity> controller = launch().pause().stop();
        MainBottomMenuActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.recyclerViewNews);
        controller.restart().resume();
        Host.waitFor(() -> list.getAdapter().getItemCount() == 7);
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        scrollToEnd(list);
        Host.waitFor(() -> list.getAdapter().getItemCount() == 10);
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(10, list.getAdapter().getItemCount());

        // Page 3 is asked for too: the feed server is down now, so the request shows the server error
        outage("news.example", 503);
        try {
            scrollToEnd(list);
            assertEquals(activity.getString(R.string.errorServerMessage), message(waitForAlert()));
        } finally {
            outage("news.example", null);
        }
        assertEquals(10, list.getAdapter().getItemCount());
    }

    @Test
    public void cardsFollowImageSizeArticlesAndHighlight() throws Exception {
        MainBottomMenuActivity activity = openNews("erika.muster", "Erika2024!");
        RecyclerView list = activity.findViewById(R.id.recyclerViewNews);
        Host.waitFor(() -> list.getAdapter().getItemCount() == 7);

        // 1: large image on top, highlighted
        View large = holder(list, 0).itemView;
        assertEquals(View.VISIBLE, large.findViewById(R.id.imgNewsTop).getVisibility());
        assertEquals(ContextCompat.getColor(context, R.color.colorNewsHighlight),
                ((CardView) large).getCardBackgroundColor().getDefaultColor());
        // 2: small image on the right (a quarter of the width), plain card
        View small = holder(list, 1).itemView;
        assertEquals(0.25f, percentWidth(small), 0f);
        assertEquals(ContextCompat.getColor(context, android.R.color.white),
                ((CardView) small).getCardBackgroundColor().getDefaultColor());
        // 3: articles make a pager card, one page per article (the second article comes without its image size)
        View pager = holder(list, 2).itemView;
        assertEquals(2, ((ViewPager2) pager.findViewById(R.id.viewpagerNewsProducts)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, pager.findViewById(R.id.indicator).getVisibility());
        // 4: the portal category shows the portal's name
        assertEquals(activity.getString(R.string.vmc_name), text(holder(list, 3).itemView, R.id.txtNewsCategory));
        // 5: no image and no image size: a top card without image
        assertEquals(View.GONE, holder(list, 4).itemView.findViewById(R.id.imgNewsTop).getVisibility());

        // 11 (page 2): another image size puts the image on the right at 46 %
        scrollToEnd(list);
        Host.waitFor(() -> list.getAdapter().getItemCount() == 10);
        assertEquals(0.46f, percentWidth(holder(list, 9).itemView), 0f);
        // 9: an image without its size comes at its own size (the stand-in's 64 pixels), not squeezed to one pixel
        ImageView summer = holder(list, 7).itemView.findViewById(R.id.imgNewsRight);
        Host.waitFor(() -> summer.getDrawable() instanceof BitmapDrawable && width(summer) == 64);
        assertEquals(64, width(summer));
    }

    @Test
    public void cardsOpenTheirTabOnlyWithTheAuthorization() throws Exception {
        // otto.order has neither buyer nor portal authorization: no arrows, taps stay on the news tab
        MainBottomMenuActivity otto = openNews("otto.order", "Otto2024!");
        RecyclerView list = otto.findViewById(R.id.recyclerViewNews);
        Host.waitFor(() -> list.getAdapter().getItemCount() == 7);
        assertEquals(View.GONE, holder(list, 1).itemView.findViewById(R.id.imgArrowMoreRight).getVisibility());
        assertEquals(View.GONE, holder(list, 3).itemView.findViewById(R.id.imgArrowMore).getVisibility());
        holder(list, 1).itemView.performClick();
        holder(list, 3).itemView.performClick();
        shadowOf(otto.getMainLooper()).idle();
        assertEquals(R.id.menu_news_btn, ((BottomNavigationView) otto.findViewById(R.id.bottom_navigation_view)).getSelectedItemId());
        assertTrue(otto.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof NewsFragment);

        // bea.buyer has the buyer authorization: the hotseller card shows its arrow and opens the buyer tab
        MainBottomMenuActivity bea = openNews("bea.buyer", "Bea2024!");
        RecyclerView beaList = bea.findViewById(R.id.recyclerViewNews);
        Host.waitFor(() -> beaList.getAdapter().getItemCount() == 7);
        assertEquals(View.VISIBLE, holder(beaList, 1).itemView.findViewById(R.id.imgArrowMoreRight).getVisibility());
        holder(beaList, 1).itemView.performClick();
        shadowOf(bea.getMainLooper()).idle();
        assertEquals(R.id.menu_buyer_btn, ((BottomNavigationView) bea.findViewById(R.id.bottom_navigation_view)).getSelectedItemId());
    }

    @Test
    public void connectionAndServerErrorsShowTheirDialogsAndKeepTheBadge() throws Exception {
        service.increaseNewsBadgeCount(context, 2);
        outage("news.example", 0);
        try {
            MainBottomMenuActivity offline = openNews("erika.muster", "Erika2024!");
            assertEquals(offline.getString(R.string.errorInternetConnectionMessage), message(waitForAlert()));
            assertEquals(View.GONE, offline.findViewById(R.id.progressBar).getVisibility());
            waitForAlert().dismiss();

            outage("news.example", 503);
            MainBottomMenuActivity failing = launch().get();
            assertEquals(failing.getString(R.string.errorServerMessage), message(waitForAlert()));
            assertEquals(0, ((RecyclerView) failing.findViewById(R.id.recyclerViewNews)).getAdapter().getItemCount());
        } finally {
            outage("news.example", null);
        }
        assertEquals(2, service.loadNewsBadge(context));
    }

    /** Stores the login the stand-in answers for the user, as the login screen does, and opens the main screen. */
    private MainBottomMenuActivity openNews(String user, String password) throws Exception {
        Host.logIn(user, password);
        return launch().get();
    }

    /**
     * Android creates, starts and resumes the activity and attaches its window within one main-thread message, so the
     * feed's answer (posted to the main thread) finds the news list on screen. Robolectric runs the main looper between
     * those steps, so the window is attached first here.
     */
    private static ActivityController<MainBottomMenuActivity> launch() {
        return Robolectric.buildActivity(MainBottomMenuActivity.class).create().visible().start().postCreate(null).resume()
                .topActivityResumed(true);
    }

    /** Takes the feed host down (503, or 0 for an unreachable server) or back up (null) at the stand-in. */
    private void outage(String host, Integer status) throws Exception {
        Host.post(service.loadB2BSServerURL(context) + "/admin/outage", "{\"host\":\"" + host + "\",\"status\":" + status + "}");
    }

    /** A user's drag to the end of the list. */
    private static void scrollToEnd(RecyclerView list) {
        list.scrollBy(0, 100000);
        shadowOf(list.getContext().getMainLooper()).idle();
    }

    private static RecyclerView.ViewHolder holder(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(list.getContext().getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position);
    }

    private static float percentWidth(View card) {
        return ((ConstraintLayout.LayoutParams) card.findViewById(R.id.imgNewsRight).getLayoutParams()).matchConstraintPercentWidth;
    }

    private static int width(ImageView image) {
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static AlertDialog waitForAlert() throws Exception {
        Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
