/*
 * Looks up app resources through the application-wide context from CoreApplication, so callers
 * need no Context of their own. setTint is the exception: it resolves the colour with the image
 * view's own context, so the view's theme applies.
 */
package com.drabevo.vsuite.android.core.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.drabevo.vsuite.android.core.CoreApplication;

public class ResourceUtil {

    /**
     * The id of the app's drawable with this name (e.g. "icon_sign_up"), or 0 when there is none.
     */
    public static int getDrawableId(String name) {
        Context context = CoreApplication.context();
        // The lookup goes by name at run time, so a drawable renamed or removed from the resources
        // shows up here as 0, not as a build error.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static void setTint(ImageView imageView, int colorResId) {
        // SRC_IN keeps the image's shape and alpha but replaces every visible pixel with the
        // resolved colour.
        imageView.setColorFilter(ContextCompat.getColor(imageView.getContext(), colorResId), PorterDuff.Mode.SRC_IN);
    }

    public static int getInteger(int resId) {
        // An id with no matching resource throws Resources.NotFoundException.
        return CoreApplication.context().getResources().getInteger(resId);
    }

    public static String getString(int resId) {
        return CoreApplication.context().getString(resId);
    }
}
