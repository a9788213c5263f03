/*
 * Checks the product detail sheet on the order tab: its text fields, photo count, colour circles,
 * the colour and size choice sheets, and the outfit teaser, each reached through the OrderSteps
 * helpers. The first test loads the product while Host.awayUntil keeps the activity in the
 * background, and checks that Order leaves the chosen colour and size in
 * WarehouseService.sharedInstance. The second checks the teaser for two products and that tapping
 * it swaps the detail for the outfit detail. It also checks that an account without the outfit
 * authorization gets no teaser.
 */
package ag.simplicity.lisa.bottomsheets;

import static ag.simplicity.lisa.bottomsheets.OrderSteps.*;
import static org.junit.Assert.*;

import ag.simplicity.lisa.Host;
import ag.simplicity.lisa.MainBottomMenuActivity;
import ag.simplicity.lisa.R;
import ag.simplicity.lisa.service.WarehouseService;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J10: the product detail with photos, colour and size choice, delivery hint and outfit teaser. */
@RunWith(RobolectricTestRunner.class)
public class DetailBottomSheetTest {

    @Before
    public void setUp() throws Exception {
        Host.startProviders();
    }

    private static int circle(RecyclerView colours, int row) {
        // Reads the solid colour of a laid-out colour row's circle. The cast fails if the
        // background is not a GradientDrawable.
        return ((GradientDrawable) colours.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.colorCircle)
                .getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void aChosenColourAndSizeCanBeOrdered() throws Exception {
        MainBottomMenuActivity activity = openOrderTab("erika.muster", "Erika2024!");
        // the app goes to the background while the product loads, and comes back
        search(activity, "blouse").findViewHolderForAdapterPosition(0).itemView.performClick();
        // Runs the pending transaction so the detail fragment can be looked up right after the
        // tap.
        activity.getSupportFragmentManager().executePendingTransactions();
        View detail = sheet(activity, DetailBottomSheet.TAG).requireView();
        // The activity stays in the background until the progress bar is gone. The test then waits
        // for the name before reading the fields.
        Host.awayUntil(main, () -> detail.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        Host.waitFor(() -> text(detail, R.id.textViewProductName).length() > 0);
        assertEquals("10234501 Blouses Delivery: tomorrow €49.95 100 white", String.join(" ",
                text(detail, R.id.textViewProductCode), text(detail, R.id.textViewProductKind),
                text(detail, R.id.textViewAvailability), text(detail, R.id.textViewPrice), text(detail, R.id.edtColorSelection)));
        assertEquals(2, ((ViewPager) detail.findViewById(R.id.image_viewpager)).getAdapter().getCount());
        // Order stays disabled until a size has been chosen.
        assertFalse(detail.findViewById(R.id.buttonOrder).isEnabled());

        detail.findViewById(R.id.edtColorSelection).performClick();
        idle();
        RecyclerView colours = sheet(activity, ColorChoiceBottomSheet.TAG).requireView().findViewById(R.id.listViewChoice);
        // each row's circle keeps its own colour
        assertEquals(Color.WHITE, circle(colours, 0));
        assertEquals(Color.parseColor("#1F2A44"), circle(colours, 1));
        pick(activity, ColorChoiceBottomSheet.TAG, 1);
        assertEquals("520 navy", text(detail, R.id.edtColorSelection));
        // Size row 0 is sold out, so tapping it leaves the size sheet open. Row 1 then picks 38.
        choose(activity, detail.findViewById(R.id.edtSizeSelection), SizeChoiceBottomSheet.TAG, 0);
        assertNotNull("a sold-out size cannot be chosen", sheet(activity, SizeChoiceBottomSheet.TAG));
        pick(activity, SizeChoiceBottomSheet.TAG, 1);
        assertEquals("38", text(detail, R.id.edtSizeSelection));

        // Order opens the delivery choice. The chosen codes are read from the service, where the
        // size code carries an "S" prefix.
        detail.findViewById(R.id.buttonOrder).performClick();
        idle();
        assertTrue(sheet(activity, DeliveryChoiceBottomSheet.TAG).isVisible());
        assertEquals("520 S38", WarehouseService.sharedInstance.getSelectedColor().getCode() + " "
                + WarehouseService.sharedInstance.getSelectedSize().getCode());
    }

    @Test
    public void theOutfitTeaserShowsTheOutfitWhenOutfitsAreAuthorized() throws Exception {
        MainBottomMenuActivity activity = openOrderTab("erika.muster", "Erika2024!");
        // the T-shirt's outfit has it in a colour the catalogue no longer has, its other articles are available
        View shirt = openDetail(activity, "t-shirt").requireView();
        // The teaser only becomes visible after the outfit has loaded, hence the wait.
        Host.waitFor(() -> shirt.findViewById(R.id.cardViewOutfit).getVisibility() == View.VISIBLE);
        assertEquals("Office look Available", text(shirt, R.id.textViewOutfitName) + " " + text(shirt, R.id.textViewOutfitAvailability));
        shirt.findViewById(R.id.closeBtn).performClick();
        idle();

        View detail = openDetail(activity, "blouse").requireView();
        View teaser = detail.findViewById(R.id.cardViewOutfit);
        Host.waitFor(() -> teaser.getVisibility() == View.VISIBLE);
        assertEquals("Spring look Available", text(detail, R.id.textViewOutfitName) + " "
                + text(detail, R.id.textViewOutfitAvailability));
        // Glide keeps its request on the view under its custom target tag. The request's text
        // includes the image URL being loaded.
        assertTrue(String.valueOf(detail.findViewById(R.id.imageViewOutfit).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag))
                .contains("model=https://img.wholesale.example/1450x1850/outfit-o1.jpg"));
        // Tapping the teaser removes the product detail and shows the outfit detail.
        teaser.performClick();
        idle();
        assertNull(sheet(activity, DetailBottomSheet.TAG));
        assertNotNull(sheet(activity, OutfitDetailBottomSheet.TAG));

        // Creates an account that has the order authorization but not the outfit one.
        Host.post("https://www.wholesale.example/admin/user",
                "{\"user\": \"lisa.no.outfits\", \"password\": \"Order2024!\", \"authorizations\": {\"order\": true}}");
        activity = openOrderTab("lisa.no.outfits", "Order2024!");
        View withoutOutfits = openDetail(activity, "blouse").requireView();
        // Idling lets the detail finish its work before the test checks that the teaser is still
        // hidden.
        idle();
        assertEquals(View.GONE, withoutOutfits.findViewById(R.id.cardViewOutfit).getVisibility());
    }
}
