package ag.simplicity.lisa.fragments;

import static ag.simplicity.lisa.bottomsheets.OrderSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import ag.simplicity.lisa.Host;
import ag.simplicity.lisa.LoginActivity;
import ag.simplicity.lisa.MainBottomMenuActivity;
import ag.simplicity.lisa.R;
import ag.simplicity.lisa.service.WarehouseService;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J8: product search in the order tab, the results grid and the sold-out screen, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {

    /**
     * A new activity from setUp for each test, shared by its steps.
     */
    private MainBottomMenuActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.startProviders();
        activity = openOrderTab("erika.muster", "Erika2024!");
    }

    @Test
    public void aSoldOutResultOpensTheSoldOutScreenAndDoneReturnsToTheResults() throws Exception {
        RecyclerView grid = search(activity, "dress");
        assertEquals(1, grid.getAdapter().getItemCount());
        View item = grid.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Dress Lina", text(item, R.id.nameTextView));

        item.performClick();
        idle();
        // Tapping a sold-out result swaps the fragment container to the sold-out screen, and its
        // finish button returns to the search.
        assertTrue(shown(activity) instanceof SoldOutDetailFragment);
        activity.findViewById(R.id.buttonSoldOutFinish).performClick();
        idle();
        assertTrue(shown(activity) instanceof SearchFragment);
        // The results survive the round trip: the grid still holds the one dress.
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.listView)).getAdapter().getItemCount());
    }

    @Test
    public void aPhraseNeedsTwoCharactersAndCancelClearsTheResults() throws Exception {
        // A single letter with spaces around it is refused as too short, so the spaces do not
        // count toward the two characters.
        RecyclerView grid = search(activity, " a ");
        assertTrue(dialog().startsWith(activity.getString(R.string.infoNoValidSearchPhraseTitle)));
        assertEquals(0, grid.getAdapter().getItemCount());
        clickOk();

        assertEquals(1, search(activity, "blouse").getAdapter().getItemCount());
        activity.findViewById(R.id.btnCancelSearch).performClick();
        // grid is the same list as in the first search, so cancelling empties the list that showed
        // the blouse result.
        assertEquals(0, grid.getAdapter().getItemCount());
    }

    @Test
    public void noServerShowsTheConnectionErrorAndARejectedLoginAsksToLogInAgain() throws Exception {
        // The .invalid domain never resolves, so the search fails with the connection error rather
        // than a server answer.
        WarehouseService.sharedInstance.saveB2BServerURL(activity, "https://offline.invalid");
        search(activity, "blouse");
        assertTrue(dialog().startsWith(activity.getString(R.string.errorInternetConnectionTitle)));
        clickOk();

        // The reachable URL is restored first, so the next failure comes from the wrong password
        // alone.
        WarehouseService.sharedInstance.saveB2BServerURL(activity, "https://www.wholesale.example");
        WarehouseService.sharedInstance.saveLoginPass(activity, WarehouseService.sharedInstance.retrieveHashedPassword("changed"));
        search(activity, "blouse");
        assertTrue(dialog().startsWith(activity.getString(R.string.errorLoginAgainTitle)));
        clickOk();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Confirming the dialog also clears the stored user along with opening the login screen.
        assertNull(WarehouseService.sharedInstance.loadLoginUser(activity));
    }
}
