/*
 * Thrown by LoginApi.onError for the code "ATTEMPTS_EXCEEDED", with the backend's description.
 */
package com.drabevo.vsuite.android.core.exception;

/**
 * Too many wrong PINs.
 */
public class LoginAttemptsExceededException extends RuntimeException {

    public LoginAttemptsExceededException() {
    }

    public LoginAttemptsExceededException(String message) {
        super(message);
    }
}
