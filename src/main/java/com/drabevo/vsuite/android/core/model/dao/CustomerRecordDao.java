package com.drabevo.vsuite.android.core.model.dao;

import com.drabevo.vsuite.android.core.model.entity.CustomerRecord;

/**
 * The logged-in user's customer record, kept encrypted.
 */
public class CustomerRecordDao extends DaoImpl<CustomerRecord> {

    public CustomerRecordDao() {
        super(CustomerRecord.class, true);
    }
}
