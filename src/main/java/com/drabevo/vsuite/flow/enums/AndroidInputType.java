package com.drabevo.vsuite.flow.enums;

import android.text.InputType;

/**
 * Input types a flow field can ask for; the values are android.text.InputType's, so they go
 * straight to EditText.setInputType.
 */
public final class AndroidInputType {

    public static final int TYPE_CLASS_PHONE = InputType.TYPE_CLASS_PHONE;

    private AndroidInputType() {
    }
}
