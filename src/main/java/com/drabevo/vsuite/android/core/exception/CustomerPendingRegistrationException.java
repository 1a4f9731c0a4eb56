/*
 * Thrown by LoginApi.onError for the code "PENDING_REGISTRATION", carrying the backend's
 * description.
 */
package com.drabevo.vsuite.android.core.exception;

/**
 * The customer's registration is not complete.
 */
public class CustomerPendingRegistrationException extends RuntimeException {

    public CustomerPendingRegistrationException() {
    }

    public CustomerPendingRegistrationException(String message) {
        super(message);
    }
}
