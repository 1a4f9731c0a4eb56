package com.drabevo.vsuite.android.core.util;

import android.widget.TextView;

public class ValidationUtil {

    /**
     * A custom check of a text view's content; it sets any error on the view itself.
     */
    public interface TextViewValidator {
        boolean validate(TextView textView);
    }
}
