package com.drabevo.vsuite.android.core.exception;

/**
 * A problem the user can correct; the message is shown to the user.
 */
public class UserWarningException extends RuntimeException {

    public UserWarningException(String message) {
        super(message);
    }
}
