/*
 * Stores settings, passing false where the DAOs kept encrypted pass true.
 */
package com.drabevo.vsuite.android.core.model.dao;

import com.drabevo.vsuite.android.core.model.entity.ApplicationSetting;

/**
 * Settings by key.
 */
public class ApplicationSettingDao extends DaoImpl<ApplicationSetting> {

    public ApplicationSettingDao() {
        super(ApplicationSetting.class, false);
    }
}
