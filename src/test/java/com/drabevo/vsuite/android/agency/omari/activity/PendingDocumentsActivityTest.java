/*
 * Drives the pending-documents screen end to end against a local BackendServer. After login, two
 * photos are stored as pending documents through DocumentUploadServiceTest.pendingPhoto, and the
 * list shows one row per document with its description and owner. A row's action button and the
 * upload-all button each start the upload service. Once that service has run, the backend holds
 * both documents, and a freshly opened screen has an empty list with upload-all hidden. The
 * DocumentDao the test injects is polled to tell when uploading has finished.
 */
package com.drabevo.vsuite.android.agency.omari.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.drabevo.vsuite.android.agency.omari.R;
import com.drabevo.vsuite.android.core.model.dao.DocumentDao;
import com.drabevo.vsuite.android.core.service.DocumentUploadService;
import com.drabevo.vsuite.android.core.service.DocumentUploadServiceTest;
import com.drabevo.vsuite.android.core.util.IocUtil;
import com.drabevo.vsuite.android.core.viewmodel.login.LoginTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class PendingDocumentsActivityTest {

    /**
     * Injected through IocUtil, which returns one shared instance, so it sees the records that
     * pendingPhoto and the service write.
     */
    private final DocumentDao documentDao = IocUtil.inject(DocumentDao.class);

    @Test
    public void listsPendingDocumentsAndUploadAllEmptiesTheList() throws Exception {
        BackendServer server = new BackendServer();
        server.start(BackendServer.DEFAULT_PORT);
        try {
            LoginTestSupport.loggedIn(server, "263770000000", "1234");
            DocumentUploadServiceTest.pendingPhoto("Photo");
            DocumentUploadServiceTest.pendingPhoto("Signature");
            // The screen is built only after both records are stored, so its list is filled from
            // them.
            PendingDocumentsActivity activity = Robolectric.buildActivity(PendingDocumentsActivity.class).setup().get();
            ListView list = activity.findViewById(R.id.documents_list_view);
            // Rows go into a set so that the check does not depend on the order the adapter
            // returns them in.
            Set<String> rows = new HashSet<>();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View view = list.getAdapter().getView(i, null, list);
                rows.add(((TextView) view.findViewById(R.id.document_description_text)).getText() + " / "
                        + ((TextView) view.findViewById(R.id.document_owner_text)).getText());
            }
            assertEquals(new HashSet<>(Arrays.asList("Photo / Tendai Moyo", "Signature / Tendai Moyo")), rows);
            // A fresh view for the first row, whichever document that is; its action button is
            // clicked next.
            View row = list.getAdapter().getView(0, null, list);

            // one row's upload button and upload-all both start the service
            row.findViewById(R.id.document_action).performClick();
            // getNextStartedService removes the intent from the queue, so the call after the
            // upload-all click returns that click's intent and not this one.
            assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
            activity.findViewById(R.id.upload_all_button).performClick();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            // Robolectric does not run a started service by itself, so the service is built from
            // the captured intent and given one start command with flags 0 and start id 1.
            Robolectric.buildService(DocumentUploadService.class, started).create().startCommand(0, 1);
            // Waits for the upload to finish by idling the main looper and sleeping 10 ms per
            // round, for at most 500 rounds (about five seconds), until nothing is pending.
            for (int i = 0; i < 500 && !documentDao.getPending().isEmpty(); i++) {
                shadowOf(getMainLooper()).idle();
                Thread.sleep(10);
            }

            assertEquals(2, server.getDocuments().size());
            // A new activity instance reads the now empty store, so this checks stored state
            // rather than the first screen's adapter.
            PendingDocumentsActivity reopened = Robolectric.buildActivity(PendingDocumentsActivity.class).setup().get();
            assertEquals(0, ((ListView) reopened.findViewById(R.id.documents_list_view)).getAdapter().getCount());
            assertEquals(View.GONE, reopened.findViewById(R.id.upload_all_button).getVisibility());
        } finally {
            server.stop();
        }
    }
}
