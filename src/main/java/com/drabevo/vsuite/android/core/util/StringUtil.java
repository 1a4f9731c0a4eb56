package com.drabevo.vsuite.android.core.util;

import android.text.TextUtils;

import org.apache.commons.lang3.StringUtils;

public class StringUtil {

    /**
     * "Next Step" or "nextStep" to "next_step". Empty text is returned as it is.
     */
    public static String convertToUnderscore(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        return TextUtils.join("_", StringUtils.splitByCharacterTypeCamelCase(text.replaceAll("[^A-Za-z0-9]+", "")))
                .toLowerCase();
    }

    /**
     * "accountNumber" to "Account Number".
     */
    public static String convertLowerCamelToTitle(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        return StringUtils.capitalize(TextUtils.join(" ", StringUtils.splitByCharacterTypeCamelCase(text)));
    }
}
