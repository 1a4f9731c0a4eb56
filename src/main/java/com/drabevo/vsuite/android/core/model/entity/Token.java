/*
 * Kept encrypted through TokenDao; JsonUtil.getJwt splits token on dots and decodes the middle
 * part.
 */
package com.drabevo.vsuite.android.core.model.entity;

/**
 * The login JWT.
 */
public class Token extends ModelBase {

    private String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
