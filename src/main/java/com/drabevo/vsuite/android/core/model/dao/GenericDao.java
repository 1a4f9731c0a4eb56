package com.drabevo.vsuite.android.core.model.dao;

import com.drabevo.vsuite.android.core.util.IocUtil;
import com.drabevo.vsuite.android.core.util.ReflectionUtil;

/**
 * Reads stored records for "db." binding paths: "db.&lt;entity&gt;[.&lt;id&gt;][.&lt;field...&gt;]", with the
 * entity in lower camel case (e.g. "db.customerRecord.linkedAccounts" or
 * "db.applicationSetting.MERCHANT_PAYEE.value"). "db.&lt;entity&gt;" alone gives all its records;
 * without a stored id the fields are read from the type's single record.
 */
public class GenericDao {

    public Object getFromPath(String path) {
        String[] parts = path.split("\\.", 3);
        String entity = parts[1];
        DaoImpl<?> dao = dao(Character.toUpperCase(entity.charAt(0)) + entity.substring(1) + "Dao");

        if (parts.length < 3) {
            return dao.get();
        }

        String[] idAndRest = parts[2].split("\\.", 2);
        if (dao.exists(idAndRest[0])) {
            Object record = dao.get(idAndRest[0]);
            return idAndRest.length < 2 ? record : ReflectionUtil.getFieldValue(record, idAndRest[1]);
        }
        return ReflectionUtil.getFieldValue(dao.getSingle(), parts[2]);
    }

    private DaoImpl<?> dao(String daoName) {
        try {
            return (DaoImpl<?>) IocUtil.inject(Class.forName(GenericDao.class.getPackage().getName() + "." + daoName));
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("No DAO " + daoName, e);
        }
    }
}
