package com.drabevo.vsuite.flow.util;

public final class Util {

    private Util() {
    }

    /**
     * True for null or a zero-length string.
     */
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
