package com.drabevo.vsuite.android.core.viewmodel.login;

import android.text.TextUtils;

import androidx.databinding.ObservableField;

import com.drabevo.vsuite.android.core.CoreApplication;
import com.drabevo.vsuite.android.core.R;
import com.drabevo.vsuite.android.core.api.LoginApi;
import com.drabevo.vsuite.android.core.api.dto.ApplicationSettingDto;
import com.drabevo.vsuite.android.core.api.dto.CustomerStatusDto;
import com.drabevo.vsuite.android.core.api.dto.FutureKeyDto;
import com.drabevo.vsuite.android.core.api.dto.SetPinResponseDto;
import com.drabevo.vsuite.android.core.exception.CustomerNotRegisteredException;
import com.drabevo.vsuite.android.core.exception.CustomerPendingInitialPinException;
import com.drabevo.vsuite.android.core.exception.CustomerPendingRegistrationException;
import com.drabevo.vsuite.android.core.exception.MissingPinException;
import com.drabevo.vsuite.android.core.exception.NoFutureKeysException;
import com.drabevo.vsuite.android.core.exception.UserWarningException;
import com.drabevo.vsuite.android.core.model.ApiMapper;
import com.drabevo.vsuite.android.core.model.dao.ApplicationMenuDao;
import com.drabevo.vsuite.android.core.model.dao.ApplicationSettingDao;
import com.drabevo.vsuite.android.core.model.dao.CustomerRecordDao;
import com.drabevo.vsuite.android.core.model.dao.CustomerStatusDao;
import com.drabevo.vsuite.android.core.model.dao.DeviceDao;
import com.drabevo.vsuite.android.core.model.dao.FutureKeyDao;
import com.drabevo.vsuite.android.core.model.dao.TokenDao;
import com.drabevo.vsuite.android.core.model.dao.UserDao;
import com.drabevo.vsuite.android.core.model.domain.InitiateVerificationResponse;
import com.drabevo.vsuite.android.core.model.entity.CustomerStatus;
import com.drabevo.vsuite.android.core.model.entity.Device;
import com.drabevo.vsuite.android.core.model.entity.FutureKey;
import com.drabevo.vsuite.android.core.model.entity.Token;
import com.drabevo.vsuite.android.core.util.CryptoUtil;
import com.drabevo.vsuite.android.core.util.IocUtil;
import com.drabevo.vsuite.android.core.util.ResourceUtil;
import com.drabevo.vsuite.android.core.viewmodel.CoreViewModel;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The login screen's state and backend calls: the customer status of the number entered, device
 * verification and keys, the initial PIN and the login itself.
 */
public class LoginViewModel extends CoreViewModel {

    public final ObservableField<String> msisdn = new ObservableField<>();
    public final ObservableField<String> pin = new ObservableField<>();
    public final ObservableField<String> version = new ObservableField<>(CoreApplication.getVersionName());

    private final LoginApi loginApi = IocUtil.inject(LoginApi.class);
    private final ApiMapper apiMapper = IocUtil.inject(ApiMapper.class);
    private final CustomerStatusDao customerStatusDao = IocUtil.inject(CustomerStatusDao.class);
    private final DeviceDao deviceDao = IocUtil.inject(DeviceDao.class);
    private final FutureKeyDao futureKeyDao = IocUtil.inject(FutureKeyDao.class);

    /** Set by the last status fetch; the stored status has no such flag. */
    private boolean pendingRegistration;

    /** The initial-PIN OTP the customer typed, sent with the new PIN. */
    private String registrationOtpValue;

    public LoginViewModel() {
        // the number of the stored customer is filled in
        CustomerStatus customerStatus = getCustomerStatus();
        if (customerStatus != null)
            msisdn.set(customerStatus.getMsisdn());
    }

    public CustomerStatus getCustomerStatus() {
        return customerStatusDao.getSingle();
    }

    public void clearCustomerStatus() {
        customerStatusDao.clear();
    }

    /**
     * A stored status is used only for the number entered, and only while it says registered (an
     * unregistered number is checked again).
     */
    public boolean isCustomerStatusValid() {
        CustomerStatus customerStatus = getCustomerStatus();
        return customerStatus != null && customerStatus.isRegistered() && TextUtils.equals(customerStatus.getMsisdn(), msisdn.get());
    }

    public void fetchCustomerStatus() {
        CustomerStatusDto dto = loginApi.getCustomerStatus(msisdn.get());
        pendingRegistration = dto.isPendingRegistration();

        CustomerStatus customerStatus = apiMapper.map(dto);
        customerStatus.setMsisdn(msisdn.get());
        customerStatus.setPendingInitialPinOtpValue(dto.isPendingInitialPinOtpValue());
        customerStatus.setInitialPinOtpReference(dto.getInitialPinOtpReference());
        customerStatus.setInitialPinOtpId(dto.getInitialPinOtpId());

        customerStatusDao.clear();
        customerStatusDao.replace(customerStatus);
    }

    public Device getDevice() {
        return deviceDao.getSingle();
    }

