package com.drabevo.vsuite.android.core.exception;

/**
 * A PIN is needed and none was entered.
 */
public class MissingPinException extends RuntimeException {

    public MissingPinException() {
    }

    public MissingPinException(String message) {
        super(message);
    }
}
