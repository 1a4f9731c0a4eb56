/*
 * Stores the customer status with true, like the encrypted DAOs.
 */
package com.drabevo.vsuite.android.core.model.dao;

import com.drabevo.vsuite.android.core.model.entity.CustomerStatus;

public class CustomerStatusDao extends DaoImpl<CustomerStatus> {

    public CustomerStatusDao() {
        super(CustomerStatus.class, true);
    }
}
