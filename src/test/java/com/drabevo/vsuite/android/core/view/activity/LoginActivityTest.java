/*
 * Each test starts a fresh BackendServer before it runs and stops it afterwards, builds
 * OmariLoginActivity, and drives it by typing into fields and clicking buttons. Dialogs are found
 * by their fragment tag, and the test works their AlertDialog message, edit field and buttons
 * directly. The click and confirm helpers idle the main looper once; idleUntil keeps idling until
 * a dialog appears, the PIN field shows or another activity starts. verifyDeviceBySms feeds the
 * backend's last SMS back to the app as a received-SMS broadcast.
 */
package com.drabevo.vsuite.android.core.view.activity;

import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.drabevo.vsuite.android.agency.omari.activity.OmariLoginActivity;
import com.drabevo.vsuite.android.core.R;
import com.drabevo.vsuite.android.core.model.dao.CustomerStatusDao;
import com.drabevo.vsuite.android.core.model.dao.FutureKeyDao;
import com.drabevo.vsuite.android.core.model.entity.CustomerStatus;
import com.drabevo.vsuite.android.core.util.IocUtil;
import com.drabevo.vsuite.android.core.viewmodel.login.LoginTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import stub.backend.BackendServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The login screen (the manifest's OmariLoginActivity) against the backend
 * stand-in: login, device verification, first PIN and the switch-number dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Logs in with PIN 1234 once its device is verified.
     */
    private static final String AGENT = "263770000000";
    /**
     * After device verification, this number is asked to validate the OTP and then to set a first
     * PIN.
     */
    private static final String NEW_AGENT = "263770000001";

    private BackendServer backend;
    /**
     * The screen under test; start replaces it in each test, and every helper acts on it.
     */
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        backend = new BackendServer();
        backend.start(BackendServer.DEFAULT_PORT);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void numberAndPinLogIn_wrongPinShowsAttemptsLeft() {
        start();
        // The device is verified first, because only then is the PIN field shown.
        verifyDeviceBySms(AGENT);

        type(R.id.textview_login_pin, "9999");
        click(R.id.button_login);
        idleUntil(() -> dialog(CoreActivity.DIALOG_ERROR) != null);
        // The wrong PIN leaves 2 attempts, and the error message reports that number through its
        // format string.
        assertEquals(String.format(activity.getString(R.string.login_failed_attempts_left), 2), message(CoreActivity.DIALOG_ERROR));

        type(R.id.textview_login_pin, "1234");
        click(R.id.button_login);
        // peek leaves the intent in the queue, so the getNextStartedActivity call that follows can
        // still read it.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newDeviceGetsItsKeysThroughTheOtpDialog() {
        start();
        type(R.id.textview_login_msisdn, AGENT);
        click(R.id.button_login);
        idleUntil(() -> dialog(LoginActivity.DIALOG_OTP) != null);

        // A two-digit code puts an error on the edit field, and the dialog stays open for another
        // try.
        confirm(LoginActivity.DIALOG_OTP, "12");
        assertNotNull(((EditText) alert(LoginActivity.DIALOG_OTP).findViewById(android.R.id.edit)).getError());

        // The real code from the backend closes the dialog and shows the PIN field.
        confirm(LoginActivity.DIALOG_OTP, LoginTestSupport.otp(backend));
        idleUntil(() -> pinVisible());
        assertNull(dialog(LoginActivity.DIALOG_OTP));
        // Verification stores keys; the test checks the one at index 1.
        assertNotNull(IocUtil.inject(FutureKeyDao.class).getByIndex(1));
    }

    @Test
    public void firstPinRefusesMismatchedConfirmation() {
        start();
        verifyDeviceBySms(NEW_AGENT);
        // For a new agent, the button first reads Validate.
        assertEquals(activity.getString(R.string.login_button_validate), text(R.id.button_login));

        // The OTP is typed into the PIN field; after the click, the button changes to Set PIN.
        type(R.id.textview_login_pin, LoginTestSupport.otp(backend));
        click(R.id.button_login);
        assertEquals(activity.getString(R.string.login_button_set_pin), text(R.id.button_login));

        type(R.id.textview_login_pin, "4321");
        click(R.id.button_login);
        // The confirmation dialog compares its input with the PIN typed before it; 4322 differs by
        // one digit, so the edit field gets an error.
        confirm(LoginActivity.DIALOG_CONFIRM_PIN, "4322");
        assertEquals("Pins must match, try again",
                ((EditText) alert(LoginActivity.DIALOG_CONFIRM_PIN).findViewById(android.R.id.edit)).getError().toString());

        confirm(LoginActivity.DIALOG_CONFIRM_PIN, "4321");
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void switchNumberDialogKeepsOrDropsTheStoredCustomer() {
        // A registered customer is stored before start, so the number field is filled from it.
        CustomerStatus stored = new CustomerStatus();
        stored.setMsisdn(AGENT);
        stored.setRegistered(true);
        IocUtil.inject(CustomerStatusDao.class).replace(stored);
        start();
        assertEquals(AGENT, text(R.id.textview_login_msisdn));

        type(R.id.textview_login_msisdn, NEW_AGENT);
        click(R.id.button_login);
        // Cancelling the switch puts the stored number back in the field.
        alert(LoginActivity.DIALOG_SWITCH_MOBILE).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(AGENT, text(R.id.textview_login_msisdn));

        type(R.id.textview_login_msisdn, NEW_AGENT);
        click(R.id.button_login);
        // This dialog has nothing to type, so null only presses OK. The stored customer is
        // removed, the new number stays and the PIN field is hidden.
        confirm(LoginActivity.DIALOG_SWITCH_MOBILE, null);
        // getSingle gives null when no record is stored.
        assertNull(IocUtil.inject(CustomerStatusDao.class).getSingle());
        assertEquals(NEW_AGENT, text(R.id.textview_login_msisdn));
        assertFalse(pinVisible());
    }

    private void start() {
        activity = Robolectric.buildActivity(OmariLoginActivity.class).setup().get();
    }

    /**
     * Login with a number on a new device: the OTP that the backend sends comes in by SMS, then the
     * customer status is fetched again.
     */
    private void verifyDeviceBySms(String msisdn) {
        type(R.id.textview_login_msisdn, msisdn);
        click(R.id.button_login);
        idleUntil(() -> dialog(LoginActivity.DIALOG_OTP) != null);

        // With a null service centre, encodedMessage holds only the message part, carrying the
        // backend's last SMS text to this number.
        byte[] submit = SmsMessage.getSubmitPdu(null, msisdn, backend.lastSms(), false).encodedMessage;
        byte[] pdu = new byte[submit.length + 1]; // led by an empty service centre address
        // Index 0 keeps the 0 that Java gives new arrays, which is the length byte of that
        // address.
        System.arraycopy(submit, 0, pdu, 1, submit.length);
        // pdus and format are the extras of a received-SMS broadcast; format 3gpp selects GSM PDU
        // parsing.
        activity.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu}).putExtra("format", "3gpp"));
        idleUntil(() -> pinVisible());
    }

    /** AsyncRunner delivers its results on the main looper: idles it until the condition holds */
    static void idleUntil(BooleanSupplier condition) {
        // Gives up after 10 seconds, checking the deadline before each round and sleeping 10 ms
        // between rounds.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Interruption is rethrown unchecked, so callers need not declare it.
                throw new RuntimeException(e);
            }
        }
    }

    private boolean pinVisible() {
        return activity.findViewById(R.id.textview_login_pin).getVisibility() == View.VISIBLE;
    }

    private void type(int viewId, String text) {
        ((EditText) activity.findViewById(viewId)).setText(text);
    }

    private String text(int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    private void click(int viewId) {
        activity.findViewById(viewId).performClick();
        // Idles after the click, so the reaction posted to the main looper has run.
        shadowOf(getMainLooper()).idle();
    }

    private DialogFragment dialog(String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private AlertDialog alert(String tag) {
        return (AlertDialog) dialog(tag).getDialog();
    }

    private String message(String tag) {
        return ((TextView) alert(tag).findViewById(android.R.id.message)).getText().toString();
    }

    private void confirm(String tag, String input) {
        // Null skips typing, for dialogs that only have buttons.
        if (input != null)
            ((EditText) alert(tag).findViewById(android.R.id.edit)).setText(input);
        alert(tag).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idled so that the dialog's result is handled before the caller checks it.
        shadowOf(getMainLooper()).idle();
    }
}
