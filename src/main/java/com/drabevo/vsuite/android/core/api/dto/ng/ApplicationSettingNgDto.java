package com.drabevo.vsuite.android.core.api.dto.ng;

/**
 * A setting as the Ng settings API sends it: the value may be any JSON (text, or an object such as
 * an option).
 */
public class ApplicationSettingNgDto {

    private String applicationId;
    private String key;
    private Object value;

    public String getApplicationId() {
        return applicationId;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }
}
