package com.drabevo.vsuite.android.core.model.dao;

import com.drabevo.vsuite.android.core.model.entity.Device;

/**
 * This device's verification state and current key index, kept encrypted.
 */
public class DeviceDao extends DaoImpl<Device> {

    public DeviceDao() {
        super(Device.class, true);
    }
}
