package com.drabevo.vsuite.android.core.model.dao;

import com.drabevo.vsuite.android.core.model.entity.User;

/**
 * The logged-in user, kept encrypted.
 */
public class UserDao extends DaoImpl<User> {

    public UserDao() {
        super(User.class, true);
    }
}
