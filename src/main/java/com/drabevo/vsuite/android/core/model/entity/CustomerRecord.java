/*
 * A stored customer profile with name, msisdn, salutation, status flags and the linked accounts
 * and cards. It has only setters, so values are read by reflection: ReflectionUtil reads private
 * fields directly, as GenericDao does for a path like "db.customerRecord.linkedAccounts".
 */
package com.drabevo.vsuite.android.core.model.entity;

import java.util.List;

public class CustomerRecord extends ModelBase {

    private String firstName;
    private String lastName;
    private String msisdn;
    private String salutation;
    private boolean active;
    private boolean deviceDetailsRegistered;
    /**
     * Raw lists, so nothing here fixes or checks what type the elements have.
     */
    private List linkedAccounts;
    private List linkedCards;

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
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

    public void setLinkedAccounts(List linkedAccounts) {
        this.linkedAccounts = linkedAccounts;
    }

    public void setLinkedCards(List linkedCards) {
        this.linkedCards = linkedCards;
    }
}
