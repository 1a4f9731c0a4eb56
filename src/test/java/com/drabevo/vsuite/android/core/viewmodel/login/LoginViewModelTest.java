/*
 * Drives LoginViewModel against a local BackendServer that each test starts on port 8089 and stops
 * afterwards. Each server is built fresh from its data file, so devices, keys and failed-attempt
 * counts start empty in every test. LoginTestSupport verifies the device with the OTP the server
 * last "sent" and then logs in. The tests check what a successful login leaves behind and which
 * exception each refusal raises; the PIN 1234, the participant id, the menu text and the other
 * numbers' states come from the data file.
 */
package com.drabevo.vsuite.android.core.viewmodel.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.drabevo.vsuite.android.core.exception.AccountLockedException;
import com.drabevo.vsuite.android.core.exception.CustomerNotRegisteredException;
import com.drabevo.vsuite.android.core.exception.CustomerPendingInitialPinException;
import com.drabevo.vsuite.android.core.exception.CustomerPendingRegistrationException;
import com.drabevo.vsuite.android.core.exception.InvalidPinException;
import com.drabevo.vsuite.android.core.exception.LoginAttemptsExceededException;
import com.drabevo.vsuite.android.core.exception.MissingPinException;
import com.drabevo.vsuite.android.core.exception.NoFutureKeysException;
import com.drabevo.vsuite.android.core.model.dao.ApplicationMenuDao;
import com.drabevo.vsuite.android.core.model.dao.UserDao;
import com.drabevo.vsuite.android.core.util.IocUtil;
import com.drabevo.vsuite.android.core.util.JsonUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class LoginViewModelTest {

    private static final String AGENT = "263770000000";

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = new BackendServer();
        server.start(BackendServer.DEFAULT_PORT);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void newDeviceLogsInOnlyAfterVerificationOtpFetchedItsKeys() {
        LoginViewModel viewModel = new LoginViewModel();
        viewModel.msisdn.set(AGENT);
        viewModel.pin.set("1234");
        // With no device keys yet, login is expected to fail with NoFutureKeysException before any
        // PIN is checked.
        assertThrows(NoFutureKeysException.class, viewModel::login);

        viewModel = LoginTestSupport.loggedIn(server, AGENT, "1234");

        assertEquals(AGENT, JsonUtil.getJwt().getSub());
        // The server's token payload carries the number as sub and the agent's participant id
        // under user, and both are read back here from the decoded JWT.
        assertEquals("AGENT0001", JsonUtil.getJwt().getUser().getParticipantId());
        assertEquals(AGENT, IocUtil.inject(UserDao.class).getSingle().getMsisdn());
        // The server sends the menu as one JSON string, so this only checks that the item's text
        // appears in it.
        assertTrue(IocUtil.inject(ApplicationMenuDao.class).getSingle().getData().contains("Cash deposit"));
    }

    @Test
    public void wrongPinGivesAttemptsLeftThenExceededThenLocked() {
        LoginViewModel viewModel = LoginTestSupport.verifiedDevice(server, AGENT);
        viewModel.pin.set("9999");

        // With the three-attempt limit the test expects, the first wrong PIN leaves 2 attempts and
        // the second leaves 1. The third reaches 0 and is reported as attempts exceeded instead.
        assertEquals(2, (int) assertThrows(InvalidPinException.class, viewModel::login).getRemainingAttempts());
        assertEquals(1, (int) assertThrows(InvalidPinException.class, viewModel::login).getRemainingAttempts());
        assertThrows(LoginAttemptsExceededException.class, viewModel::login);

        viewModel.pin.set("1234");
        // The server checks the lock before it reads the PIN, so even the right PIN is now
        // refused.
        assertThrows(AccountLockedException.class, viewModel::login);
    }

    @Test
    public void loginRefusesUnregisteredAndPendingNumbersAndAnEmptyPin() {
        LoginViewModel viewModel = LoginTestSupport.verifiedDevice(server, AGENT);
        viewModel.pin.set("1234");

        // The server checks a number's registration state before the PIN, so these numbers need no
        // PIN of their own. The device's keys are found from the KSN alone, so the device verified
        // for AGENT serves them too.
        viewModel.msisdn.set("263779999999");
        assertThrows(CustomerNotRegisteredException.class, viewModel::login);
        viewModel.msisdn.set("263770000002");
        assertThrows(CustomerPendingRegistrationException.class, viewModel::login);
        viewModel.msisdn.set("263770000001");
        assertThrows(CustomerPendingInitialPinException.class, viewModel::login);

        viewModel.msisdn.set(AGENT);
        viewModel.pin.set("");
        assertThrows(MissingPinException.class, viewModel::login);
    }
}
