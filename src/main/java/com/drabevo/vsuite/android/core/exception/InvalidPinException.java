package com.drabevo.vsuite.android.core.exception;

/**
 * A wrong PIN, with the number of attempts left before the account is locked.
 */
public class InvalidPinException extends RuntimeException {

    private final Integer remainingAttempts;

    public InvalidPinException(Integer remainingAttempts) {
        super("Invalid PIN, attempts left: " + remainingAttempts);
        this.remainingAttempts = remainingAttempts;
    }

    public Integer getRemainingAttempts() {
        return remainingAttempts;
    }
}
