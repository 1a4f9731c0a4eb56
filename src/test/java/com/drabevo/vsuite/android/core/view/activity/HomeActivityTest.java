/*
 * Drives HomeActivity with Robolectric. With no stored session, the home screen finishes and
 * starts OmariLoginActivity, which is then built from that same intent. The menu test logs in
 * against a BackendServer and stops it before the home screen opens, so the menu comes from what
 * login stored. Tiles are clicked by position, and the queue of started activities shows where
 * each tile leads.
 */
package com.drabevo.vsuite.android.core.view.activity;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.drabevo.vsuite.android.agency.omari.activity.OmariFlowActivity;
import com.drabevo.vsuite.android.agency.omari.activity.OmariLoginActivity;
import com.drabevo.vsuite.android.agency.omari.activity.PendingDocumentsActivity;
import com.drabevo.vsuite.android.core.R;
import com.drabevo.vsuite.android.core.util.JsonUtil;
import com.drabevo.vsuite.android.core.viewmodel.login.LoginTestSupport;
import com.drabevo.vsuite.flow.model.flow.Flow;
import com.drabevo.vsuite.flow.model.menu.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.backend.BackendServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen: without a session it goes back to login, which warns of the
 * forced logout; with the backend's menu stored at login it opens a submenu and goes back, and
 * opens a screen by name or a flow.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void withoutSessionLoginWarnsOfForcedLogout() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The home screen ends itself during setup when no session is stored.
        assertTrue(home.isFinishing());

        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(OmariLoginActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the intent the home screen started, so whatever the home screen put in it
        // reaches the login screen.
        LoginActivity login = Robolectric.buildActivity(OmariLoginActivity.class, intent).setup().get();
        // The warning is a DialogFragment, which is attached only after the work posted to the
        // main looper has run.
        shadowOf(getMainLooper()).idle();

        DialogFragment warning = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag(CoreActivity.DIALOG_WARN);
        TextView message = ((AlertDialog) warning.getDialog()).findViewById(android.R.id.message);
        assertEquals(login.getString(R.string.warning_message_forced_logout), message.getText().toString());
    }

    @Test
    public void menuOpensSubmenuAndGoesBackToItsParent() throws Exception {
        BackendServer backend = new BackendServer();
        backend.start(BackendServer.DEFAULT_PORT);
        try {
            // The backend is stopped right after login; everything below runs from stored data.
            LoginTestSupport.loggedIn(backend, "263770000000", "1234");
        } finally {
            backend.stop();
        }
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        // The top level has two tiles: Cash deposit at position 0 and Documents at position 1.
        assertEquals("Cash deposit, Documents", titles(home));

        GridView menu = home.findViewById(R.id.menu_list);
        // A click with a null view, position 1 and id 0 opens the Documents submenu; the looper is
        // idled so the grid is refilled.
        menu.performItemClick(null, 1, 0);
        shadowOf(getMainLooper()).idle();
        assertEquals("Pending documents", titles(home));

        ((GridView) home.findViewById(R.id.menu_list)).performItemClick(null, 0, 0);
        // Position 0 in the submenu is a screen entry, so it starts an activity instead of opening
        // another menu.
        assertEquals(PendingDocumentsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Back from a submenu returns to its parent list.
        home.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertEquals("Cash deposit, Documents", titles(home));

        ((GridView) home.findViewById(R.id.menu_list)).performItemClick(null, 0, 0);
        Intent flow = shadowOf(home).getNextStartedActivity();
        assertEquals(OmariFlowActivity.class.getName(), flow.getComponent().getClassName());
        // The flow travels as JSON in the PARAM extra, and decoding it gives back the menu title.
        assertEquals("Cash deposit", JsonUtil.fromJson(flow.getStringExtra("PARAM"), Flow.class).getTitle());

        // a screen name the manifest does not know goes to login
        home.getViewModel().selectMenuItem(JsonUtil.fromJson("{\"title\":\"Old\",\"activity\":\"RemovedActivity\"}", MenuItem.class));
        // The unknown screen name leads to the login screen rather than an exception.
        assertEquals(OmariLoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /** the titles the menu tiles show */
    private static String titles(HomeActivity home) {
        // Builds each tile's view from the adapter, reads its title and joins the titles with
        // commas, so two tiles give "Cash deposit, Documents".
        GridView menu = home.findViewById(R.id.menu_list);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            TextView title = menu.getAdapter().getView(i, null, menu).findViewById(R.id.menuitem_title);
            titles.append(i > 0 ? ", " : "").append(title.getText());
        }
        return titles.toString();
    }
}
