package com.drabevo.vsuite.android.core.util;

import android.text.TextUtils;

/**
 * Mobile numbers are kept in international form without "+", e.g. 263770000000.
 */
public class MsisdnUtil {

    private static final String COUNTRY_CODE = "263";

    /**
     * Drops everything but digits and an international "00" prefix, and puts the country code in
     * place of a national leading "0". Empty text is returned as it is.
     */
    public static String normalizeMsisdn(String msisdn) {
        if (TextUtils.isEmpty(msisdn)) {
            return msisdn;
        }

        String digits = msisdn.replaceAll("\\D", "");
        if (digits.startsWith("00")) {
            return digits.substring(2);
        }
        if (digits.startsWith("0")) {
            return COUNTRY_CODE + digits.substring(1);
        }
        return digits;
    }
}
