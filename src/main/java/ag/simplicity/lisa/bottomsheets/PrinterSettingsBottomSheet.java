/*
 * Lists the network printers passed in by the caller, each labelled with its model name and, if
 * set, its trimmed location. Tapping a row stores that printer in PrintHandler, closes the sheet
 * and asks the barcode sheet to print. Any other way of closing hides the barcode sheet's print
 * progress instead.
 */
package ag.simplicity.lisa.bottomsheets;

import ag.simplicity.lisa.R;
import ag.simplicity.lisa.adapters.L2CPrinterSettingsListAdapter;
import ag.simplicity.lisa.util.PrintHandler;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brother.ptouch.sdk.NetPrinter;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class PrinterSettingsBottomSheet extends BottomSheetDialogFragment {
    public static final String TAG = PrinterSettingsBottomSheet.class.getCanonicalName();

    private final L2CBarcodeBottomSheet barcodeFragment;
    private L2CPrinterSettingsListAdapter adapter;
    /**
     * Stays true until a printer is picked; the dismiss listener uses it to tell a pick apart from
     * any other way of closing.
     */
    private boolean isUserDismissed = true;
    private List<String> printerListName = new ArrayList<>();
    private final NetPrinter[] printerList;

    /**
     * The system re-creates a shown sheet with this constructor, e.g. after a rotation. The printers
     * found and the barcode sheet are not kept across that, so the sheet lists no printer.
     */
    public PrinterSettingsBottomSheet() {
        this(new NetPrinter[0], null);
    }

    public PrinterSettingsBottomSheet(NetPrinter[] printerList, L2CBarcodeBottomSheet fragment) {
        this.printerList = printerList;
        this.barcodeFragment = fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottomsheet_l2c_printersettings, container, false);

        ListView listViewPrinterChoice = view.findViewById(R.id.listViewPrinterChoice);

        adapter = new L2CPrinterSettingsListAdapter(view.getContext(), printerListName);
        listViewPrinterChoice.setAdapter(adapter);
        listViewPrinterChoice.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The position indexes printerList directly, since setupPrinterList adds the names
                // in array order.
                PrintHandler.getInstance().setSelectedPrinter(printerList[position]);
                isUserDismissed = false;
                getDialog().dismiss();
                barcodeFragment.print(barcodeFragment);
            }
        });
        setupPrinterList();
        return view;
    }

    private void setupPrinterList() {
        for (NetPrinter printer : printerList) {
            String printerName = printer.modelName;
            // A blank location adds nothing. Model M with location " Shop 2 " becomes "M - Shop
            // 2".
            if (printer.location != null && !printer.location.trim().isEmpty())
                printerName += " - " + printer.location.trim();
            printerListName.add(printerName);
        }
        // The names are added after the adapter is attached, so the list has to be told to
        // refresh.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set here rather than in onCreateView, because the dialog exists by onStart.
        setDismissListener();
    }

    private void setDismissListener() {
        getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (isUserDismissed && barcodeFragment != null) {
                    barcodeFragment.hidePrintProgress();
                }
                // Also dismisses the fragment, so it is removed along with its dialog.
                dismiss();
            }
        });
    }
}
