package com.drabevo.vsuite.android.core.api.dto;

import java.util.Date;

/**
 * The backend's menu for the user; data is the menu as JSON text.
 */
public class ApplicationMenuDto {

    private String id;
    private String data;
    private Date created;
    private Date updated;

    public String getId() {
        return id;
    }

    public String getData() {
        return data;
    }

    public Date getCreated() {
        return created;
    }

    public Date getUpdated() {
        return updated;
    }
}
