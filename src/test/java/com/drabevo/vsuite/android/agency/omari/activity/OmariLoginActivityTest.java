/*
 * Builds OmariLoginActivity under Robolectric, idles the main looper, and checks the login
 * screen's start state: login button visible, PIN text view gone, PIN format label visible. It
 * also checks that the running application is the app's own Application class and that
 * DeviceHelper's singleton holds a printer afterwards. No backend server is started here.
 */
package com.drabevo.vsuite.android.agency.omari.activity;

import android.view.View;
import android.widget.Button;

import com.drabevo.vsuite.android.agency.omari.Application;
import com.drabevo.vsuite.android.agency.omari.R;
import com.drabevo.vsuite.android.agency.omari.pos.DeviceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The application starts and its launcher, the login screen, shows with the terminal's
 * device service bound.
 */
@RunWith(RobolectricTestRunner.class)
public class OmariLoginActivityTest {

    @Test
    public void startShowsLoginWithDeviceBound() {
        // Robolectric creates the application from the manifest, so this checks that the manifest
        // names the app's own class.
        assertTrue(RuntimeEnvironment.getApplication() instanceof Application);

        // Built without an intent, so the activity gets Robolectric's default one.
        OmariLoginActivity activity = Robolectric.buildActivity(OmariLoginActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();

        Button login = activity.findViewById(R.id.button_login);
        assertEquals(View.VISIBLE, login.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.textview_login_pin).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.label_login_pin_format).getVisibility());
        // A printer present after startup shows the device service was bound without this test
        // binding it.
        assertNotNull(DeviceHelper.getInstance().getPrinter());
    }
}
