/*
 * Stand-in for the Brother Print SDK for Android (com.brother.ptouch.sdk), a vendor library that is
 * not served anywhere. Only what the app calls is here.
 */
package com.brother.ptouch.sdk;

/**
 * Label (paper) kinds. The app stores a QL700 ordinal, so the order of the constants stays fixed.
 */
public class LabelInfo {

    /** Rolls of the QL-700 series: width in mm, with a height for die-cut labels. */
    public enum QL700 {
        W12, W29, W38, W50, W54, W62, W62RB, W29H90, W62H29, W62H100
    }
}
