/*
 * The stored logged-in user, kept encrypted by UserDao. Only msisdn has a getter; the other fields
 * are set here and can be reached by reflection, as ReflectionUtil reads private fields.
 */
package com.drabevo.vsuite.android.core.model.entity;

public class User extends ModelBase {

    private String firstName;
    private String lastName;
    private String msisdn;
    private String salutation;
    /**
     * Both flags start false in a new record until their setters are called.
     */
    private boolean active;
    private boolean deviceDetailsRegistered;

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public void setSalutation(String salutation) {
        this.salutation = salutation;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setDeviceDetailsRegistered(boolean deviceDetailsRegistered) {
        this.deviceDetailsRegistered = deviceDetailsRegistered;
    }
}
