package com.drabevo.vsuite.android.core.model.entity;

import java.util.Date;

/**
 * Fields every stored record has: its id (the key in its preference file) and when it was first
 * and last saved.
 */
public abstract class ModelBase {

    private String id;
    private Date created;
    private Date updated;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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
