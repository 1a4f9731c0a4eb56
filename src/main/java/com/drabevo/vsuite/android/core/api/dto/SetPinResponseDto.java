/*
 * The reply of setInitialPin: a response code and its description.
 */
package com.drabevo.vsuite.android.core.api.dto;

public class SetPinResponseDto {

    private String rspCode;
    private String description;

    public String getRspCode() {
        return rspCode;
    }

    public String getDescription() {
        return description;
    }
}
