package ag.simplicity.lisa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ag.simplicity.lisa.fragments.CameraPermissionFragment;
import ag.simplicity.lisa.service.WarehouseService;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** J1 start and J2 log in, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() throws Exception {
        // Firebase and the manifest's providers must exist before any activity is built, as on a
        // device.
        Host.startProviders();
    }

    @Test
    public void withoutStoredLoginTheLoginFormShows() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With no stored login, both fields show and no other screen is started.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.edtEmail).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.edtPassword).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void validCredentialsOpenTheMainScreen() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.edtEmail)).setText("erika.muster");
        ((TextView) activity.findViewById(R.id.edtPassword)).setText("Erika2024!");
        // The click only starts the request. waitFor lets the looper and the clock run until the
        // answer has started the next screen.
        activity.findViewById(R.id.btnSignIn).performClick();
        Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // get, unlike peek, takes the intent off the queue.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainBottomMenuActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("erika.muster", WarehouseService.sharedInstance.loadLoginUser(activity));
        assertTrue(WarehouseService.sharedInstance.loadBuyerAuthorization(activity));
        // the camera is not granted yet: the main screen asks for it first
        MainBottomMenuActivity main = Robolectric.buildActivity(MainBottomMenuActivity.class, next).setup().get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof CameraPermissionFragment);
    }

    @Test
    public void storedLoginSkipsTheFormAndForwardsTheNotification() throws Exception {
        // signIn leaves the login stored, as a real sign-in does.
        signIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), "erika.muster", "Erika2024!");
        // A notification tap starts the login screen with a topic and a badge extra.
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra(WarehouseService.NOTIFICATION_TOPIC_KEY, "hotseller").putExtra(WarehouseService.NOTIFICATION_BADGE_KEY, "1");
        ActivityController<LoginActivity> shortcut = Robolectric.buildActivity(LoginActivity.class, tap).setup();
        LoginActivity restarted = shortcut.get();
        // With a stored login the form is never laid out, so its fields cannot be found.
        assertNull(restarted.findViewById(R.id.edtEmail));
        Intent next = shadowOf(restarted).getNextStartedActivity();
        assertEquals(MainBottomMenuActivity.class.getName(), next.getComponent().getClassName());
        // The topic extra is passed on to the main screen.
        assertEquals("hotseller", next.getStringExtra(WarehouseService.NOTIFICATION_TOPIC_KEY));
        // back from the main menu: the screen without a form closes instead of showing blank
        shortcut.pause().stop().restart();
        assertTrue(restarted.isFinishing());
    }

    @Test
    public void storedLoginIsNotUsedAfterAnUpdateNorWithTheDefaultPassword() throws Exception {
        // a login stored by an older version of the app: deleted, the form shows
        WarehouseService service = WarehouseService.sharedInstance;
        // User and password are stored without the update information that Host.logIn saves first,
        // so the login screen does not accept them.
        service.saveLoginUser(RuntimeEnvironment.getApplication(), "erika.muster");
        service.saveLoginPass(RuntimeEnvironment.getApplication(), service.retrieveHashedPassword("Erika2024!"));
        LoginActivity updated = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNull(shadowOf(updated).getNextStartedActivity());
        assertNotNull(updated.findViewById(R.id.edtEmail));
        // The rejected login was deleted, not just ignored.
        assertNull(service.loadLoginUser(updated));
        // a user who left the change of the default password: the next start asks for the login again
        standInUser("{\"user\": \"neu.login\", \"password\": \"start123\", \"authorizations\": {\"order\": true}}");
        // Signing in with the default password leads to the change-password screen instead of the
        // main screen.
        Intent change = signIn(updated, "neu.login", "start123");
        assertEquals(ChangePasswordActivity.class.getName(), change.getComponent().getClassName());
        // The login saved by that sign-in does not skip the form on the next start, since the
        // password was never changed.
        LoginActivity restarted = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNull(shadowOf(restarted).getNextStartedActivity());
        assertNotNull(restarted.findViewById(R.id.edtEmail));
    }

    @Test
    public void wrongPasswordServerErrorAndNoConnectionShowTheirMessages() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.edtEmail)).setText("erika.muster");
        TextView password = activity.findViewById(R.id.edtPassword);
        password.setText("Erika2023!");
        activity.findViewById(R.id.btnSignIn).performClick();
        TextInputLayout layoutPassword = activity.findViewById(R.id.layoutPassword);
        // The refusal shows on the password field's layout, not in a dialog.
        Host.waitFor(() -> layoutPassword.getError() != null);
        assertEquals(activity.getString(R.string.errorUnauthorizedLoginMessage), layoutPassword.getError().toString());
        // The sign-in button stays disabled here, so the next attempts submit through the
        // keyboard's Done action on the password field.
        assertTrue(!activity.findViewById(R.id.btnSignIn).isEnabled());
        // a server that does not know the login path answers 404
        WarehouseService.sharedInstance.saveB2BServerURL(activity, "https://www.wholesale.example/api/v0");
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Host.waitFor(() -> shownDialogMessage() != null);
        assertEquals(activity.getString(R.string.errorServerMessage), shownDialogMessage());
        // Dismissed, so that the next wait sees only the new dialog.
        ShadowDialog.getLatestDialog().dismiss();
        // A host that cannot be resolved gives the connection message rather than the server one.
        WarehouseService.sharedInstance.saveB2BServerURL(activity, "https://offline.wholesale.invalid");
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Host.waitFor(() -> shownDialogMessage() != null);
        assertEquals(activity.getString(R.string.errorInternetConnectionMessage), shownDialogMessage());
        // None of the three failures left the login screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Types the credentials into the login form, signs in and returns the screen the app opens next. */
    public static Intent signIn(LoginActivity form, String user, String password) throws Exception {
        ((TextView) form.findViewById(R.id.edtEmail)).setText(user);
        ((TextView) form.findViewById(R.id.edtPassword)).setText(password);
        form.findViewById(R.id.btnSignIn).performClick();
        // Waits up to 200 rounds of 50 ms. peek leaves the intent queued, so the check does not
        // consume it, and null is returned if no screen starts.
        Host.waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
        // Taking the intent here keeps it out of a later assertion on the same activity.
        return shadowOf(form).getNextStartedActivity();
    }

    /** Creates or changes a user of the backend stand-in (its POST /admin/user). */
    public static void standInUser(String json) throws Exception {
        assertEquals(200, Host.post("https://www.wholesale.example/admin/user", json).getResponseCode());
    }

    /** The message of the message dialog showing now, or null. */
    public static String shownDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog stays the latest one, so isShowing is what tells a closed dialog from
        // a shown one. A dialog without the standard message view gives null as well.
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    @Test
    public void emptyFieldsShowTheMissingCredentialsError() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.edtPassword)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(activity.getString(R.string.infoMissingCredentialsMessage),
                ((TextInputLayout) activity.findViewById(R.id.layoutPassword)).getError().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
