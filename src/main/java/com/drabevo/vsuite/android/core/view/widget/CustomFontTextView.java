package com.drabevo.vsuite.android.core.view.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text view drawn in the font asset named by {@link #getFontAssetPath()}.
 */
public class CustomFontTextView extends AppCompatTextView {

    public CustomFontTextView(Context context) {
        super(context);
        applyFont();
    }

    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    public CustomFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont();
    }

    private void applyFont() {
        String path = getFontAssetPath();
        if (path != null)
            setTypeface(Typeface.createFromAsset(getContext().getAssets(), path));
    }

    /**
     * @return the font's path in the assets, <code>null</code> for the default font
     */
    protected String getFontAssetPath() {
        return null;
    }
}
