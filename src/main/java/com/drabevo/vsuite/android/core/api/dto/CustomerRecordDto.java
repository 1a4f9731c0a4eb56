/*
 * The customer record in the login reply, filled by JSON parsing and read through getters only.
 * ApiMapper maps it both to User and to CustomerRecord. linkedAccounts and linkedCards are raw
 * Lists whose element types the parser decides.
 */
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

    public String getLastName() {
        return lastName;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public String getSalutation() {
        return salutation;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isDeviceDetailsRegistered() {
        return deviceDetailsRegistered;
    }

    public List getLinkedAccounts() {
        return linkedAccounts;
    }

    public List getLinkedCards() {
        return linkedCards;
    }
}
