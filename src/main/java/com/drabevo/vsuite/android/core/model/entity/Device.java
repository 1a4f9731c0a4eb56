/*
 * The stored device record: the device id, a verification OTP reference and the current key index.
 * CryptoUtil.getKsn joins deviceId and currentKeyIndex into the key serial number.
 */
package com.drabevo.vsuite.android.core.model.entity;

public class Device extends ModelBase {

    private String deviceId;
    private String verificationOtpReference;
    /**
     * An Integer, so it can be null; getKsn prints it as four hex digits, e.g. 26 gives "001A".
     */
    private Integer currentKeyIndex;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getVerificationOtpReference() {
        return verificationOtpReference;
    }

    public void setVerificationOtpReference(String verificationOtpReference) {
        this.verificationOtpReference = verificationOtpReference;
    }

    public Integer getCurrentKeyIndex() {
        return currentKeyIndex;
    }

    public void setCurrentKeyIndex(Integer currentKeyIndex) {
        this.currentKeyIndex = currentKeyIndex;
    }
}
