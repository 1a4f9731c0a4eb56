/*
 * Stand-in for the POS terminal's printer service (the USDK printer AIDL interface), with only the
 * members the app calls. Text and images added since clear() are held until startPrint, which
 * "prints" them: they are appended, in order, to the printed lines (an image as a marker line
 * "[image WxH]"), so a run can show the receipt as text. Nothing is cut: cutPaper does nothing.
 */
package com.usdk.apiservice.aidl.printer;

import android.graphics.BitmapFactory;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public class UPrinter {

    private final List<String> pending = new ArrayList<>();
    private final List<String> printedLines = new ArrayList<>();

    public void clear() throws RemoteException {
        pending.clear();
    }

    public void addText(int alignMode, String text) throws RemoteException {
        pending.add(text);
    }

    public void addImage(int alignMode, byte[] imageData) throws RemoteException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
        pending.add("[image " + options.outWidth + "x" + options.outHeight + "]");
    }

    public void cutPaper() throws RemoteException {
    }

    public void startPrint(OnPrintListener listener) throws RemoteException {
        printedLines.addAll(pending);
        pending.clear();
        listener.onFinish();
    }

    public List<String> getPrintedLines() {
        return printedLines;
    }
}
