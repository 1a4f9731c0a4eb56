/*
 * Login screen that binds DeviceHelper's service on creation and shows an OTP entry dialog after
 * device verification succeeds. It also shows or hides the PIN-format hint depending on whether an
 * MSISDN is already known.
 */
package com.drabevo.vsuite.android.agency.omari.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.drabevo.vsuite.android.agency.omari.R;
import com.drabevo.vsuite.android.agency.omari.pos.DeviceHelper;
import com.drabevo.vsuite.android.core.model.domain.InitiateVerificationResponse;
import com.drabevo.vsuite.android.core.view.activity.LoginActivity;
import com.drabevo.vsuite.android.core.view.fragment.dialog.DialogFragment;

public class OmariLoginActivity extends LoginActivity {

    @Override protected void onInitiateDeviceVerificationResponse(InitiateVerificationResponse response) {

        // Only response code "000", compared ignoring case, counts as success. A null response or
        // any other code shows the unhandled-exception warning instead.
        if (null != response && "000".equalsIgnoreCase(response.getResponseCode())) {
            showEnterOtpDialog();
        } else {
            showWarnDialog(getString(R.string.user_unhandled_exception));
        }
    }

    @Override
    public void handleCustomerStatus() {
        super.handleCustomerStatus();

        TextView textView_pin_format = findViewById(R.id.label_login_pin_format);

        // TextUtils.isEmpty treats null as empty, so the hint is shown for both null and "" and
        // hidden once any MSISDN is present.
        if (!TextUtils.isEmpty(getViewModel().msisdn.get())) {
            textView_pin_format.setVisibility(View.GONE);
        } else {
            textView_pin_format.setVisibility(View.VISIBLE);
        }

    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Failures from init or bindService are printed and swallowed, so the login screen still
        // finishes creating.
        try {
            DeviceHelper.getInstance().init(this);
            DeviceHelper.getInstance().bindService();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override protected void showEnterOtpDialog() {
        // The wait dialog is hidden first so it does not stay over the OTP dialog.
        hideWaitDialog();
        // Uses the core module's message string, not this app's, and fills it with the device's
        // verification OTP reference.
        String message = String.format(getString(com.drabevo.vsuite.android.core.R.string.dialog_message_enter_otp), getViewModel().getDevice().getVerificationOtpReference());
        // The dialog takes text input with a minimum input length of 6 and is shown under
        // DIALOG_OTP.
        dialog().title(getString(R.string.dialog_title_device_validation)).message(message)
                .hasTextEntry(true).confirmText(getString(R.string.dialog_confirm_enter_otp))
                .onConfirm(new DialogFragment.OnConfirmHandler() {
                    @Override
                    public void OnConfirm(String inputValue) {
                        // The text the user typed is passed straight to fetchKeys as the OTP.
                        fetchKeys(inputValue);
                    }
                }).minInputLength(6).show(DIALOG_OTP);
    }
}
