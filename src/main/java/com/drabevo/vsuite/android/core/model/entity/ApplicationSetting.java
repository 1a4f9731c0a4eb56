/*
 * A stored setting whose id names it; paths such as "db.applicationSetting.<id>.value" read value.
 */
package com.drabevo.vsuite.android.core.model.entity;

public class ApplicationSetting extends ModelBase {

    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
