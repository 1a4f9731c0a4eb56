/*
 * Declares the conversions between API DTOs and stored entities. Overloads are chosen by the
 * argument's static type, so the two Ng overloads turn the Ng API's settings into the same
 * ApplicationSettingDto the login reply uses. Java cannot overload on return type alone, so the
 * CustomerRecord target of CustomerRecordDto needs its own name, mapCustomerRecord, beside map
 * returning User.
 */
package com.drabevo.vsuite.android.core.model;

import com.drabevo.vsuite.android.core.api.dto.ApplicationMenuDto;
import com.drabevo.vsuite.android.core.api.dto.ApplicationSettingDto;
import com.drabevo.vsuite.android.core.api.dto.CustomerRecordDto;
import com.drabevo.vsuite.android.core.api.dto.CustomerStatusDto;
import com.drabevo.vsuite.android.core.api.dto.DocumentDto;
import com.drabevo.vsuite.android.core.api.dto.FutureKeyDto;
import com.drabevo.vsuite.android.core.api.dto.ng.ApplicationSettingNgDto;
import com.drabevo.vsuite.android.core.model.entity.ApplicationMenu;
import com.drabevo.vsuite.android.core.model.entity.ApplicationSetting;
import com.drabevo.vsuite.android.core.model.entity.CustomerRecord;
import com.drabevo.vsuite.android.core.model.entity.CustomerStatus;
import com.drabevo.vsuite.android.core.model.entity.Document;
import com.drabevo.vsuite.android.core.model.entity.FutureKey;
import com.drabevo.vsuite.android.core.model.entity.User;
import com.drabevo.vsuite.android.core.util.JsonUtil;

import java.util.List;

/**
 * Maps API DTOs to entities and back; ApiMapperImpl implements it (IocUtil binds it).
 */
public abstract class ApiMapper {

    public abstract ApplicationSetting map(ApplicationSettingDto dto);

    public abstract CustomerStatus map(CustomerStatusDto dto);

    /**
     * The reverse direction, from a stored setting back to its DTO.
     */
    public abstract ApplicationSettingDto map(ApplicationSetting setting);

    public abstract ApplicationMenu map(ApplicationMenuDto dto);

    public abstract User map(CustomerRecordDto dto);

    public abstract FutureKey map(FutureKeyDto dto);

    public abstract Document map(DocumentDto dto);

    /**
     * Maps each element of the list with the single-element Ng overload below.
     */
    public abstract List<ApplicationSettingDto> map(List<ApplicationSettingNgDto> list);

    public abstract CustomerRecord mapCustomerRecord(CustomerRecordDto dto);

    /**
     * Leaves the value to afterMap, because the DTO holds text and the Ng value may be any JSON.
     */
    public abstract ApplicationSettingDto map(ApplicationSettingNgDto dto);

    /**
     * Fills the value, which the Ng API may send as any JSON: text is kept as it is, anything else
     * is stored as its JSON text.
     */
    protected void afterMap(ApplicationSettingDto dto, ApplicationSettingNgDto ngDto) {
        Object value = ngDto.getValue();
        // Text "abc" stays "abc", null stays null, and an object such as {"id":1} is stored as its
        // JSON text.
        dto.setValue(value == null || value instanceof String ? (String) value : JsonUtil.toJson(value));
    }
}
