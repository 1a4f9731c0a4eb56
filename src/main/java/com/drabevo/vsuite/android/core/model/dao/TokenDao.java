package com.drabevo.vsuite.android.core.model.dao;

import com.drabevo.vsuite.android.core.model.entity.Token;

/**
 * The login token, kept encrypted.
 */
public class TokenDao extends DaoImpl<Token> {

    public TokenDao() {
        super(Token.class, true);
    }
}
