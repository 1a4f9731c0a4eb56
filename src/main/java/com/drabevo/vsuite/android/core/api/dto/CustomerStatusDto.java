package com.drabevo.vsuite.android.core.api.dto;

public class CustomerStatusDto {

    private boolean registered;
    private boolean pendingRegistration;
    private boolean pendingInitialPinOtpValue;
    private String initialPinOtpReference;
    private String initialPinOtpId;

    public boolean isRegistered() {
        return registered;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public boolean isPendingRegistration() {
        return pendingRegistration;
    }

    public boolean isPendingInitialPinOtpValue() {
        return pendingInitialPinOtpValue;
    }

    public void setPendingInitialPinOtpValue(boolean pendingInitialPinOtpValue) {
        this.pendingInitialPinOtpValue = pendingInitialPinOtpValue;
    }

    public String getInitialPinOtpReference() {
        return initialPinOtpReference;
    }

    public void setInitialPinOtpReference(String initialPinOtpReference) {
        this.initialPinOtpReference = initialPinOtpReference;
    }

    public String getInitialPinOtpId() {
        return initialPinOtpId;
    }

    public void setInitialPinOtpId(String initialPinOtpId) {
        this.initialPinOtpId = initialPinOtpId;
    }
}
