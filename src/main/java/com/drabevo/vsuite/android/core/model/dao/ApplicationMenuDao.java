/*
 * Stores the menu, passing false where the DAOs kept encrypted pass true.
 */
package com.drabevo.vsuite.android.core.model.dao;

import com.drabevo.vsuite.android.core.model.entity.ApplicationMenu;

public class ApplicationMenuDao extends DaoImpl<ApplicationMenu> {

    public ApplicationMenuDao() {
        super(ApplicationMenu.class, false);
    }
}
