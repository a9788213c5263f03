package ag.simplicity.lisa.util;

import ag.simplicity.lisa.bottomsheets.L2CBarcodeBottomSheet;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.brother.ptouch.sdk.LabelInfo;
import com.brother.ptouch.sdk.NetPrinter;
import com.brother.ptouch.sdk.Printer;
import com.brother.ptouch.sdk.PrinterInfo;
import com.brother.ptouch.sdk.PrinterStatus;

/**
 * Print handler class using Brother Wi-Fi Printer
 */
public class PrintHandler {

    private static PrintHandler instance;

    private final Printer printer;

    private static final String TAG = PrintHandler.class.getName();

    private NetPrinter selectedPrinter;

    private LabelInfo.QL700 selectedPaperSize;

    private PrintHandler() {
        printer = new Printer();
        selectedPaperSize = LabelInfo.QL700.W54;
    }

    /**
     * Created lazily without synchronization; every caller shares this one Printer.
     */
    public static PrintHandler getInstance() {
        if(instance == null) {
            instance = new PrintHandler();
        }

        return instance;
    }

    /**
     * Retrieve the list of available WiFi printer within range
     *
     * @return list of available printer for Brother QL-710W and QL-810W models
     */
    public NetPrinter[] searchForWiFiPrinter() {
        // Only the QL-710W and QL-810W models are searched for.
        NetPrinter[] foundPrinters = printer.getNetPrinters(new String[]{"QL-710W", "QL-810W"});

        for(NetPrinter foundPrinter: foundPrinters) {
            Log.d(TAG, String.format("Model name: %s, Location: %s, Node: %s, IP Address: %s, MAC Address: %s",
                    foundPrinter.modelName, foundPrinter.location, foundPrinter.nodeName,
                    foundPrinter.ipAddress, foundPrinter.macAddress));
        }

        return foundPrinters;
    }

    public NetPrinter getSelectedPrinter() {
        return selectedPrinter;
    }

    public void setSelectedPrinter(NetPrinter selectedPrinter) {
        this.selectedPrinter = selectedPrinter;
    }

    public LabelInfo.QL700 getSelectedPaperSize() {
        return selectedPaperSize;
    }

    public void setSelectedPaperSize(LabelInfo.QL700 selectedPaperSize) {
        this.selectedPaperSize = selectedPaperSize;
    }

    /**
     * Return an available printer
     * @param macAddress MAC address of the printer
     * @param availablePrinters list of available printers
     * @return available printer, or null if none matches
     */
    public NetPrinter getAvailablePrinter(String macAddress, NetPrinter[] availablePrinters) {
        if(macAddress == null) {
            return null;
        }

        NetPrinter matchedPrinter = null;

        for(NetPrinter availablePrinter: availablePrinters) {
            // MAC addresses must match exactly, case included, and the first match wins.
            if(availablePrinter.macAddress.equals(macAddress)) {
                matchedPrinter = availablePrinter;
                break;
            }
        }

        return matchedPrinter;
    }

