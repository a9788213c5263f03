package ag.simplicity.lisa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ag.simplicity.lisa.service.WarehouseService;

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

/** J1 start and J2 log in, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.startProviders();
    }

    @Test
    public void withoutStoredLoginTheLoginFormShows() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.edtEmail).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.edtPassword).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void validCredentialsOpenTheMainScreen() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.edtEmail)).setText("erika.muster");
        ((TextView) activity.findViewById(R.id.edtPassword)).setText("Erika2024!");
        activity.findViewById(R.id.btnSignIn).performClick();
        Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainBottomMenuActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("erika.muster", WarehouseService.sharedInstance.loadLoginUser(activity));
        assertTrue(WarehouseService.sharedInstance.loadBuyerAuthorization(activity));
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
