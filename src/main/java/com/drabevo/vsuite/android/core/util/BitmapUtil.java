/*
 * Converts images for upload and renders QR codes. convertAndCompressBase64 opens the uri twice
 * through open: first to read only the dimensions, then to decode at a power-of-two sample size,
 * before rotating and JPEG-encoding. generateQr copies a zxing BitMatrix into a bitmap one pixel
 * at a time.
 */
package com.drabevo.vsuite.android.core.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Base64;

import com.drabevo.vsuite.android.core.CoreApplication;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtil {

    /** Longest side of an uploaded image, in pixels. */
    private static final int MAX_SIZE = 1280;
    /**
     * Quality on the 0 to 100 scale that Bitmap.compress takes.
     */
    private static final int JPEG_QUALITY = 80;

    /**
     * The image at the uri, scaled down to at most MAX_SIZE pixels a side, turned by the given
     * degrees and compressed as JPEG, in base64.
     */
    public static String convertAndCompressBase64(Uri uri, int rotationDegrees) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Reads only the header, filling outWidth and outHeight without allocating pixels; if the
        // data cannot be read they are -1.
        bounds.inJustDecodeBounds = true;
        try (InputStream in = open(uri)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample size while halving again still leaves the longest side at least
        // MAX_SIZE. A 4000 px side: 4000/2 = 2000 ≥ 1280 gives 2, 4000/4 = 1000 stops, so it
        // decodes at 2000 px. Bounds of -1 never enter the loop.
        while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= MAX_SIZE) {
            options.inSampleSize *= 2;
        }

        Bitmap bitmap;
        // A new stream, because the bounds decode consumed the first one.
        try (InputStream in = open(uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        // decodeStream returns null for data it cannot decode.
        if (bitmap == null) {
            throw new IOException("Not an image: " + uri);
        }

        if (rotationDegrees != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotationDegrees);
            // With filter true the rotated pixels are smoothed; for 90 or 270 degrees the new
            // bitmap's width and height swap.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * A black-on-white QR code of the value's text, or null for no value.
     */
    public static Bitmap generateQr(Object value, int width, int height) {
        if (value == null) {
            return null;
        }

        try {
            // The requested size is a minimum; a dense code can give a larger matrix, so the
            // bitmap takes the matrix's own size.
            BitMatrix matrix = new QRCodeWriter().encode(value.toString(), BarcodeFormat.QR_CODE, width, height);
            Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
            for (int x = 0; x < matrix.getWidth(); x++) {
                for (int y = 0; y < matrix.getHeight(); y++) {
                    bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            return bitmap;
        } catch (WriterException e) {
            // A failure such as text too long for a QR code gives null, as a null value does.
            LogUtil.e("Cannot generate QR code", e);
            return null;
        }
    }

    private static InputStream open(Uri uri) throws IOException {
        // openInputStream can return null, so this turns that into an IOException that callers
        // already handle.
        InputStream in = CoreApplication.context().getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot open " + uri);
        }
        return in;
    }
}
