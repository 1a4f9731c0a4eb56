/*
 * A stored record of a customer's registration state: the msisdn, whether it is registered, and
 * the initial PIN OTP step, which is whether a value is still pending plus the OTP's reference and
 * id. Its plain getters and setters hold no logic, and its fields can also be read by
 * ReflectionUtil paths.
 */
package com.drabevo.vsuite.android.core.model.entity;

public class CustomerStatus extends ModelBase {

    private String msisdn;
    /**
     * Booleans start false, so a new status reads as not registered and with nothing pending until
     * it is set.
     */
    private boolean registered;
    private boolean pendingInitialPinOtpValue;
    private String initialPinOtpReference;
    private String initialPinOtpId;

    public String getMsisdn() {
        return msisdn;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public boolean isRegistered() {
        return registered;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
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
