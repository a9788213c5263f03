/*
 * Tests the update check against a store version set through the server's admin appstore endpoint.
 * One test signs in and opens the main screen twice with the same intent: the first time a dialog
 * offers the new version and its positive button opens the store page, and the second time no
 * dialog appears. The other test runs UpdateChecker directly with higher, lower and non-numeric
 * versions. After each test the store version goes back to 4.2.0, so the tests do not depend on
 * their order.
 */
package ag.simplicity.lisa.util;

import static ag.simplicity.lisa.LoginActivityTest.shownDialogMessage;
import static ag.simplicity.lisa.LoginActivityTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ag.simplicity.lisa.Host;
import ag.simplicity.lisa.LoginActivity;
import ag.simplicity.lisa.MainBottomMenuActivity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J5 update check once a day, against the app-store page of the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {

    /**
     * Sent to the store endpoint and expected at the end of the store link.
     */
    private static final String PACKAGE = "ag.simplicity.lisa.opus";

    @Before
    public void setUp() throws Exception {
        Host.startProviders();
    }

    @After
    public void restoreStoreVersion() throws Exception {
        // check() leaves other versions behind, and the first test expects 4.2.0 to be offered.
        storeVersion("4.2.0");
    }

    @Test
    public void newerStoreVersionIsOfferedOnTheFirstStartOfTheDay() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Intent next = signIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), "otto.order", "Otto2024!");
        MainBottomMenuActivity main = Robolectric.buildActivity(MainBottomMenuActivity.class, next).setup().get();
        // The check runs off the main thread, so the dialog appears only later.
        Host.waitFor(() -> shownDialogMessage() != null);
        assertTrue(shownDialogMessage().contains("4.2.0"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the main looper handle the click so that the store activity has been started.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + PACKAGE, store.getDataString());
        // the second start of the day does not ask the store again
        ShadowDialog.reset();
        // Uses the same intent again, as a second start on the same day.
        Robolectric.buildActivity(MainBottomMenuActivity.class, next).setup();
        // The absence of a dialog cannot be waited for, so the main looper is idled for 40 rounds
        // of 50 ms, about 2 s, giving any check time to show one.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // ShadowDialog.reset() cleared the first dialog, so any dialog found here would come from
        // the second start.
        assertNull(shownDialogMessage());
    }

    @Test
    public void onlyAHigherVersionNumberIsOffered() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Offering 4.1.10 but not 4.1.5 shows that version parts are compared as numbers: compared
        // as text, "4.1.10" would sort before "4.1.5".
        assertTrue(check(activity, "4.1.10"));
        assertTrue(!check(activity, "4.1.5"));
        assertTrue(!check(activity, "Varies with device"));
    }

    /** Sets the store's version, runs the check to its end and tells whether it offered the update. */
    private static boolean check(LoginActivity activity, String version) throws Exception {
        storeVersion(version);
        ShadowDialog.reset();
        UpdateChecker checker = new UpdateChecker(activity);
        // get() blocks until the background work ends, and the idle then runs what it posted to
        // the main thread, where the dialog would appear.
        checker.execute(PACKAGE).get();
        shadowOf(Looper.getMainLooper()).idle();
        return shownDialogMessage() != null;
    }

    private static void storeVersion(String version) throws Exception {
        // Requiring 200 keeps a failed store update from passing as a check that offered nothing.
        assertEquals(200, Host.post("https://www.wholesale.example/admin/appstore",
                "{\"package\": \"" + PACKAGE + "\", \"version\": \"" + version + "\"}").getResponseCode());
    }
}