    /**
     * Asks the backend to send this device's verification OTP to the number entered; a device id
     * is made on first use.
     */
    public InitiateVerificationResponse initiateDeviceVerification() {
        Device device = getDevice();
        if (device == null) {
            device = new Device();
            device.setDeviceId(String.format(Locale.US, "%016X", new SecureRandom().nextLong()));
        }

        InitiateVerificationResponse response = loginApi.initiateDeviceVerification(msisdn.get(), device.getDeviceId());
        device.setVerificationOtpReference(response.getOtpReference());
        deviceDao.replace(device);
        return response;
    }

    /**
     * Fetches the device's future keys with the verification OTP; the first one becomes current.
     */
    public void fetchKeys(String otp) {
        Device device = getDevice();
        LoginApi.KeysResponse response = loginApi.fetchKeys(device.getDeviceId(), otp);

        List<FutureKey> futureKeys = new ArrayList<>();
        for (FutureKeyDto dto : response.keys)
            futureKeys.add(apiMapper.map(dto));
        futureKeyDao.clear();
        futureKeyDao.replace(futureKeys);

        device.setCurrentKeyIndex(response.currentKeyIndex);
        deviceDao.replace(device);
    }

    /**
     * The PIN entered has the configured length and digits only.
     */
    public boolean validatePin() {
        String value = pin.get();
        return value != null && value.matches("\\d+") && value.length() == ResourceUtil.getInteger(R.integer.pin_length);
    }

    /**
     * Keeps the initial-PIN OTP typed in the PIN field; the new PIN is asked for next.
     */
    public void storeRegistrationOtpValue() {
        registrationOtpValue = pin.get();

        CustomerStatus customerStatus = getCustomerStatus();
        customerStatus.setPendingInitialPinOtpValue(false);
        customerStatusDao.replace(customerStatus);
    }

    /**
     * Sends the new PIN with its OTP. On success the status no longer waits for a PIN; on failure
     * it is dropped, so the next login fetches it (and a new OTP) again.
     */
    public SetPinResponseDto setInitialPin() {
        checkKeys();
        if (!validatePin())
            throw new UserWarningException(ResourceUtil.getString(R.string.warning_message_invalid_pin));

        CustomerStatus customerStatus = getCustomerStatus();
        SetPinResponseDto response = loginApi.setInitialPin(msisdn.get(), customerStatus.getInitialPinOtpId(),
                registrationOtpValue, getEncryptedPin(), CryptoUtil.getKsn());

        if ("000".equals(response.getRspCode())) {
            customerStatus.setInitialPinOtpId(null);
            customerStatus.setInitialPinOtpReference(null);
            customerStatusDao.replace(customerStatus);
        } else {
            clearCustomerStatus();
        }
        return response;
    }

    /**
     * Logs in with the number and PIN entered, and stores the token, the user, the customer
     * record, the settings and the menu the backend returns. Throws what the login screen handles
     * when the device has no keys, the status or the PIN do not allow a login, or the backend
     * refuses it.
     */
    public void login() {
        checkKeys();

        if (!isCustomerStatusValid())
            fetchCustomerStatus();
        CustomerStatus customerStatus = getCustomerStatus();

        if (pendingRegistration)
            throw new CustomerPendingRegistrationException();
        if (!customerStatus.isRegistered())
            throw new CustomerNotRegisteredException();
        if (customerStatus.getInitialPinOtpId() != null)
            throw new CustomerPendingInitialPinException();
        if (TextUtils.isEmpty(pin.get()))
            throw new MissingPinException();
        if (!validatePin())
            throw new UserWarningException(ResourceUtil.getString(R.string.warning_message_invalid_pin));

        LoginApi.LoginResponse response = loginApi.login(msisdn.get(), getEncryptedPin(), CryptoUtil.getKsn());

        Token token = new Token();
        token.setToken(response.token);
        IocUtil.inject(TokenDao.class).clear();
        IocUtil.inject(TokenDao.class).replace(token);

        IocUtil.inject(UserDao.class).clear();
        IocUtil.inject(UserDao.class).replace(apiMapper.map(response.customerRecord));
        IocUtil.inject(CustomerRecordDao.class).clear();
        IocUtil.inject(CustomerRecordDao.class).replace(apiMapper.mapCustomerRecord(response.customerRecord));

        IocUtil.inject(ApplicationSettingDao.class).clear();
        if (response.settings != null)
            for (ApplicationSettingDto setting : response.settings)
                IocUtil.inject(ApplicationSettingDao.class).replace(apiMapper.map(setting));

        IocUtil.inject(ApplicationMenuDao.class).clear();
        if (response.menu != null)
            IocUtil.inject(ApplicationMenuDao.class).replace(apiMapper.map(response.menu));
    }

    private void checkKeys() {
        Device device = getDevice();
        if (device == null || device.getCurrentKeyIndex() == null || futureKeyDao.getByIndex(device.getCurrentKeyIndex()) == null)
            throw new NoFutureKeysException();
    }

    /**
     * The PIN block of the number and PIN, encrypted under the device's current key.
     */
    private String getEncryptedPin() {
        FutureKey key = futureKeyDao.getByIndex(getDevice().getCurrentKeyIndex());
        return CryptoUtil.encrypt3DesHex(key.getKey(), CryptoUtil.constructPinBlock(msisdn.get(), pin.get()));
    }
}
