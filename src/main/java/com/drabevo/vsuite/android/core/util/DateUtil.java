package com.drabevo.vsuite.android.core.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    /**
     * The default format of bound date values.
     */
    public static final String DEFAULT_PATTERN = "yyyy-MM-dd";

    /**
     * The default format dates are shown in.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

    public static Date now() {
        return new Date();
    }

    /**
     * A Date as it is, a number as epoch milliseconds, anything else as text in the default
     * pattern.
     */
    public static Date parse(Object value) {
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        return parse(value, DEFAULT_PATTERN);
    }

    /**
     * Null for null and for text that does not match the pattern; no pattern means the shown
     * format's.
     */
    public static Date parse(Object value, String pattern) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (pattern == null || pattern.isEmpty()) {
            pattern = DATE_FORMAT.toPattern();
        }
        try {
            return new SimpleDateFormat(pattern, Locale.getDefault()).parse(value.toString());
        } catch (ParseException e) {
            return null;
        }
    }

    public static String format(Date date) {
        return format(date, DEFAULT_PATTERN);
    }

    public static String format(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * The month counts from 1.
     */
    public static Date dateFrom(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day);
        return calendar.getTime();
    }

    public static String stringFrom(int year, int month, int day) {
        return format(dateFrom(year, month, day));
    }

    public static String stringFrom(int year, int month, int day, String pattern) {
        return format(dateFrom(year, month, day), pattern);
    }
}
