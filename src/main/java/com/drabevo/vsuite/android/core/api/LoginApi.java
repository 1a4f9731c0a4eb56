/*
 * Wraps the login screen's backend endpoints. Each one posts a flat JSON object built by body()
 * without the bearer token (authorised false) and parses the reply into a DTO or a response class.
 * An error reply goes first to onError, which turns the backend's "code" into a specific
 * exception. A code that matches no case falls through to the ApiException thrown by BaseApi, and
 * a failed connection becomes ApiException in post.
 */
package com.drabevo.vsuite.android.core.api;

import com.drabevo.vsuite.android.core.api.dto.ApplicationMenuDto;
import com.drabevo.vsuite.android.core.api.dto.ApplicationSettingDto;
import com.drabevo.vsuite.android.core.api.dto.CustomerRecordDto;
import com.drabevo.vsuite.android.core.api.dto.CustomerStatusDto;
import com.drabevo.vsuite.android.core.api.dto.FutureKeyDto;
import com.drabevo.vsuite.android.core.api.dto.SetPinResponseDto;
import com.drabevo.vsuite.android.core.exception.AccountLockedException;
import com.drabevo.vsuite.android.core.exception.CustomerNotRegisteredException;
import com.drabevo.vsuite.android.core.exception.CustomerPendingInitialPinException;
import com.drabevo.vsuite.android.core.exception.CustomerPendingRegistrationException;
import com.drabevo.vsuite.android.core.exception.InvalidPinException;
import com.drabevo.vsuite.android.core.exception.LoginAttemptsExceededException;
import com.drabevo.vsuite.android.core.exception.NoFutureKeysException;
import com.drabevo.vsuite.android.core.model.domain.InitiateVerificationResponse;
import com.drabevo.vsuite.android.core.util.JsonUtil;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The backend calls of the login screen: customer status, device verification and keys, initial
 * PIN and login. PINs travel as 3DES-encrypted PIN blocks with the KSN of the key used.
 */
public class LoginApi extends BaseApi {

    /**
     * The reply of fetchKeys: the PIN keys with their indexes and the index of the key to use now.
     */
    public static class KeysResponse {
        public Integer currentKeyIndex;
        public List<FutureKeyDto> keys;
    }

    /**
     * The reply of a successful login: the bearer token for authorised calls, and the user's
     * record, settings and menu.
     */
    public static class LoginResponse {
        public String token;
        public CustomerRecordDto customerRecord;
        public List<ApplicationSettingDto> settings;
        public ApplicationMenuDto menu;
    }

    public LoginApi() {
    }

    public CustomerStatusDto getCustomerStatus(String msisdn) {
        return JsonUtil.fromJson(post("api/customer/status", body("msisdn", msisdn), false), CustomerStatusDto.class);
    }

    /**
     * Asks the backend to send the device verification OTP to the number.
     */
    public InitiateVerificationResponse initiateDeviceVerification(String msisdn, String deviceId) {
        // The returned response describes the started verification; fetchKeys then takes the OTP
        // it sent.
        return JsonUtil.fromJson(post("api/device/verification", body("msisdn", msisdn, "deviceId", deviceId), false), InitiateVerificationResponse.class);
    }

    /**
     * Exchanges the verification OTP for the device's PIN keys.
     */
    public KeysResponse fetchKeys(String deviceId, String otp) {
        return JsonUtil.fromJson(post("api/device/keys", body("deviceId", deviceId, "otp", otp), false), KeysResponse.class);
    }

    /**
     * otpId and otp are the pending first-PIN OTP; the PIN block must be encrypted under the key
     * whose KSN is sent with it.
     */
    public SetPinResponseDto setInitialPin(String msisdn, String otpId, String otp, String encryptedPinBlock, String ksn) {
        return JsonUtil.fromJson(post("api/customer/pin", body("msisdn", msisdn, "otpId", otpId, "otp", otp, "pin", encryptedPinBlock, "ksn", ksn), false), SetPinResponseDto.class);
    }

    public LoginResponse login(String msisdn, String encryptedPinBlock, String ksn) {
        return JsonUtil.fromJson(post("api/auth/login", body("msisdn", msisdn, "pin", encryptedPinBlock, "ksn", ksn), false), LoginResponse.class);
    }

    @Override
    protected void onError(LinkedHashMap<String, Object> error) {
        // A reply without "code" gives the text "null", which matches no case, so the generic
        // ApiException follows.
        String code = String.valueOf(error.get("code"));
        switch (code) {
            case "NO_KEYS":
                throw new NoFutureKeysException(String.valueOf(error.get("description")));
            case "NOT_REGISTERED":
                throw new CustomerNotRegisteredException(String.valueOf(error.get("description")));
            case "PENDING_REGISTRATION":
                throw new CustomerPendingRegistrationException(String.valueOf(error.get("description")));
            case "PENDING_INITIAL_PIN":
                throw new CustomerPendingInitialPinException(String.valueOf(error.get("description")));
            case "INVALID_PIN":
                // Expects remainingAttempts as a JSON number; intValue drops any fraction, so a
                // parsed 2.0 becomes 2.
                throw new InvalidPinException(((Number) error.get("remainingAttempts")).intValue());
            case "ATTEMPTS_EXCEEDED":
                throw new LoginAttemptsExceededException(String.valueOf(error.get("description")));
            case "ACCOUNT_LOCKED":
                throw new AccountLockedException(String.valueOf(error.get("description")));
        }
    }

    /**
     * Reads the arguments as key, value pairs in insertion order: body("a", "1", "b", "2") gives
     * {"a":"1","b":"2"}. An odd count throws ArrayIndexOutOfBoundsException on the last key.
     */
    private static Map<String, Object> body(String... keysAndValues) {
        Map<String, Object> body = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            body.put(keysAndValues[i], keysAndValues[i + 1]);
        return body;
    }
}
