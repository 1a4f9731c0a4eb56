package com.drabevo.vsuite.android.core.viewmodel.login;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stub.backend.BackendServer;

/**
 * Test support: a device verified with the OTP the backend stand-in sent, and a logged-in agent.
 */
public class LoginTestSupport {

    public static LoginViewModel verifiedDevice(BackendServer server, String msisdn) {
        LoginViewModel viewModel = new LoginViewModel();
        viewModel.msisdn.set(msisdn);
        viewModel.initiateDeviceVerification();

        viewModel.fetchKeys(otp(server));
        return viewModel;
    }

    /**
     * The OTP in the last SMS, taken out as the REGEX_OTP setting does.
     */
    public static String otp(BackendServer server) {
        Matcher matcher = Pattern.compile("(\\d{6})").matcher(server.lastSms());
        matcher.find();
        return matcher.group(0);
    }

    public static LoginViewModel loggedIn(BackendServer server, String msisdn, String pin) {
        LoginViewModel viewModel = verifiedDevice(server, msisdn);
        viewModel.pin.set(pin);
        viewModel.login();
        return viewModel;
    }
}
