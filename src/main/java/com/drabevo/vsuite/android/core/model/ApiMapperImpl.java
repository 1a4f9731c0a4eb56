/*
 * Converts between API transfer objects and local model entities with one overloaded map method
 * per pair. Each method returns null for null input; otherwise it builds a new target and copies
 * fields through getters and setters. Only the fields named in a method are copied, so anything
 * else on the target keeps its constructor default. The list mapping passes each element through
 * the single-element next-generation overload. That overload copies two fields itself and passes
 * both objects to afterMap, inherited from ApiMapper.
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

import java.util.ArrayList;
import java.util.List;

public class ApiMapperImpl extends ApiMapper {

    @Override
    public ApplicationSetting map(ApplicationSettingDto dto) {
        if (dto == null) {
            return null;
        }

        ApplicationSetting applicationSetting = new ApplicationSetting();

        // The entity id comes from the DTO key, so a setting is identified locally by its key.
        applicationSetting.setId(dto.getKey());
        applicationSetting.setCreated(dto.getCreated());
        applicationSetting.setUpdated(dto.getUpdated());
        applicationSetting.setValue(dto.getValue());

        return applicationSetting;
    }

    @Override
    public CustomerStatus map(CustomerStatusDto dto) {
        if (dto == null) {
            return null;
        }

        CustomerStatus customerStatus = new CustomerStatus();

        // Only the registered flag is carried over.
        customerStatus.setRegistered(dto.isRegistered());

        return customerStatus;
    }

    @Override
    public ApplicationSettingDto map(ApplicationSetting setting) {
        if (setting == null) {
            return null;
        }

        ApplicationSettingDto dto = new ApplicationSettingDto();

        // This reverses the mapping above: the entity id fills both key and id on the DTO, so a
        // round trip from DTO to entity and back gives a DTO whose id equals its key.
        dto.setKey(setting.getId());
        dto.setCreated(setting.getCreated());
        dto.setId(setting.getId());
        dto.setUpdated(setting.getUpdated());
        dto.setValue(setting.getValue());

        return dto;
    }

    @Override
    public ApplicationMenu map(ApplicationMenuDto dto) {
        if (dto == null) {
            return null;
        }

        ApplicationMenu applicationMenu = new ApplicationMenu();

        applicationMenu.setCreated(dto.getCreated());
        applicationMenu.setId(dto.getId());
        applicationMenu.setUpdated(dto.getUpdated());
        applicationMenu.setData(dto.getData());

        return applicationMenu;
    }

    @Override
    public User map(CustomerRecordDto dto) {
        if (dto == null) {
            return null;
        }

        // Builds a User from the contact and status fields only; the linked account and card lists
        // are copied only by mapCustomerRecord.
        User user = new User();

        user.setFirstName(dto.getFirstName());
        user.setLastName(dto.getLastName());
        user.setMsisdn(dto.getMsisdn());
        user.setSalutation(dto.getSalutation());
        user.setActive(dto.isActive());
        user.setDeviceDetailsRegistered(dto.isDeviceDetailsRegistered());

        return user;
    }

    @Override
    public FutureKey map(FutureKeyDto dto) {
        if (dto == null) {
            return null;
        }

        FutureKey futureKey = new FutureKey();

        futureKey.setIndex(dto.getIndex());
        futureKey.setKey(dto.getKey());

        return futureKey;
    }

    @Override
    public Document map(DocumentDto dto) {
        if (dto == null) {
            return null;
        }

        Document document = new Document();

        document.setId(dto.getId());
        document.setDisplayName(dto.getDisplayName());
        document.setOwnerId(dto.getOwnerId());
        document.setType(dto.getType());

        return document;
    }

    @Override
    public List<ApplicationSettingDto> map(List<ApplicationSettingNgDto> list) {
        if (list == null) {
            return null;
        }

        // The result is presized to the input length and keeps its order. A null element becomes a
        // null entry, since the element overload returns null for null. An empty list gives a new
        // empty list.
        List<ApplicationSettingDto> settings = new ArrayList<ApplicationSettingDto>(list.size());
        for (ApplicationSettingNgDto applicationSettingNgDto : list) {
            settings.add(map(applicationSettingNgDto));
        }

        return settings;
    }

    @Override
    public CustomerRecord mapCustomerRecord(CustomerRecordDto dto) {
        if (dto == null) {
            return null;
        }

        CustomerRecord customerRecord = new CustomerRecord();

        customerRecord.setActive(dto.isActive());
        customerRecord.setDeviceDetailsRegistered(dto.isDeviceDetailsRegistered());
        customerRecord.setFirstName(dto.getFirstName());
        customerRecord.setLastName(dto.getLastName());
        // The DTO returns raw List types. Each list is copied into a new ArrayList, so later
        // changes to the DTO's lists do not reach the record. A null list leaves the record's
        // field as the record's constructor set it.
        List linkedAccounts = dto.getLinkedAccounts();
        if (linkedAccounts != null) {
            customerRecord.setLinkedAccounts(new ArrayList<>(linkedAccounts));
        }
        List linkedCards = dto.getLinkedCards();
        if (linkedCards != null) {
            customerRecord.setLinkedCards(new ArrayList<>(linkedCards));
        }
        customerRecord.setMsisdn(dto.getMsisdn());
        customerRecord.setSalutation(dto.getSalutation());

        return customerRecord;
    }

    @Override
    public ApplicationSettingDto map(ApplicationSettingNgDto applicationSettingNgDto) {
        if (applicationSettingNgDto == null) {
            return null;
        }

        ApplicationSettingDto applicationSettingDto = new ApplicationSettingDto();

        // applicationId becomes appId and key is copied directly; any further fields on the result
        // depend on afterMap, which receives both objects.
        applicationSettingDto.setAppId(applicationSettingNgDto.getApplicationId());
        applicationSettingDto.setKey(applicationSettingNgDto.getKey());
        afterMap(applicationSettingDto, applicationSettingNgDto);

        return applicationSettingDto;
    }
}
