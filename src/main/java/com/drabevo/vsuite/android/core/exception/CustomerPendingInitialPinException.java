package com.drabevo.vsuite.android.core.exception;

/**
 * The customer has not set a first PIN yet.
 */
public class CustomerPendingInitialPinException extends RuntimeException {

    public CustomerPendingInitialPinException() {
    }

    public CustomerPendingInitialPinException(String message) {
        super(message);
    }
}
