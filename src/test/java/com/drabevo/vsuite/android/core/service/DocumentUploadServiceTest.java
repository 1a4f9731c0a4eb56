/*
 * Runs DocumentUploadService.uploadAll against a local BackendServer after login. pendingPhoto is
 * a shared fixture, also used by PendingDocumentsActivityTest: it writes a small PNG to the app's
 * files directory and stores a pending Document whose id is the file's URI. A successful run
 * removes each file and its pending record and posts one notification on the service's channel.
 * Once the token is cleared the backend refuses the upload, and both the record and the file stay
 * for a later try.
 */
package com.drabevo.vsuite.android.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.drabevo.vsuite.android.core.model.dao.DocumentDao;
import com.drabevo.vsuite.android.core.model.dao.TokenDao;
import com.drabevo.vsuite.android.core.model.entity.Document;
import com.drabevo.vsuite.android.core.util.IocUtil;
import com.drabevo.vsuite.android.core.viewmodel.login.LoginTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class DocumentUploadServiceTest {

    private final DocumentDao documentDao = IocUtil.inject(DocumentDao.class);

    /** A photo file kept as a pending document, as a photo field leaves it. */
    public static File pendingPhoto(String name) throws Exception {
        // The display name also names the file; Zoë.png is 7 characters but 8 UTF-8 bytes.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes a 20 by 10 PNG at quality 100; the try-with-resources block closes the stream
            // before the record points at the file.
            Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Document document = new Document();
        document.setId(Uri.fromFile(file).toString());
        document.setType("CUSTOMER_PHOTO");
        document.setDisplayName(name);
        document.setOwnerId("owner-1");
        document.setOwnerName("Tendai Moyo");
        document.setStatus(DocumentDao.STATUS_PENDING_UPLOAD);
        // Stored through IocUtil, so the record lands in the same DAO that the service and the
        // tests read.
        IocUtil.inject(DocumentDao.class).replace(document);
        return file;
    }

    @Test
    public void uploadsPendingDocumentsAndKeepsTheOneThatFails() throws Exception {
        BackendServer server = new BackendServer();
        server.start(BackendServer.DEFAULT_PORT);
        try {
            LoginTestSupport.loggedIn(server, "263770000000", "1234");
            File first = pendingPhoto("first");
            // a name longer in UTF-8 bytes than in characters
            File second = pendingPhoto("Zoë");
            // Only create is run, with no start command; uploadAll is called directly and finishes
            // before it returns, so its results are checked straight after.
            DocumentUploadService service = Robolectric.buildService(DocumentUploadService.class).create().get();

            service.uploadAll();

            assertEquals(2, server.getDocuments().size());
            // Each uploaded file is deleted once it leaves the pending list.
            assertFalse(first.exists() || second.exists());
            assertTrue(documentDao.getPending().isEmpty());
            NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            assertNotNull(notifications.getNotificationChannel(DocumentUploadService.DEFAULT_CHANNEL));
            // Exactly one notification after the first run.
            assertEquals(1, shadowOf(notifications).getAllNotifications().size());

            // logged out, the backend refuses the upload
            IocUtil.inject(TokenDao.class).clear();
            File third = pendingPhoto("third");
            // The same service instance runs again, now without a token.
            service.uploadAll();

            // A failure keeps the record pending and the file on disk. The notification counts
            // failures against the documents tried, here 1 of 1.
            assertEquals(1, documentDao.getPending().size());
            assertTrue(third.exists());
            assertEquals("Failed: 1 of 1", shadowOf(notifications).getAllNotifications().get(0)
                    .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        } finally {
            server.stop();
        }
    }
}
