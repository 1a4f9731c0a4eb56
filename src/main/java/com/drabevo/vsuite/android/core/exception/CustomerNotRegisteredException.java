package com.drabevo.vsuite.android.core.exception;

/**
 * The number belongs to no registered customer.
 */
public class CustomerNotRegisteredException extends RuntimeException {

    public CustomerNotRegisteredException() {
    }

    public CustomerNotRegisteredException(String message) {
        super(message);
    }
}
