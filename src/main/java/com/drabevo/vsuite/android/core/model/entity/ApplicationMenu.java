package com.drabevo.vsuite.android.core.model.entity;

/**
 * The backend's menu for the user; data is the menu as JSON text.
 */
public class ApplicationMenu extends ModelBase {

    private String data;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
