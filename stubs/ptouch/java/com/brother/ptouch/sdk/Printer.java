/*
 * Stand-in for the Brother Print SDK for Android (com.brother.ptouch.sdk), a vendor library that is
 * not served anywhere. Only what the app calls is here.
 *
 * The printers on the "network" come from the Java system property lisa.printers, a list of
 * "<model>@<ip>#<mac>" separated by ';', e.g. "QL-710W@127.0.0.1#00:11:22:33:44:55", optionally with
 * the label roll loaded ("...#00:11:22:33:44:55/W62", a LabelInfo.QL700 name; without it any label
 * fits). A printed label is written as a PNG file into the directory named by the system property
 * lisa.printer.out (default: java.io.tmpdir).
 */
package com.brother.ptouch.sdk;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Printer {

    private static int printCount = 0;

    private PrinterInfo printerInfo = new PrinterInfo();

    /**
     * Printers of the given models (e.g. "QL-710W"); the model name reported is the SDK's
     * "Brother QL-710W". Never null.
     */
    public NetPrinter[] getNetPrinters(String[] modelNames) {
        List<String> models = Arrays.asList(modelNames);
        List<NetPrinter> found = new ArrayList<>();
        for (NetPrinter netPrinter : configuredPrinters()) {
            if (models.contains(netPrinter.modelName.substring("Brother ".length()))) {
                found.add(netPrinter);
            }
        }
        return found.toArray(new NetPrinter[0]);
    }

    public PrinterInfo getPrinterInfo() {
        return printerInfo;
    }

    public boolean setPrinterInfo(PrinterInfo printerInfo) {
        this.printerInfo = printerInfo;
        return true;
    }

    /**
     * True when a printer answers at the ip address of the printer info.
     */
    public boolean startCommunication() {
        return isReachable(printerInfo.ipAddress);
    }

    public boolean endCommunication() {
        return true;
    }

    /**
     * Prints the bitmap on the printer at the ip address of the printer info: the label becomes
     * "label-<ip>-<label>-<n>.png" in the output directory.
     */
    public PrinterStatus printImage(Bitmap bitmap) {
        PrinterStatus status = new PrinterStatus();
        if (!isReachable(printerInfo.ipAddress)) {
            status.errorCode = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
            return status;
        }
        String label = LabelInfo.QL700.values()[printerInfo.labelNameIndex].name();
        String roll = loadedRoll(printerInfo.ipAddress);
        if (roll != null && !roll.equals(label)) {
            status.errorCode = PrinterInfo.ErrorCode.ERROR_WRONG_LABEL;
            return status;
        }
        File dir = new File(System.getProperty("lisa.printer.out", System.getProperty("java.io.tmpdir")));
        dir.mkdirs();
        File file;
        synchronized (Printer.class) {
            printCount++;
            file = new File(dir, "label-" + printerInfo.ipAddress + "-" + label + "-" + printCount + ".png");
        }
        try (OutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                status.errorCode = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
            }
        } catch (IOException e) {
            status.errorCode = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
        }
        return status;
    }

    private static boolean isReachable(String ipAddress) {
        for (NetPrinter netPrinter : configuredPrinters()) {
            if (netPrinter.ipAddress.equals(ipAddress)) {
                return true;
            }
        }
        return false;
    }

    /** The roll loaded in the printer at the ip address, null when not given. */
    private static String loadedRoll(String ipAddress) {
        for (String entry : System.getProperty("lisa.printers", "").split(";")) {
            int at = entry.indexOf('@');
            int hash = entry.indexOf('#', at + 1);
            int slash = entry.indexOf('/', hash + 1);
            if (at > 0 && hash > 0 && slash > 0 && entry.substring(at + 1, hash).trim().equals(ipAddress)) {
                return entry.substring(slash + 1).trim();
            }
        }
        return null;
    }

    private static List<NetPrinter> configuredPrinters() {
        List<NetPrinter> printers = new ArrayList<>();
        for (String entry : System.getProperty("lisa.printers", "").split(";")) {
            int at = entry.indexOf('@');
            int hash = entry.indexOf('#', at + 1);
            if (at <= 0 || hash < 0) {
                continue;
            }
            NetPrinter netPrinter = new NetPrinter();
            String model = entry.substring(0, at).trim();
            netPrinter.modelName = model.startsWith("Brother ") ? model : "Brother " + model;
            netPrinter.ipAddress = entry.substring(at + 1, hash).trim();
            int slash = entry.indexOf('/', hash + 1);
            netPrinter.macAddress = entry.substring(hash + 1, slash < 0 ? entry.length() : slash).trim();
            netPrinter.nodeName = "BRN" + netPrinter.macAddress.replace(":", "");
            printers.add(netPrinter);
        }
        return printers;
    }
}
