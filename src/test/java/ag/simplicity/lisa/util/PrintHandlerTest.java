package ag.simplicity.lisa.util;

import static ag.simplicity.lisa.bottomsheets.OrderSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import ag.simplicity.lisa.Host;
import ag.simplicity.lisa.MainBottomMenuActivity;
import ag.simplicity.lisa.R;
import ag.simplicity.lisa.bottomsheets.L2CBarcodeBottomSheet;
import ag.simplicity.lisa.bottomsheets.PrinterSettingsBottomSheet;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.brother.ptouch.sdk.LabelInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * J13: printing the consumer order's label and choosing the printer. The printer SDK stand-in finds the printers of
 * the system property lisa.printers and writes printed labels as PNG files into lisa.printer.out.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintHandlerTest {

    @Rule
    public TemporaryFolder labels = new TemporaryFolder();

    private MainBottomMenuActivity activity;
    private View barcodeSheet;

    @Before
    public void setUp() throws Exception {
        Host.startProviders();
        // the print handler lives as long as the app's process: a new one has chosen nothing yet
        PrintHandler.getInstance().setSelectedPrinter(null);
        PrintHandler.getInstance().setSelectedPaperSize(LabelInfo.QL700.W54);
        System.setProperty("lisa.printer.out", labels.getRoot().getPath());
        activity = openOrderTab("erika.muster", "Erika2024!");
        barcodeSheet = consumerBarcode(activity).requireView();
    }

    @After
    public void tearDown() {
        System.clearProperty("lisa.printers");
        System.clearProperty("lisa.printer.out");
    }

    private String printed() {
        String[] files = labels.getRoot().list();
        Arrays.sort(files);
        return String.join(",", files).replaceAll("-\\d+\\.png", "");
    }

    private String rememberedPrinter() {
        return activity.getSharedPreferences(activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                .getString(L2CBarcodeBottomSheet.PREF_KEY_PRINTER, null);
    }

    /** Print: the printer choice opens, as no printer is chosen yet, and the printer at the position is chosen. */
    private void printOn(int printer) throws Exception {
        barcodeSheet.findViewById(R.id.currentPrinter).performClick();
        Host.waitFor(() -> sheet(activity, PrinterSettingsBottomSheet.TAG) != null);
        ListView list = sheet(activity, PrinterSettingsBottomSheet.TAG).requireView().findViewById(R.id.listViewPrinterChoice);
        assertEquals("Brother QL-810W", list.getAdapter().getItem(list.getCount() - 1));
        shadowOf(list).performItemClick(printer);
    }

    @Test
    public void theChosenPrinterPrintsTheLabelAndIsRemembered() throws Exception {
        System.setProperty("lisa.printers", "QL-710W@127.0.0.1#00:11:22:33:44:55;QL-810W@127.0.0.2#00:11:22:33:44:66");
        printOn(1);
        Host.waitFor(() -> rememberedPrinter() != null);
        assertEquals("label-127.0.0.2-W54", printed());
        assertEquals("00:11:22:33:44:66&&4", rememberedPrinter());

        PrintHandler.getInstance().setSelectedPrinter(null); // as after a new start of the app
        barcodeSheet.findViewById(R.id.currentPrinter).performClick();
        Host.waitFor(() -> labels.getRoot().list().length == 2);
        assertNull(sheet(activity, PrinterSettingsBottomSheet.TAG));
        assertEquals("label-127.0.0.2-W54,label-127.0.0.2-W54", printed());
    }

    @Test
    public void withoutPrinterItSaysSoAndAWrongLabelIsRetriedOnTheOtherSizes() throws Exception {
        barcodeSheet.findViewById(R.id.currentPrinter).performClick();
        Host.waitFor(() -> dialog() != null);
        assertEquals("Printer: No printer was found in the network.", dialog());
        clickOk();

        System.setProperty("lisa.printers", "QL-810W@127.0.0.1#00:11:22:33:44:55/W62");
        printOn(0);
        Host.waitFor(() -> rememberedPrinter() != null);
        assertEquals("label-127.0.0.1-W62", printed());
        assertEquals("00:11:22:33:44:55&&" + LabelInfo.QL700.W62.ordinal(), rememberedPrinter());
        assertNull(dialog());

        // the first size chosen and a roll loaded that fits no size tried: the wrong label is reported
        System.setProperty("lisa.printers", "QL-810W@127.0.0.1#00:11:22:33:44:55/W62H100");
        PrintHandler.getInstance().setSelectedPaperSize(LabelInfo.QL700.W12);
        barcodeSheet.findViewById(R.id.currentPrinter).performClick();
        Host.waitFor(() -> dialog() != null);
        assertEquals("Printing failed: ERROR_WRONG_LABEL", dialog());
    }
}
