package ag.simplicity.lisa;

import static ag.simplicity.lisa.LoginActivityTest.signIn;
import static ag.simplicity.lisa.LoginActivityTest.standInUser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ag.simplicity.lisa.fragments.BuyerSearchFragment;
import ag.simplicity.lisa.fragments.NewsFragment;
import ag.simplicity.lisa.fragments.OutfitFragment;
import ag.simplicity.lisa.fragments.VMCFragment;
import ag.simplicity.lisa.service.WarehouseService;

import android.content.Intent;
import android.os.Looper;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J4 main screen: tabs by authorization, re-checked on resume; news badge; notification topic; back; bar. */
@RunWith(RobolectricTestRunner.class)
public class MainBottomMenuActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.startProviders();
    }

    @Test
    public void tabsFollowTheAuthorizationsAndTheNewsBadgeFollowsTheBroadcast() throws Exception {
        // a user name with a plus sign, as e-mail addresses have, is sent form-encoded
        standInUser("{\"user\": \"tab+nutzer@shop.example\", \"password\": \"Tab12345\", \"authorizations\": {\"order\": true}}");
        Intent next = signIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), "tab+nutzer@shop.example", "Tab12345");
        ActivityController<MainBottomMenuActivity> controller = Robolectric.buildActivity(MainBottomMenuActivity.class, next).setup();
        MainBottomMenuActivity main = controller.get();
        // An order authorization alone gives the news and order tabs.
        assertEquals(Arrays.asList(R.id.menu_news_btn, R.id.menu_order_btn), tabs(main));
        // Only one re-check runs at a time, so the one started by the first resume must end before
        // the next resume can start another.
        Host.waitFor(() -> !checking(main));
        // the backend grants the buyer catalogue; the next resume shows its tab
        standInUser("{\"user\": \"tab+nutzer@shop.example\", \"authorizations\": {\"buyer\": true}}");
        controller.pause().resume();
        // The buyer tab appears only once the re-check's answer has been applied.
        Host.waitFor(() -> tabs(main).size() == 3);
        assertEquals(Arrays.asList(R.id.menu_news_btn, R.id.menu_order_btn, R.id.menu_buyer_btn), tabs(main));
        // Rebuilding the tabs keeps the news tab selected.
        assertEquals(R.id.menu_news_btn, bar(main).getSelectedItemId());
        // a push message arrives while the order tab is shown
        bar(main).findViewById(R.id.menu_order_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The badge arrives here as an int extra, while the notification taps in these tests carry
        // it as a string.
        main.sendBroadcast(new Intent("ag.simplicity.lisa.service.receiver").putExtra(WarehouseService.NOTIFICATION_BADGE_KEY, 2));
        shadowOf(Looper.getMainLooper()).idle();
        // The count is both stored and shown on the news tab, although the order tab is the one in
        // front.
        assertEquals(2, WarehouseService.sharedInstance.loadNewsBadge(main));
        assertTrue(bar(main).getBadge(R.id.menu_news_btn).isVisible());
    }

    @Test
    public void notificationTopicOpensItsTabWhenTheUserMayUseIt() throws Exception {
        signIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), "erika.muster", "Erika2024!");
        // erika.muster has the buyer authorization, so each topic opens its own tab.
        assertEquals(BuyerSearchFragment.class, shownAfter("hotseller"));
        assertEquals(VMCFragment.class, shownAfter("vmp-vmc"));
        assertEquals(NewsFragment.class, shownAfter("information"));
        standInUser("{\"user\": \"ohne.buyer\", \"password\": \"Ohne1234\", \"authorizations\": {\"order\": true}}");
        // A stored login makes the login screen skip its form, so it is deleted before signing in
        // as another user.
        WarehouseService.sharedInstance.deleteLoginData(RuntimeEnvironment.getApplication());
        signIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), "ohne.buyer", "Ohne1234");
        // For a user with only the order authorization, the booster topic falls back to the news
        // tab.
        assertEquals(NewsFragment.class, shownAfter("booster"));
    }

    @Test
    public void backIsIgnoredOnTheOutfitTab() throws Exception {
        Intent next = signIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), "otto.order", "Otto2024!");
        MainBottomMenuActivity main = Robolectric.buildActivity(MainBottomMenuActivity.class, next).setup().get();
        // The camera permission screen comes first, and skipping it brings up the tabs.
        main.findViewById(R.id.btnSkipPermission).performClick();
        bar(main).findViewById(R.id.menu_outfit_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Back on the outfit tab neither changes the fragment nor finishes the activity.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(OutfitFragment.class, shown(main).getClass());
        assertFalse(main.isFinishing());
    }

    private static Class<?> shownAfter(String topic) {
        // The screen opens straight from a notification tap and relies on the login that the
        // calling test stored.
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), MainBottomMenuActivity.class)
                .putExtra(WarehouseService.NOTIFICATION_TOPIC_KEY, topic).putExtra(WarehouseService.NOTIFICATION_BADGE_KEY, "1");
        MainBottomMenuActivity main = Robolectric.buildActivity(MainBottomMenuActivity.class, tap).setup().get();
        // Lets the topic's fragment transaction commit before the container is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shown(main).getClass();
    }

    static androidx.fragment.app.Fragment shown(MainBottomMenuActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    static BottomNavigationView bar(MainBottomMenuActivity main) {
        return main.findViewById(R.id.bottom_navigation_view);
    }

    private static List<Integer> tabs(MainBottomMenuActivity main) {
        List<Integer> ids = new ArrayList<>();
        // Ids in the menu's own order.
        for (int i = 0; i < bar(main).getMenu().size(); i++) {
            ids.add(bar(main).getMenu().getItem(i).getItemId());
        }
        return ids;
    }

    /** Whether the permission re-check of the last resume is still running (one runs at a time). */
    private static boolean checking(MainBottomMenuActivity main) {
        try {
            // The field is private, so it is read by reflection, and a null task means that no
            // re-check is running.
            Field task = MainBottomMenuActivity.class.getDeclaredField("mAuthTask");
            task.setAccessible(true);
            return task.get(main) != null;
        } catch (ReflectiveOperationException e) {
            // A field that cannot be found or read fails the test rather than giving an answer.
            throw new AssertionError(e);
        }
    }
}
