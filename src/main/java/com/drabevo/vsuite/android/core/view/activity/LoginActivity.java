/*
 * Runs the login screen: it binds the msisdn and PIN fields to LoginViewModel, redraws the form
 * from the view model's CustomerStatus in handleCustomerStatus, and sends each button press
 * through onLoginClick. Login, key fetching and PIN setup run on background AsyncRunner jobs whose
 * result and exception handlers come back here to update the UI. A NoFutureKeysException starts
 * device verification, which waits for an OTP by SMS or by manual entry, then fetches keys and
 * customer status before redrawing the form. First-PIN setup moves through an OTP validate step, a
 * new-PIN step and a confirm dialog, then retries login. Token data is cleared on every resume.
 */
package com.drabevo.vsuite.android.core.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.drabevo.vsuite.android.core.CoreApplication;
import com.drabevo.vsuite.android.core.R;
import com.drabevo.vsuite.android.core.api.dto.SetPinResponseDto;
import com.drabevo.vsuite.android.core.exception.AccountLockedException;
import com.drabevo.vsuite.android.core.exception.CustomerNotRegisteredException;
import com.drabevo.vsuite.android.core.exception.CustomerPendingInitialPinException;
import com.drabevo.vsuite.android.core.exception.CustomerPendingRegistrationException;
import com.drabevo.vsuite.android.core.exception.InvalidPinException;
import com.drabevo.vsuite.android.core.exception.LoginAttemptsExceededException;
import com.drabevo.vsuite.android.core.exception.MissingPinException;
import com.drabevo.vsuite.android.core.exception.NoFutureKeysException;
import com.drabevo.vsuite.android.core.exception.UserWarningException;
import com.drabevo.vsuite.android.core.model.domain.InitiateVerificationResponse;
import com.drabevo.vsuite.android.core.model.entity.ApplicationSetting;
import com.drabevo.vsuite.android.core.model.entity.CustomerStatus;
import com.drabevo.vsuite.android.core.util.AsyncRunner;
import com.drabevo.vsuite.android.core.util.MsisdnUtil;
import com.drabevo.vsuite.android.core.util.ResourceUtil;
import com.drabevo.vsuite.android.core.util.Util;
import com.drabevo.vsuite.android.core.util.ValidationUtil;
import com.drabevo.vsuite.android.core.view.fragment.dialog.DialogBuilder;
import com.drabevo.vsuite.android.core.view.fragment.dialog.DialogFragment;
import com.drabevo.vsuite.android.core.viewmodel.login.LoginViewModel;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Uses inherited helpers for dialogs, view binding, the token and setting DAOs and the SMS hook.
 */
public class LoginActivity extends CoreActivity {

    /**
     * Intent extra key that onStart reads as a boolean; true shows the forced-logout warning.
     */
    public static final String FORCE_LOGOUT = "FORCE_LOGOUT";

    /**
     * Key looked up in applicationSettingDao for the pattern that pulls an OTP out of an incoming
     * SMS.
     */
    protected final static String REGEX_OTP = "REGEX_OTP";

    /**
     * Shared by the wait-for-OTP and enter-OTP dialogs, so hideDialog(DIALOG_OTP) in onSmsReceived
     * closes whichever one is showing.
     */
    protected final static String DIALOG_OTP = "DIALOG_OTP";
    protected final static String DIALOG_SWITCH_MOBILE = "DIALOG_SWITCH_MOBILE";
    protected final static String DIALOG_CONFIRM_PIN = "DIALOG_CONFIRM_PIN";

