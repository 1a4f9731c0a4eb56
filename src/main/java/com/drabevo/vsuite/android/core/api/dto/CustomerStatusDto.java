/*
 * The reply of getCustomerStatus: the registration state and, while a first PIN is pending, the
 * reference and id of its OTP. setInitialPin takes that OTP id, and ApiMapper turns this DTO into
 * a CustomerStatus.
 */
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

    public boolean isPendingRegistration() {
        return pendingRegistration;
    }

    public boolean isPendingInitialPinOtpValue() {
        return pendingInitialPinOtpValue;
    }

    public String getInitialPinOtpReference() {
        return initialPinOtpReference;
    }

    public String getInitialPinOtpId() {
        return initialPinOtpId;
    }
}
