/*
 * Stand-in for the Brother Print SDK for Android (com.brother.ptouch.sdk), a vendor library that is
 * not served anywhere. Only what the app calls is here.
 */
package com.brother.ptouch.sdk;

/**
 * Result of a print.
 */
public class PrinterStatus {
    public PrinterInfo.ErrorCode errorCode = PrinterInfo.ErrorCode.ERROR_NONE;
}
