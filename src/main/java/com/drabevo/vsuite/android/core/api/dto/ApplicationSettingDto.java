/*
 * One key/value setting, as listed in the login reply; ApiMapper also builds it from the Ng
 * settings API, setting the value as text through afterMap. The id and appId can only be set here,
 * while key, value and the dates can be read and set.
 */
package com.drabevo.vsuite.android.core.api.dto;

import java.util.Date;

public class ApplicationSettingDto {

    private String id;
    private String appId;
    private String key;
    private String value;
    private Date created;
    private Date updated;

    public void setId(String id) {
        this.id = id;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Date getUpdated() {
        return updated;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }
}
