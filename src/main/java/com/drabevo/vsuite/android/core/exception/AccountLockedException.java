/*
 * Thrown by LoginApi.onError for the backend code "ACCOUNT_LOCKED", with the backend's
 * description.
 */
package com.drabevo.vsuite.android.core.exception;

/**
 * The customer's account is locked.
 */
public class AccountLockedException extends RuntimeException {

    public AccountLockedException() {
    }

    public AccountLockedException(String message) {
        super(message);
    }
}