    /**
     * Print label bitmap to selected printer on a separate thread
     * @param context Application context
     * @param fragment Bottom sheet fragment to update print status
     * @param printableBitmap Label bitmap to be printed
     */
    public void print(final Context context, final L2CBarcodeBottomSheet fragment, final Bitmap printableBitmap) {
        // The settings are taken on the caller's thread from the current selection; a printer must
        // have been selected before this is called.
        printer.setPrinterInfo(getPrinterInfo(context, selectedPaperSize.ordinal()));
        // The print thread gets its own copy so the caller's bitmap stays intact for the
        // wrong-label retries, which each copy it again.
        final Bitmap clonedPrintableBitmap = printableBitmap.copy(printableBitmap.getConfig(), true);
        Thread printerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Print as usual
                PrinterStatus printStatus = printer.printImage(clonedPrintableBitmap);
                printer.endCommunication();
                // No status is reported when the sheet is detached or hidden by the time the first
                // print ends.
                if(fragment.getActivity() == null || !fragment.isVisible()) {
                    return;
                }

                // A wrong-label error starts a search over the other paper sizes, beginning at the
                // one after the current selection.
                if(printStatus.errorCode == PrinterInfo.ErrorCode.ERROR_WRONG_LABEL) {
                    clonedPrintableBitmap.recycle();
                    // retry printing with alternate paper sizes available
                    boolean foundCorrectPaperSize = false;
                    int nextPaperIdx = selectedPaperSize.ordinal();
                    while(!foundCorrectPaperSize) {
                        // The search stops once the sheet is detached or hidden, so no further
                        // prints are sent for it.
                        if(fragment.getActivity() != null && fragment.isVisible()) {
                            nextPaperIdx++;
                            PrinterStatus retryPrintStatus;
                            // The last 2 paper sizes are not tried; after the last tried
                            // size it starts again with the first one, in the next round, so
                            // that index 0 is checked against the selection as well
                            if(nextPaperIdx > LabelInfo.QL700.values().length - 2 && nextPaperIdx != selectedPaperSize.ordinal()) {
                                nextPaperIdx = -1;
                                continue;
                            }
                            else if(nextPaperIdx == selectedPaperSize.ordinal()) {
                                // every paper size has been tried, report the original error
                                printableBitmap.recycle();
                                if(fragment.isVisible()) {
                                    fragment.onPrintingFinished(printStatus.errorCode.ordinal(), context);
                                }
                                break;
                            }
                            else {
                                retryPrintStatus = printWithResult(context, printableBitmap, nextPaperIdx);
                            }

                            // A null status means communication could not start, so the search
                            // moves on to the next size.
                            if(retryPrintStatus != null && retryPrintStatus.errorCode == PrinterInfo.ErrorCode.ERROR_NONE) {
                                foundCorrectPaperSize = true;
                                // A size that prints becomes the selection for later prints; this
                                // field is written from the print thread.
                                selectedPaperSize = LabelInfo.QL700.values()[nextPaperIdx];
                            }
                        }
                        else {
                            break;
                        }
                    }

                    if(foundCorrectPaperSize) {
                        printableBitmap.recycle();
                        if(fragment != null && fragment.isVisible()) {
                            // The label was printed on the paper size found
                            fragment.onPrintingFinished(PrinterInfo.ErrorCode.ERROR_NONE.ordinal(), context);
                        }
                    }
                }
                else {
                    if(printStatus.errorCode != PrinterInfo.ErrorCode.ERROR_NONE) {
                        clonedPrintableBitmap.recycle();
                    }

                    printableBitmap.recycle();
                    fragment.onPrintingFinished(printStatus.errorCode.ordinal(), context);
                }
            }
        });

        printerThread.start();
    }

    /**
     * Print with the given paper index and return the result
     * @param context Application context
     * @param printableBitmap Barcode bitmap
     * @param paperIdx index of the paper to be used for printing
     * @return PrinterStatus of the print, null if communication could not be started
     */
    private PrinterStatus printWithResult(Context context, Bitmap printableBitmap,
                                          int paperIdx)
    {
        printer.setPrinterInfo(getPrinterInfo(context, paperIdx));
        final Bitmap clonedPrintableBitmap = printableBitmap.copy(printableBitmap.getConfig(), true);

        boolean connectionStatus = printer.startCommunication();
        if(connectionStatus) {
            PrinterStatus printStatus = printer.printImage(clonedPrintableBitmap);
            printer.endCommunication();
            return printStatus;
        }

        return null;
    }

    private PrinterInfo getPrinterInfo(Context context, int paperIndex) {
        // This edits the Printer's own settings object and returns it.
        PrinterInfo printerInfo = printer.getPrinterInfo();

        // set connection settings
        printerInfo.port = PrinterInfo.Port.NET;
        printerInfo.enabledTethering = false;

        // set printing settings
        printerInfo.isAutoCut = true;
        printerInfo.printMode = PrinterInfo.PrintMode.FIT_TO_PAPER;

        NetPrinter selectedPrinter = getSelectedPrinter();
        // getPrinterInfo dereferences the selected printer without a null check.
        printerInfo.ipAddress = selectedPrinter.ipAddress;

        // determine the printer model based on the selected printer
        if(selectedPrinter.modelName.equals("Brother QL-710W")) {
            printerInfo.printerModel = PrinterInfo.Model.QL_710W;
        }
        else {
            printerInfo.printerModel = PrinterInfo.Model.QL_810W;
        }

        // The paper index is a QL700 ordinal, used directly as the label index.
        printerInfo.labelNameIndex = paperIndex;
        printerInfo.orientation = PrinterInfo.Orientation.PORTRAIT;
        printerInfo.workPath = context.getFilesDir().getPath();

        return printerInfo;
    }
}
