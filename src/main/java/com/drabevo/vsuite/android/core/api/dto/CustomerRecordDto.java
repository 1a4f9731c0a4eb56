package com.drabevo.vsuite.android.core.api.dto;

import java.util.List;

public class CustomerRecordDto {

    private String firstName;
    private String lastName;
    private String msisdn;
    private String salutation;
    private boolean active;
    private boolean deviceDetailsRegistered;
    private List linkedAccounts;
    private List linkedCards;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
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

    public String getSalutation() {
        return salutation;
    }

    public void setSalutation(String salutation) {
        this.salutation = salutation;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isDeviceDetailsRegistered() {
        return deviceDetailsRegistered;
    }

    public void setDeviceDetailsRegistered(boolean deviceDetailsRegistered) {
        this.deviceDetailsRegistered = deviceDetailsRegistered;
    }

    public List getLinkedAccounts() {
        return linkedAccounts;
    }

    public void setLinkedAccounts(List linkedAccounts) {
        this.linkedAccounts = linkedAccounts;
    }

    public List getLinkedCards() {
        return linkedCards;
    }

    public void setLinkedCards(List linkedCards) {
        this.linkedCards = linkedCards;
    }
}
