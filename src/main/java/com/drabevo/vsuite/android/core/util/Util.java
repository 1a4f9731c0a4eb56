package com.drabevo.vsuite.android.core.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.drabevo.vsuite.android.core.CoreApplication;
import com.drabevo.vsuite.android.core.R;
import com.drabevo.vsuite.flow.model.flow.Field;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.squareup.picasso.Picasso;

import java.util.List;

public class Util {

    /**
     * Simulation mode, from the string resource "simulate".
     */
    public static boolean simulate() {
        return Boolean.parseBoolean(CoreApplication.context().getString(R.string.simulate));
    }

    /**
     * Whether external capture (the card reader) is simulated. There is no reader integration, so
     * this follows simulation mode.
     */
    public static boolean simulateCaptureExternal() {
        return simulate();
    }

    public static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Loads the image at the url into the view through the app's Picasso instance.
     */
    public static void loadImage(Context context, String url, ImageView imageView) {
        Picasso.get().load(url).into(imageView);
    }

    /**
     * Whether a field in the list is bound to the same path as this field.
     */
    public static boolean bindingExists(Field field, List<Field> fields) {
        if (field.getBinding() == null || fields == null) {
            return false;
        }
        for (Field other : fields) {
            if (other.getBinding() != null && TextUtils.equals(field.getBinding().getPath(), other.getBinding().getPath())) {
                return true;
            }
        }
        return false;
    }

    public static <T> boolean contains(List<T> list, Predicate<T> predicate) {
        return list != null && Iterables.any(list, predicate);
    }
}
