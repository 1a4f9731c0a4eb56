/*
 * A CustomFontTextView that differs only by returning "Montserrat-Medium.ttf" from
 * getFontAssetPath; its three constructors pass their arguments unchanged to the matching parent
 * constructors.
 */
package com.drabevo.vsuite.android.agency.omari.view;

import android.content.Context;
import android.util.AttributeSet;

import com.drabevo.vsuite.android.core.view.widget.CustomFontTextView;

public class OmariFontTextView extends CustomFontTextView {

    public OmariFontTextView(Context context) {
        super(context);
    }

    public OmariFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OmariFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected String getFontAssetPath() {
        return "Montserrat-Medium.ttf";
    }
}
