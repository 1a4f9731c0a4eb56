/*
 * Stand-in for the USDK printer's alignment constants, with the ones the app uses.
 */
package com.usdk.apiservice.aidl.printer;

public final class AlignMode {

    public static final int LEFT = 0;
    public static final int CENTER = 1;

    private AlignMode() {
    }
}
