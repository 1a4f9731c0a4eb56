package com.drabevo.vsuite.android.core.exception;

/**
 * The device has no PIN keys yet, so it must be verified first.
 */
public class NoFutureKeysException extends RuntimeException {

    public NoFutureKeysException() {
    }

    public NoFutureKeysException(String message) {
        super(message);
    }
}
