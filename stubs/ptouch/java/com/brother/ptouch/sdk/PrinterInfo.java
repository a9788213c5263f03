/*
 * Stand-in for the Brother Print SDK for Android (com.brother.ptouch.sdk), a vendor library that is
 * not served anywhere. Only what the app calls is here.
 */
package com.brother.ptouch.sdk;

/**
 * Print settings of a {@link Printer}, set field by field and handed back with setPrinterInfo.
 */
public class PrinterInfo {

    /** ERROR_NONE is ordinal 0: the app reads 0 as success. */
    public enum ErrorCode {
        ERROR_NONE, ERROR_COMMUNICATION_ERROR, ERROR_WRONG_LABEL
    }

    public enum Model {
        QL_710W, QL_810W
    }

    public enum Port {
        NET
    }

    public enum PrintMode {
        FIT_TO_PAPER
    }

    public enum Orientation {
        PORTRAIT
    }

    public Port port = Port.NET;
    public boolean enabledTethering;
    public boolean isAutoCut;
    public PrintMode printMode = PrintMode.FIT_TO_PAPER;
    public String ipAddress = "";
    public Model printerModel = Model.QL_710W;
    public int labelNameIndex;
    public Orientation orientation = Orientation.PORTRAIT;
    public String workPath = "";
}
