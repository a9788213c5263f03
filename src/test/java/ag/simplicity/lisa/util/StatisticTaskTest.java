/*
 * Checks that statistic posts reach the server with the right area for the user who sent them.
 * Each test creates a user through the server's admin endpoint and stores that login. It then
 * opens main screens or calls StatisticTask directly. Finally it polls the server's statistics
 * list until that user's expected number of entries is there. Because the entries can arrive in
 * any order, they are read back sorted and compared as a whole list.
 */
package ag.simplicity.lisa.util;

import static org.junit.Assert.assertEquals;

import ag.simplicity.lisa.Host;
import ag.simplicity.lisa.LoginActivity;
import ag.simplicity.lisa.MainBottomMenuActivity;
import ag.simplicity.lisa.R;
import ag.simplicity.lisa.service.WarehouseService;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

/** J21 usage statistics: the main screen's screens post their area, recorded by the stand-in per user. */
@RunWith(RobolectricTestRunner.class)
public class StatisticTaskTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The shared service supplies, through loadB2BSServerURL(context), the base URL for both the
     * user and the statistics admin calls.
     */
    private final WarehouseService service = WarehouseService.sharedInstance;

    @Before
    public void setUp() throws Exception {
        // Runs before every test so the admin and statistics endpoints answer.
        Host.startProviders();
    }

    @Test
    public void eachScreenPostsItsArea() throws Exception {
        // The user may order and use vmc, so the main screen shows the vmc button; opening the
        // screen records "news" and the click records "vmp".
        logIn("stella.stat", "{\"order\":true,\"vmc\":true}");
        MainBottomMenuActivity activity = Robolectric.buildActivity(MainBottomMenuActivity.class).setup().get();
        activity.findViewById(R.id.menu_vmc_btn).performClick();
        // Posts arrive asynchronously, so comparing without waiting for both entries could see
        // only one.
        Host.waitFor(() -> areas("stella.stat").size() == 2);
        assertEquals(List.of("news", "vmp"), areas("stella.stat"));
    }

    @Test
    public void onlyTheMainScreenSendsAndNotWhileItCloses() throws Exception {
        logIn("sven.stat", "{\"order\":true}");
        // Sent from the login screen, this records nothing, and DETAIL from the finished main
        // screen records nothing either; each of the two main screens built still records its
        // "news" on opening.
        StatisticTask.Companion.sendStatisticInfo(StatisticType.SEARCH, Robolectric.buildActivity(LoginActivity.class).setup().get());
        MainBottomMenuActivity closing = Robolectric.buildActivity(MainBottomMenuActivity.class).setup().get();
        closing.finish();
        StatisticTask.Companion.sendStatisticInfo(StatisticType.DETAIL, closing);
        StatisticTask.Companion.sendStatisticInfo(StatisticType.ORDER, Robolectric.buildActivity(MainBottomMenuActivity.class).setup().get());
        // the news screen of each main screen, and the order
        Host.waitFor(() -> areas("sven.stat").size() == 3);
        // Sorting puts both "news" entries before "order".
        assertEquals(List.of("news", "news", "order"), areas("sven.stat"));
    }

    /** Creates the user at the stand-in and stores its login as the login screen does. */
    private void logIn(String user, String authorizations) throws Exception {
        // The authorizations text is inserted into the body as raw JSON, so callers must pass a
        // valid JSON object.
        String url = service.loadB2BSServerURL(context);
        Host.post(url + "/admin/user", "{\"user\":\"" + user + "\",\"password\":\"Stat2024!\",\"authorizations\":" + authorizations + "}");
        // Runs only after the server knows the user, so the stored login belongs to an existing
        // account.
        Host.logIn(user, "Stat2024!");
    }

    /** The areas the stand-in recorded for the user, sorted. */
    private List<String> areas(String user) {
        List<String> areas = new ArrayList<>();
        // The "\\A" delimiter makes the Scanner return the whole response as one token, parsed as
        // one array.
        try (InputStream in = new URL(service.loadB2BSServerURL(context) + "/admin/statistics").openStream()) {
            JSONArray all = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            for (int i = 0; i < all.length(); i++) {
                JSONObject entry = all.getJSONObject(i);
                // Entries of other users from other tests stay on the server and are skipped here.
                if (user.equals(entry.getString("user"))) {
                    areas.add(entry.getString("area"));
                }
            }
            Collections.sort(areas); // the requests run in parallel
        } catch (Exception e) {
            // Turns read or parse failures, which the polling lambda cannot throw as checked
            // exceptions, into a test failure.
            throw new AssertionError(e);
        }
        return areas;
    }
}
