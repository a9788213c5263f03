/*
 * Stand-in for the Brother Print SDK for Android (com.brother.ptouch.sdk), a vendor library that is
 * not served anywhere. Only what the app calls is here.
 */
package com.brother.ptouch.sdk;

/**
 * A printer found on the network by {@link Printer#getNetPrinters(String[])}.
 */
public class NetPrinter {
    public String modelName;
    public String location;
    public String nodeName;
    public String ipAddress;
    public String macAddress;
}
