package ag.simplicity.lisa;

import static ag.simplicity.lisa.LoginActivityTest.shownDialogMessage;
import static ag.simplicity.lisa.LoginActivityTest.signIn;
import static ag.simplicity.lisa.LoginActivityTest.standInUser;
import static org.junit.Assert.assertEquals;

import ag.simplicity.lisa.service.WarehouseService;

import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J3 change of the default password, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest {

    @Before
    public void setUp() throws Exception {
        // Firebase and the manifest's content providers are set up before any activity is built.
        Host.startProviders();
    }

    @Test
    public void defaultPasswordIsChangedAndTheNextLoginUsesTheNewOne() throws Exception {
        standInUser("{\"user\": \"neu.kollege\", \"password\": \"start123\", \"authorizations\": {\"order\": true}}");
        LoginActivity form = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ChangePasswordActivity activity = Robolectric.buildActivity(ChangePasswordActivity.class,
                signIn(form, "neu.kollege", "start123")).setup().get();
        // The sign-in intent carries a user who signed in with the default password, so the
        // old-password field arrives filled with it. enter is then given null to keep it.
        assertEquals(WarehouseService.DEFAULT_PASS, text(activity, R.id.edtOldPassword));
        enter(activity, null, "Sommer2024", "Sommer2024");
        // The screen is finished by background work, and waitFor gives it at most 200 rounds of 50
        // ms.
        Host.waitFor(activity::isFinishing);
        // What gets stored is the SHA-1 of the new password, not the clear text.
        assertEquals(WarehouseService.SHA1("Sommer2024"), WarehouseService.sharedInstance.loadLoginPass(activity));
        // back at the login form, the next login takes the new password
        assertEquals(MainBottomMenuActivity.class.getName(),
                signIn(form, "neu.kollege", "Sommer2024").getComponent().getClassName());
    }

    @Test
    public void checksRunInOrderAndServerAnswersShowTheirDialogs() throws Exception {
        standInUser("{\"user\": \"pw.regeln\", \"password\": \"Alt12345\", \"authorizations\": {\"order\": true}}");
        signIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), "pw.regeln", "Alt12345");
        // Built without the sign-in intent, so the old-password field starts empty and must be
        // typed.
        ChangePasswordActivity activity = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        assertEquals("", text(activity, R.id.edtOldPassword));
        // Each attempt breaks only the next check in line. Here the old password lacks its last
        // digit, so the old-password message comes first.
        enter(activity, "Alt1234", "Neu12345", "Neu12345");
        // No waiting here: these checks have their dialog up right after the click, before
        // anything is sent.
        assertEquals(activity.getString(R.string.infoNoValidPasswordMessage), shownDialogMessage());
        enter(activity, "Alt12345", " abcd ", " abcd ");
        assertEquals(activity.getString(R.string.infoInvalidNewPasswordLengthMessage), shownDialogMessage());
        enter(activity, "Alt12345", "start123", "start123");
        assertEquals(activity.getString(R.string.infoInvalidNewPasswordMessage), shownDialogMessage());
        enter(activity, "Alt12345", "Neu12345", "Neu54321");
        assertEquals(activity.getString(R.string.infoNoEqualNewPasswordInputMessage), shownDialogMessage());
        // the backend refuses the current password as the new one
        answer(activity, "Alt12345", R.string.errorChangePasswordMessage);
        // the password was changed elsewhere: the stored one is no longer accepted
        standInUser("{\"user\": \"pw.regeln\", \"password\": \"Anders123\"}");
        answer(activity, "Neu12345", R.string.errorUnauthorizedLoginMessage);
        // Neither refusal touched the stored login, which still holds the hash of the old
        // password.
        assertEquals(WarehouseService.SHA1("Alt12345"), WarehouseService.sharedInstance.loadLoginPass(activity));
    }

    private static void answer(ChangePasswordActivity activity, String newPassword, int message) throws Exception {
        // The previous dialog must go first; otherwise shownDialogMessage would still find it
        // showing and the wait would stop at once.
        ShadowDialog.getLatestDialog().dismiss();
        enter(activity, "Alt12345", newPassword, newPassword);
        // The backend's answer comes through background work, so its dialog shows only after the
        // looper has run.
        Host.waitFor(() -> shownDialogMessage() != null);
        assertEquals(activity.getString(message), shownDialogMessage());
    }

    /**
     * A null old password leaves the field as it is, such as the prefilled default.
     */
    private static void enter(ChangePasswordActivity activity, String old, String newPassword, String repeat) {
        if (old != null) {
            ((TextView) activity.findViewById(R.id.edtOldPassword)).setText(old);
        }
        ((TextView) activity.findViewById(R.id.edtNewPassword)).setText(newPassword);
        ((TextView) activity.findViewById(R.id.edtNewPasswordRepeat)).setText(repeat);
        activity.findViewById(R.id.btnChangePassword).performClick();
    }

    private static String text(ChangePasswordActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
