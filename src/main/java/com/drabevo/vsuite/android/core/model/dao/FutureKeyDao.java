package com.drabevo.vsuite.android.core.model.dao;

import com.drabevo.vsuite.android.core.model.entity.FutureKey;

import java.util.Objects;

/**
 * The PIN keys the device fetched, kept encrypted.
 */
public class FutureKeyDao extends DaoImpl<FutureKey> {

    public FutureKeyDao() {
        super(FutureKey.class, true);
    }

    /**
     * The key with this index, or null.
     */
    public FutureKey getByIndex(Integer index) {
        for (FutureKey futureKey : get()) {
            if (futureKey != null && Objects.equals(futureKey.getIndex(), index)) {
                return futureKey;
            }
        }
        return null;
    }
}