    int visible = View.GONE;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_login);
    }

    /**
     * Called from onResume, so stored tokens are dropped each time this screen comes to the
     * foreground.
     */
    private void clearLoginData() {
        tokenDao.clear();
    }

    /**
     * First step of a two-step chain: the background job fetches keys with the OTP, and on success
     * onFetchKeysResult loads the customer status and redraws the form. A failure hides the wait
     * dialog and goes to the shared exception handler.
     */
    protected void fetchKeys(final String otp) {
        showWaitDialog();

        AsyncRunner.builder()
                .method(new AsyncRunner.RunHandler() {
                    @Override
                    public Object run() {
                        getViewModel().fetchKeys(otp);
                        return null;
                    }
                })
                .onException(new AsyncRunner.ExceptionHandler() {
                    @Override
                    public void handle(Exception e) {
                        hideWaitDialog();
                        handleException(e);
                    }
                })
                .onResult(new AsyncRunner.ResultHandler() {
                    @Override
                    public void handle(Object result) {
                        onFetchKeysResult();
                    }
                })
                .run();
    }

    /**
     * Second step after fetchKeys. It hides the wait dialog before starting the status fetch, and
     * handleCustomerStatus redraws the form once that fetch returns.
     */
    protected void onFetchKeysResult(){
        hideWaitDialog();
        AsyncRunner.builder()
                .method(new AsyncRunner.RunHandler() {
                    @Override
                    public Object run() {
                        getViewModel().fetchCustomerStatus();
                        return null;
                    }
                })
                .onResult(new AsyncRunner.ResultHandler() {
                    @Override
                    public void handle(Object result) {
                        handleCustomerStatus();
                    }
                })
                .run();
    }

    @Override
    public LoginViewModel getViewModel() {
        return getViewModel(LoginViewModel.class);
    }


    /**
     * Maps CustomerStatus to the form: null or not registered hides the PIN and shows a plain
     * login button; pending initial PIN OTP asks for the OTP with a validate button; a non-null
     * initial PIN OTP id asks for a new PIN with a set-PIN button; otherwise it is a normal PIN
     * login. onLoginClick reads the button text this leaves to pick its next action, so label and
     * button text must stay in step.
     */
    public void handleCustomerStatus() {
        hideWaitDialog();
        EditText textViewLoginMsisdn = findViewById(R.id.textview_login_msisdn);
        TextView labelLoginPin = findViewById(R.id.label_login_pin);
        EditText textViewLoginPin = findViewById(R.id.textview_login_pin);
        TextView labelLoginNotRegistered = findViewById(R.id.label_login_not_registered);
        Button buttonLogin = findViewById(R.id.button_login);

        // The not-registered label stays hidden in every branch below.
        labelLoginNotRegistered.setVisibility(View.GONE);


        CustomerStatus customerStatus = getViewModel().getCustomerStatus();

        if (customerStatus == null) {
            // Show the login detail

            labelLoginPin.setVisibility(View.GONE);
            textViewLoginPin.setVisibility(View.GONE);
            buttonLogin.setVisibility(View.VISIBLE);
            buttonLogin.setText(R.string.login_button);
            return;
        }
        visible = View.VISIBLE;
        if (!customerStatus.isRegistered()) {
            labelLoginPin.setVisibility(View.GONE);
            textViewLoginPin.setVisibility(View.GONE);
            buttonLogin.setVisibility(View.VISIBLE);

            textViewLoginMsisdn.setText(customerStatus.getMsisdn());

            buttonLogin.setText(R.string.login_button);
            return;
        }
        // Makes the PIN label, field and button visible for all registered branches; the last
        // branch may hide the PIN again.
        showHiddenFields();

        if (customerStatus.isPendingInitialPinOtpValue()) {
            labelLoginPin.setText(String.format(getString(R.string.login_enter_reset_pin_otp), customerStatus.getInitialPinOtpReference()));
            // The filter is replaced on every redraw, so moving between OTP mode and PIN mode also
            // resets the maximum input length.
            textViewLoginPin.setFilters(new InputFilter[]{new InputFilter.LengthFilter(ResourceUtil.getInteger(R.integer.otp_min_length))});
            textViewLoginPin.setText("");
            textViewLoginMsisdn.setText(customerStatus.getMsisdn());
            buttonLogin.setText(R.string.login_button_validate);
            return;
        }
        // Set before the last two branches, so both new-PIN entry and normal login cap input at
        // pin_length.
        textViewLoginPin.setFilters(new InputFilter[]{new InputFilter.LengthFilter(ResourceUtil.getInteger(R.integer.pin_length))});
        if (customerStatus.getInitialPinOtpId() != null) {
            labelLoginPin.setText(R.string.login_enter_new_pin);
            textViewLoginPin.setText("");
            textViewLoginMsisdn.setText(customerStatus.getMsisdn());
            buttonLogin.setText(R.string.login_button_set_pin);
            return;
        }
        // The PIN stays hidden until an msisdn is entered; for example, with an empty msisdn only
        // the msisdn field and the login button show.
        if (TextUtils.isEmpty(getViewModel().msisdn.get())) {
            labelLoginPin.setVisibility(View.GONE);
            textViewLoginPin.setVisibility(View.GONE);
        } else {
            labelLoginPin.setVisibility(View.VISIBLE);
            textViewLoginPin.setVisibility(View.VISIBLE);
        }
        labelLoginPin.setText(R.string.login_enter_pin);
        textViewLoginPin.setText("");
        buttonLogin.setText(R.string.login_button);

    }

    /**
     * Also used by login() to reveal the PIN field when the server asks for a PIN that the user
     * could not yet see.
     */
    private void showHiddenFields() {
        hideWaitDialog();
        TextView labelLoginPin = findViewById(R.id.label_login_pin);
        EditText textViewLoginPin = findViewById(R.id.textview_login_pin);
        TextView labelLoginNotRegistered = findViewById(R.id.label_login_not_registered);
        Button buttonLogin = findViewById(R.id.button_login);

        labelLoginNotRegistered.setVisibility(View.GONE);
        labelLoginPin.setVisibility(View.VISIBLE);
        textViewLoginPin.setVisibility(View.VISIBLE);
        buttonLogin.setVisibility(View.VISIBLE);
    }

    /**
     * Only response code "000" goes on to login with the new PIN; any other code shows the
     * response description as a warning.
     */
    private void handleSetInitialPin(SetPinResponseDto response) {
        if ("000".equals(response.getRspCode()))
            login();
        else showWarnDialog("Reset PIN failed", response.getDescription());
    }

    public void login() {
        showWaitDialog(getString(R.string.wait_dialog_login_title), getString(R.string.wait_dialog_login_message));

        AsyncRunner.builder()
                .method(new AsyncRunner.RunHandler() {
                    @Override
                    public Object run() {
                        getViewModel().login();
                        return null;
                    }
                })
                .onException(e -> {
                    if (e instanceof NoFutureKeysException) {
                        onNoFutureKeysException((NoFutureKeysException) e);
                    } else if (e instanceof CustomerNotRegisteredException) {
                        showWarnDialog("Customer Status", "User not registered, contact your bank to register");
                        handleCustomerStatus();
                    } else if (e instanceof CustomerPendingRegistrationException) {
                        handleCustomerStatus();
                    } else if (e instanceof CustomerPendingInitialPinException) {
                        handleCustomerStatus();
                    } else if (e instanceof MissingPinException) {
                        handleCustomerStatus();
                    } else if (e instanceof UserWarningException) {

                        // The warning is matched by its message text. When the PIN field is still
                        // hidden, the first login attempt without a PIN reveals the field instead
                        // of reporting a failed attempt.
                        if (TextUtils.equals(e.getMessage(), getString(R.string.warning_message_invalid_pin)) && !isPinFieldVisible()) {
                            showHiddenFields();
                            return;
                        }
                        onLoginException(e);
                    } else onLoginException(e);
                })
                .onResult(result -> {
                    hideWaitDialog();
                    startHomeActivity();
                })
                .run();
    }

    private boolean isPinFieldVisible() {
        TextView textViewLoginPin = findViewById(R.id.textview_login_pin);
        return textViewLoginPin.getVisibility() == View.VISIBLE;
    }


    /**
     * Hides the action bar, binds fields to the view model, sets focus and the msisdn focus
     * listener, then draws the form from whatever status the view model already holds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Hide the action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.hide();

        // Simulate
        if (Util.simulate() && TextUtils.isEmpty(getViewModel().msisdn.get())) {
            getViewModel().msisdn.set("263770000000");
        }

        bindTextView(R.id.textview_login_version, getViewModel().version);
        bindEditText(R.id.textview_login_msisdn, getViewModel().msisdn);
        bindEditText(R.id.textview_login_pin, getViewModel().pin);


        // When the msisdn is already known, focus goes straight to the PIN field.
        if (!TextUtils.isEmpty(getViewModel().msisdn.get())) {
            EditText textViewLoginPin = findViewById(R.id.textview_login_pin);
            textViewLoginPin.requestFocus();
        }

        TextView textView = findViewById(R.id.textview_login_msisdn);

        if (textView != null) {
            // On leaving the msisdn field the number is normalized first, so the comparison in
            // checkForMsisdnChange sees the normalized form.
            textView.setOnFocusChangeListener((v, hasFocus) -> {
                if (!hasFocus) {
                    getViewModel().msisdn.set(MsisdnUtil.normalizeMsisdn(getViewModel().msisdn.get()));
                    checkForMsisdnChange();
                }
            });
        }

        handleCustomerStatus();

    }

    /**
     * Returns true and opens the switch dialog only when a status exists with a non-empty msisdn
     * that differs from the field. For example, stored number A with typed number B shows the
     * dialog. An emptied field also differs and shows it, while a null status or blank stored
     * msisdn returns false.
     */
    private boolean checkForMsisdnChange() {
        CustomerStatus customerStatus = getViewModel().getCustomerStatus();
        if (customerStatus == null || StringUtils.isEmpty(customerStatus.getMsisdn()) || customerStatus.getMsisdn().equals(getViewModel().msisdn.get()))
            return false;
        showSwitchMobileDialog();
        return true;
    }


    /**
     * Cancel or dismiss puts the stored msisdn back into the field; continue drops the cached
     * status and redraws, so the form falls to the null-status branch.
     */
    private void showSwitchMobileDialog() {

        new DialogBuilder(getSupportFragmentManager())
                .title(getString(R.string.dialog_title_switch_mobile))
                .message(getString(R.string.dialog_message_switch_mobile))
                .confirmText("CONTINUE")
                .cancelText("CANCEL")
                .onDismiss(() -> {
                    getViewModel().msisdn.set(getViewModel().getCustomerStatus().getMsisdn());
                })
                .onConfirm(input -> {
                    getViewModel().clearCustomerStatus();
                    handleCustomerStatus();
                })
                .show(DIALOG_SWITCH_MOBILE);
    }


    /**
     * Normalizes the msisdn, stops if the switch dialog was opened, then chooses an action. An
     * invalid status always logs in; otherwise the button text decides between storing the OTP,
     * confirming a new PIN and a plain login.
     */
    public void onLoginClick(View view) {
        getViewModel().msisdn.set(MsisdnUtil.normalizeMsisdn(getViewModel().msisdn.get()));
        if (checkForMsisdnChange()) // Msisdn is checked for new customer entry
            return;
        Button buttonLogin = findViewById(R.id.button_login);
        String buttonText = buttonLogin.getText().toString();
        if (!getViewModel().isCustomerStatusValid())
            login();
        else if (buttonText.equals(getString(R.string.login_button_validate))) {
            // The OTP typed into the PIN field is stored, and the form is redrawn from the status
            // that this leaves.
            getViewModel().storeRegistrationOtpValue();
            handleCustomerStatus();
        } else if (buttonText.equals(getString(R.string.login_button_set_pin))) {
            // Runs the PIN check, then asks for the PIN a second time before anything is sent.
            getViewModel().validatePin();
            showConfirmPinDialog();
        } else login();
    }

    /**
     * Hides the wait dialog, then maps known login failures to dialogs. For an invalid PIN, the
     * remaining attempt count is formatted into the message with the default locale. Anything else
     * goes to the shared handler.
     */
    private void onLoginException(Exception e) {
        hideWaitDialog();
        if (e instanceof LoginAttemptsExceededException)
            showWarnDialog(getString(R.string.pin_try_exceeded_title), getString(R.string.pin_try_exceeded_message));
        else if (e instanceof AccountLockedException)
            showErrorDialog(getString(R.string.account_locked_message));
        else if (e instanceof InvalidPinException)
            showErrorDialog(String.format(Locale.getDefault(),
                    getString(R.string.login_failed_attempts_left),
                    ((InvalidPinException) e).getRemainingAttempts()));
        else
            handleException(e);
    }

    /**
     * The exception's content is not used; any NoFutureKeysException starts device verification in
     * the background, and the response picks the next dialog.
     */
    private void onNoFutureKeysException(NoFutureKeysException e) {
        AsyncRunner.builder()
                .method(() -> getViewModel().initiateDeviceVerification())
                .onException(failure -> {
                    hideWaitDialog();
                    handleException(failure);
                })
                .onResult(result -> {
                    hideWaitDialog();
                    onInitiateDeviceVerificationResponse((InitiateVerificationResponse) result);
                })
                .run();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterSmsReceiver();
    }

    @Override
    protected boolean isSecureActivity() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        clearLoginData();
    }

    /**
     * Uses the stored OTP pattern, or a default of six digits. The whole match is taken (group 0),
     * so for a custom pattern the full matched text becomes the OTP, not a capture group. For
     * example, "code 123456" with the default gives "123456". The OTP dialog is closed even when
     * nothing matches, and in that case no key fetch starts.
     */
    @Override
    protected void onSmsReceived(String sms) {

        // Get the regex
        ApplicationSetting regexSetting = applicationSettingDao.get(REGEX_OTP);

        // Default regex
        String otpRegex = regexSetting != null && regexSetting.getValue() != null ? regexSetting.getValue() : "(\\d{6})";

        hideDialog(DIALOG_OTP);

        // Compile a regex which contains the value of the regex field
        Pattern pattern = Pattern.compile(otpRegex);
        Matcher matcher = pattern.matcher(sms);

        if (matcher.find()) {
            fetchKeys(matcher.group(0));
        }

    }

    /**
     * Extras are read on every start, so the same intent shows the forced-logout warning again
     * each time the activity restarts.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getBoolean(FORCE_LOGOUT, false)) {
            showWarnDialog(getString(R.string.warning_message_forced_logout));
        }
    }

    /**
     * A null response, or any code other than "000" (ignoring case), shows a generic warning. Only
     * a matching code moves on to waiting for the OTP.
     */
    protected void onInitiateDeviceVerificationResponse(InitiateVerificationResponse initiateVerificationResponse) {
        if (initiateVerificationResponse == null || !"000".equalsIgnoreCase(initiateVerificationResponse.getResponseCode()))
            showWarnDialog(getString(R.string.user_unhandled_exception));
        else
            showWaitForOtpDialog();
    }

    /**
     * Shows the device's verification reference so the user can match it to the message they
     * received. Entry needs at least 6 characters, the same length as the default SMS pattern, and
     * the entered text goes straight to fetchKeys.
     */
    protected void showEnterOtpDialog() {
        hideWaitDialog();

        String message = String.format(getString(R.string.dialog_message_enter_otp), getViewModel().getDevice().getVerificationOtpReference());

        dialog()
                .title(getString(R.string.dialog_title_device_validation))
                .message(message)
                .hasTextEntry(true)
                .onConfirm(new DialogFragment.OnConfirmHandler() {
                    @Override
                    public void OnConfirm(String input) {
                        fetchKeys(input);
                    }
                })
                .minInputLength(6)
                .show(DIALOG_OTP);
    }


    /**
     * Shown while waiting for the SMS; its confirm button opens manual entry under the same dialog
     * tag.
     */
    protected void showWaitForOtpDialog() {
        hideWaitDialog();

        dialog()
                .title(getString(R.string.dialog_title_device_validation))
                .message(getString(R.string.dialog_message_wait_for_otp))
                .confirmText(getString(R.string.dialog_button_select_manual_otp))
                .onConfirm(new DialogFragment.OnConfirmHandler() {
                    @Override
                    public void OnConfirm(String input) {
                        showEnterOtpDialog();
                    }
                })
                .show(DIALOG_OTP);
    }

    /**
     * Resolves the home activity class through CoreApplication, then finishes so back navigation
     * does not return to login.
     */
    protected void startHomeActivity() {
        startActivity(new Intent(LoginActivity.this, CoreApplication.getManifestActivity(HomeActivity.class)));
        finish();
    }

    /**
     * The wait dialog is shown from inside the background method. A NoFutureKeysException starts
     * device verification as login does, and a response goes to handleSetInitialPin.
     */
    private void setInitialPin() {
        new AsyncRunner.AsyncBuilder()
                .method(() -> {
                    showWaitDialog();
                    return getViewModel().setInitialPin();
                })
                .onException(e -> {
                    hideWaitDialog();
                    if (e instanceof NoFutureKeysException)
                        onNoFutureKeysException((NoFutureKeysException) e);
                    else handleException(e);
                })
                .onResult(o -> handleSetInitialPin((SetPinResponseDto) o))
                .run();
    }

    /**
     * The validator keeps the dialog open with an error until the entry matches the PIN already
     * typed. onConfirm checks equality again before setting the PIN. Input is a numeric password
     * of at least 4 characters.
     */
    private void showConfirmPinDialog() {
        new DialogBuilder(getSupportFragmentManager())
                .title(getString(R.string.dialog_title_confirm_pin))
                .message(getString(R.string.dialog_message_confirm_pin))
                .hasTextEntry(true)
                .onConfirm(new DialogFragment.OnConfirmHandler() {
                    @Override
                    public void OnConfirm(String input) {
                        if (input.equals(getViewModel().pin.get()))
                            setInitialPin();
                    }
                })
                .inputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD)
                .customValidator(new ValidationUtil.TextViewValidator() {
                    @Override
                    public boolean validate(TextView textView) {
                        if (!textView.getText().toString().equals(getViewModel().pin.get())) {
                            textView.setError("Pins must match, try again");
                            return false;
                        }
                        return true;
                    }
                })
                .minInputLength(4)
                .show(DIALOG_CONFIRM_PIN);
    }
}
