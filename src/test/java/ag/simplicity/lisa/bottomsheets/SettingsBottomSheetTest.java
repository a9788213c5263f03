/*
 * Robolectric tests of the settings sheet that the user menu button opens on the main screen. The
 * tests cover its name texts, the system app-details intent, the app info sheet, password changes
 * that succeed and fail, and logging out. mainScreen signs in through the login form and builds
 * the main activity from the intent that the form starts. open taps a view, drains the main looper
 * and returns the view of the fragment with the given tag. enter fills the password fields, and
 * shown reads the fragment in the main container. Both tests read and rewrite the stored login and
 * server URL in WarehouseService.sharedInstance, so the order of their steps matters.
 */
package ag.simplicity.lisa.bottomsheets;

import static ag.simplicity.lisa.LoginActivityTest.shownDialogMessage;
import static ag.simplicity.lisa.LoginActivityTest.signIn;
import static ag.simplicity.lisa.LoginActivityTest.standInUser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import ag.simplicity.lisa.Host;
import ag.simplicity.lisa.LoginActivity;
import ag.simplicity.lisa.MainBottomMenuActivity;
import ag.simplicity.lisa.R;
import ag.simplicity.lisa.fragments.ConfirmPWChangeFragment;
import ag.simplicity.lisa.fragments.NewsFragment;
import ag.simplicity.lisa.service.FlavorConstants;
import ag.simplicity.lisa.service.WarehouseService;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** J19 settings sheet: names, app settings, app info, change password, log out. */
@RunWith(RobolectricTestRunner.class)
public class SettingsBottomSheetTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every test starts with the providers started afresh.
        Host.startProviders();
    }

    @Test
    public void settingsShowTheUserChangeThePasswordAndLogOut() throws Exception {
        standInUser("{\"user\": \"einst.nutzer\", \"password\": \"Einst2024\", \"name\": \"Erna Einstellung\", \"authorizations\": {\"order\": true}}");
        MainBottomMenuActivity main = mainScreen("einst.nutzer", "Einst2024").get();
        View sheet = open(main, main.findViewById(R.id.btnUserMenu), "SettingsBottomSheet");
        assertEquals("Erna Einstellung", text(sheet, R.id.txtFullUserName));
        assertEquals("einst.nutzer", text(sheet, R.id.txtUserName));
        sheet.findViewById(R.id.txtSettings).performClick();
        // getNextStartedActivity takes the intent off the queue; the settings row must start the
        // system details screen for this app's own package, and no other screen.
        Intent system = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, system.getAction());
        assertEquals("package:" + main.getPackageName(), system.getDataString());
        View info = open(main, sheet.findViewById(R.id.txtAppInfo), "AppInfoBottomSheet");
        assertEquals("Version 4.1.5", text(info, R.id.txtAppVersion));
        info.findViewById(R.id.btnClose).performClick();
        View change = open(main, sheet.findViewById(R.id.txtChangePassword), "ChangePasswordBottomSheet");
        enter(change, "Einst2024", "Herbst2024");
        // The change is answered asynchronously, so the stored password is only checked once the
        // confirmation fragment fills the container.
        Host.waitFor(() -> shown(main) instanceof ConfirmPWChangeFragment);
        // The store keeps a SHA1 hash of the new password, not the plain text, so the expected
        // value is hashed the same way.
        assertEquals(WarehouseService.SHA1("Herbst2024"), WarehouseService.sharedInstance.loadLoginPass(main));
        // The bottom navigation stays hidden while the confirmation shows; finishing brings back
        // the news tab and the navigation.
        assertEquals(View.GONE, main.findViewById(R.id.bottom_navigation_view).getVisibility());
        main.findViewById(R.id.btnPasswordChangeFinish).performClick();
        // Draining the looper runs the posted fragment transaction, so shown returns the news
        // fragment rather than the confirmation.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NewsFragment.class, shown(main).getClass());
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottom_navigation_view).getVisibility());
        // log out: the login is gone; navigating up (which Robolectric leaves to the system) starts the login screen
        open(main, main.findViewById(R.id.btnUserMenu), "SettingsBottomSheet").findViewById(R.id.btnLogout).performClick();
        assertNull(WarehouseService.sharedInstance.loadLoginUser(main));
        // NavUtils reads the parent activity declared for the main screen; Robolectric does not
        // navigate, so the test builds the login activity from that intent itself.
        Intent up = NavUtils.getParentActivityIntent(main);
        assertEquals(LoginActivity.class.getName(), up.getComponent().getClassName());
        assertNotNull(Robolectric.buildActivity(LoginActivity.class, up).setup().get().findViewById(R.id.edtEmail));
    }

    @Test
    public void changePasswordSheetShowsWhyTheBackendDidNotChangeIt() throws Exception {
        MainBottomMenuActivity main = mainScreen("otto.order", "Otto2024!").get();
        View settings = open(main, main.findViewById(R.id.btnUserMenu), "SettingsBottomSheet");
        View change = open(main, settings.findViewById(R.id.txtChangePassword), "ChangePasswordBottomSheet");
        // Old and new password are the same, so the backend refuses the change and the sheet shows
        // errorChangePasswordMessage.
        enter(change, "Otto2024!", "Otto2024!");
        Host.waitFor(() -> shownDialogMessage() != null);
        assertEquals(main.getString(R.string.errorChangePasswordMessage), shownDialogMessage());
        // The first error dialog is closed before the second attempt, so the next message that is
        // read belongs to the new request.
        ShadowDialog.getLatestDialog().dismiss();
        // With the server URL pointing at a host that cannot be reached, the request fails and the
        // connection error message is shown.
        WarehouseService.sharedInstance.saveB2BServerURL(main, "https://offline.wholesale.invalid");
        enter(change, "Otto2024!", "Otto2025!");
        Host.waitFor(() -> shownDialogMessage() != null);
        assertEquals(main.getString(R.string.errorInternetConnectionMessage), shownDialogMessage());
        // Neither failed attempt may touch the stored hash: it still matches the first password.
        assertEquals(WarehouseService.SHA1("Otto2024!"), WarehouseService.sharedInstance.loadLoginPass(main));

        // the app goes to the background while a change is on its way: it is stored, and confirmed back in front
        standInUser("{\"user\": \"hinter.grund\", \"password\": \"Hinter2024\", \"authorizations\": {\"order\": true}}");
        // Restores the server URL changed above and clears the stored login, so the next sign-in
        // starts without the previous user.
        WarehouseService.sharedInstance.saveB2BServerURL(main, FlavorConstants.ServerURL);
        WarehouseService.sharedInstance.deleteLoginData(main);
        ActivityController<MainBottomMenuActivity> controller = mainScreen("hinter.grund", "Hinter2024");
        MainBottomMenuActivity other = controller.get();
        settings = open(other, other.findViewById(R.id.btnUserMenu), "SettingsBottomSheet");
        enter(open(other, settings.findViewById(R.id.txtChangePassword), "ChangePasswordBottomSheet"), "Hinter2024", "Winter2024");
        // The controller is handed over so that awayUntil can drive the activity's lifecycle until
        // the new hash is stored.
        Host.awayUntil(controller, () -> WarehouseService.SHA1("Winter2024").equals(WarehouseService.sharedInstance.loadLoginPass(other)));
        assertEquals(WarehouseService.SHA1("Winter2024"), WarehouseService.sharedInstance.loadLoginPass(other));
        // Back in front, the confirmation of the change is the fragment shown in the container.
        assertEquals(ConfirmPWChangeFragment.class, shown(other).getClass());
    }

    /** Logs in through the login form and opens the main screen on the news tab (camera request skipped). */
    private static ActivityController<MainBottomMenuActivity> mainScreen(String user, String password) throws Exception {
        // signIn returns the intent the login screen starts; the main activity is built with that
        // intent.
        Intent next = signIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), user, password);
        ActivityController<MainBottomMenuActivity> main = Robolectric.buildActivity(MainBottomMenuActivity.class, next).setup();
        // Skipping the camera request and draining the looper leaves the news tab shown before the
        // controller is returned.
        main.get().findViewById(R.id.btnSkipPermission).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Taps the view and returns the view of the sheet it opens. */
    private static View open(MainBottomMenuActivity main, View button, String tag) {
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A tag with no fragment makes findFragmentByTag return null, and the call then fails the
        // test; a fragment without a view makes requireView throw.
        return main.getSupportFragmentManager().findFragmentByTag(tag).requireView();
    }

    /**
     * Types the new password into both the new and the repeat field, so the two always match; only
     * the old password can differ.
     */
    private static void enter(View sheet, String old, String newPassword) {
        ((TextView) sheet.findViewById(R.id.edtOldPassword)).setText(old);
        ((TextView) sheet.findViewById(R.id.edtNewPassword)).setText(newPassword);
        ((TextView) sheet.findViewById(R.id.edtNewPasswordRepeat)).setText(newPassword);
        sheet.findViewById(R.id.btnChangePassword).performClick();
    }

    private static Fragment shown(MainBottomMenuActivity main) {
        // Returns null when nothing has been added to fragmentContainer yet.
        return main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
