/*
 * Looks up an app drawable by name when flushed, draws it at its intrinsic size into an ARGB_8888
 * bitmap, compresses that to PNG and queues it on the printer centred. The constructor keeps the
 * name, printer and context but not the command string. A lookup failure or a remote failure
 * surfaces from flush as IOException.
 */
package com.drabevo.vsuite.android.agency.omari.pos.commands;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.RemoteException;

import com.drabevo.vsuite.android.agency.omari.pos.parser.commands.AbstractCommand;
import com.usdk.apiservice.aidl.printer.AlignMode;
import com.usdk.apiservice.aidl.printer.UPrinter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * "#BF name": prints the app's drawable of that name, centred, as a PNG image. An unknown name
 * fails the print.
 */
public class BitmapCommand implements AbstractCommand {

    private final String name;
    private final UPrinter printer;
    private final Context context;

    public BitmapCommand(String name, String command, UPrinter printer, Context context) {
        this.name = name;
        this.printer = printer;
        this.context = context;
    }

    @Override
    public void flush() throws IOException {
        // getIdentifier returns 0 when the package has no drawable of that name; the check below
        // turns that into an IOException.
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        if (id == 0) {
            throw new IOException("Unknown image: " + name);
        }
        Drawable drawable = context.getDrawable(id);
        // Needs a drawable with an intrinsic size; one that reports -1, such as a plain colour,
        // makes createBitmap throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        // Drawables draw inside their bounds, which start empty, so without this nothing would be
        // painted on the canvas.
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(new Canvas(bitmap));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        try {
            printer.addImage(AlignMode.CENTER, png.toByteArray());
        } catch (RemoteException e) {
            throw new IOException(e);
        }
    }
}
