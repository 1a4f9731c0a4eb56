package com.drabevo.vsuite.android.core.model.domain;

/**
 * The backend's answer to a device verification request: "000" when an OTP was sent, with the
 * reference the SMS carries.
 */
public class InitiateVerificationResponse {

    private String responseCode;
    private String otpReference;

    public String getResponseCode() {
        return responseCode;
    }

    public String getOtpReference() {
        return otpReference;
    }
}
