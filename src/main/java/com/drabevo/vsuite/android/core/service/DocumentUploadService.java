/*
 * A background service that uploads every pending Document held by DocumentDao, where each
 * document's id is the URI of a local image file. onStartCommand hands uploadAll to AsyncRunner,
 * guarded by a static fair semaphore, and stops the service when that run returns or throws. For
 * each document, DocumentRequestBody turns the image into a base64 JSON payload and streams it
 * while reporting progress, which the service shows in one reused notification. A successful
 * upload deletes the pending record, and the local file too when the response is non-null. A
 * failure keeps the record, stamped with the time and the error message, for a later run.
 */
package com.drabevo.vsuite.android.core.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.exifinterface.media.ExifInterface;

import com.drabevo.vsuite.android.core.R;
import com.drabevo.vsuite.android.core.api.DocumentApi;
import com.drabevo.vsuite.android.core.api.dto.DocumentDto;
import com.drabevo.vsuite.android.core.model.dao.DocumentDao;
import com.drabevo.vsuite.android.core.model.entity.Document;
import com.drabevo.vsuite.android.core.util.AsyncRunner;
import com.drabevo.vsuite.android.core.util.BitmapUtil;
import com.drabevo.vsuite.android.core.util.DateUtil;
import com.drabevo.vsuite.android.core.util.IocUtil;
import com.drabevo.vsuite.android.core.util.JsonUtil;
import com.drabevo.vsuite.android.core.util.LogUtil;
import com.drabevo.vsuite.android.core.util.Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.Semaphore;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

public class DocumentUploadService extends Service {

    public static final String DEFAULT_CHANNEL = "DEFAULT_CHANNEL";
    private static final String TAG = "DocumentUploadService";
    /**
     * A fixed id, so every progress, success and failure notification replaces the previous one
     * instead of stacking.
     */
    private static final int NOTIF_ID = 15298;

    private DocumentDao documentDao;
    private DocumentApi documentApi;
    Notification notification;

    /**
     * One permit with fair ordering: overlapping start commands run their uploads one after
     * another, in arrival order, instead of posting the same pending documents at the same time.
     */
    private static final Semaphore documentSemaphore = new Semaphore(1, true);

    /**
     * The request body for one document. load must run before contentLength or writeTo, because
     * both read the json field that load fills.
     */
    public static class DocumentRequestBody extends RequestBody {

        private static final int UPLOAD_PROGRESS_BUFFER_SIZE = 8192;

        private Document document;
        private String json;
        private ProgressHandler listener;

        public DocumentRequestBody(Document document, ProgressHandler listener) {
            this.document = document;
            this.listener = listener;
        }

        @Override
        public long contentLength() throws IOException {
            // The length is in UTF-8 bytes, matching exactly what writeTo sends.
            return json.getBytes("UTF-8").length;
        }

        @Override
        public MediaType contentType() {
            return MediaType.parse("application/json");
        }

        public void load() throws IOException {
            load(new DocumentDto());
        }

        public void load(DocumentDto dto) throws IOException {
            // The document id is parsed as a URI, and its path is used as the image file.
            Uri uri = Uri.parse(document.getId());
            ExifInterface exif = null;
            int orientation = 0;

            try {
                exif = new ExifInterface(uri.getPath());
                orientation = exif.getRotationDegrees();
            } catch (FileNotFoundException e) {
                Log.w(TAG, "Error determining image rotation for file: " + uri.getPath());
            }

            // The EXIF rotation goes to BitmapUtil together with the URI, and the result becomes
            // the payload data.
            dto.setData(BitmapUtil.convertAndCompressBase64(uri, orientation));
            dto.setDisplayName(document.getDisplayName());
            dto.setOwnerId(document.getOwnerId());
            dto.setType(document.getType());

            json = JsonUtil.toJson(dto);
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // The whole JSON is already in memory; it is copied out in 8192-byte chunks only so
            // progress can be reported between writes.
            byte[] body = json.getBytes("UTF-8");
            long total = body.length;
            byte[] buffer = new byte[UPLOAD_PROGRESS_BUFFER_SIZE];
            int read;
            InputStream inputStream = new ByteArrayInputStream(body);
            long totalRead = 0;

            try {
                while ((read = inputStream.read(buffer)) != -1) {
                    // Progress is reported before each chunk with the bytes written so far, so it
                    // never reaches the total. For example, a 20000-byte body reports 0, 8192 and
                    // 16384 of 20000.
                    if (listener != null) {
                        listener.onProgress(totalRead, total);
                    }
                    totalRead += read;
                    sink.write(buffer, 0, read);
                }
            } finally {
                inputStream.close();
            }
        }
    }

    public interface ProgressHandler {
        void onProgress(long bytesWritten, long totalSize);
    }

    /**
     * Dependencies come from IocUtil when the service object is constructed.
     */
    public DocumentUploadService() {
        documentDao = IocUtil.inject(DocumentDao.class);
        documentApi = IocUtil.inject(DocumentApi.class);
    }

    /**
     * Returns true when the file is absent or after the delete attempts, whether or not they
     * removed it; returns false only when resolving the canonical path throws.
     */
    private boolean deleteFile(Uri uri) {
        try {
            File file = new File(uri.getPath());
            if (!file.exists()) {
                return true;
            }

            file.delete();

            // Retry via the canonical path, then once more, if the file is still there
            if (file.exists()) {
                file.getCanonicalFile().delete();
                if (file.exists()) {
                    file.delete();
                }
            }

            return true;

        } catch (IOException e) {
            Log.e(TAG, "Exception deleting file", e);
            return false;
        }
    }

    private List<Document> getPendingDocuments() {
        return documentDao.getPending();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With nothing pending the service asks to stop, but the background run below is still
        // started and finds no documents.
        if (getPendingDocuments().size() == 0) {
            stopSelf();
        }

        AsyncRunner.builder()
                .method(new AsyncRunner.RunHandler() {
                    @Override
                    public Object run() {
                        try {
                            // Release sits in finally, so an exception from uploadAll cannot leave
                            // the permit held and block later runs.
                            documentSemaphore.acquireUninterruptibly();
                            uploadAll();
                        } finally {
                            documentSemaphore.release();
                        }
                        return null;
                    }
                })
                .onException(new AsyncRunner.ExceptionHandler() {
                    @Override
                    public void handle(Exception e) {
                        LogUtil.e(e);
                        stopSelf();
                    }
                })
                .onResult(new AsyncRunner.ResultHandler() {
                    @Override
                    public void handle(Object o) {
                        stopSelf();
                    }
                })
                .run();
        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // onStartCommand again and retries whatever is still pending.
        return START_STICKY;
    }

    private void showFailNotification(int success, int count) {
        showNotification(
                "Error while uploading documents, please contact support",
                String.format("Failed: %d of %d", count - success, count)
        );
    }

    /**
     * Shows or updates the upload notification.
     * @param title This is the title of the notification. This is displayed as large, bold textview
     * @param sub This is the subtext of the notification. This is displayed as a smaller textview
     */
    private void showNotification(String title, String sub){
        // The notification is rebuilt on every call, and the low-importance channel is registered
        // each time before notify posts it.
        notification = new NotificationCompat.Builder(DocumentUploadService.this, DEFAULT_CHANNEL)
                .setContentTitle(title)
                .setContentText(sub)
                .setSmallIcon(R.drawable.icon_launcher)
                .build();

        NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationManagerCompat.from(this).createNotificationChannel(new NotificationChannelCompat.Builder(DEFAULT_CHANNEL, NotificationManagerCompat.IMPORTANCE_LOW).setName("Document upload").build());
        mgr.notify(NOTIF_ID, notification);
    }

    private void showSuccessNotification(int count) {
        showNotification("Documents uploaded successfully",
                String.format("Document count: %s", count));
    }

    private void updateNotificationProgress(Document document, long totalRead, long size, long documentNumber, long count){
        // The percentage uses integer division: 16384 of 20000 bytes gives 81.
        showNotification(
                String.format("Uploading document %d of %d (%d %%)",
                documentNumber, count, totalRead * 100 / size),
                String.format("%s - %s",
                        document.getOwnerName(), document.getDisplayName())
        );
    }

    public void uploadAll() {
        int success = 0;
        int i = 0;
        // count is the pending total shown as "of count" in the notifications; i numbers each
        // attempt from 1.
        final int count = documentDao.getPending().size();

        for (final Document document : getPendingDocuments()) {
            i++;
            try {
                // In simulate mode nothing is sent: after a 100 ms pause the local file is deleted
                // as though it had been uploaded.
                if (Util.simulate()) {
                    Util.sleep(100);
                    deleteFile(Uri.parse(document.getId()));
                } else {

                    final int documentNumber = i;
                    Object response = documentApi.postDocument(document,
                            new DocumentUploadService.ProgressHandler() {
                                @Override
                                public void onProgress(long totalRead, long size) {
                                    updateNotificationProgress(
                                            document, totalRead, size, documentNumber, count);
                                }
                            });

                    // The local file is deleted only for a non-null response, but the pending
                    // record below is removed either way once postDocument returns without
                    // throwing.
                    if (response != null) {
                        deleteFile(Uri.parse(document.getId()));
                    }
                }
                documentDao.delete(document.getId());
                success++;
            } catch (Exception e) {
                // A failed document stays pending, stamped with the current time and the exception
                // message, and replace rewrites its stored entry.
                document.setUpdated(DateUtil.now());
                document.setLastResponse(e.getMessage());
                documentDao.replace(document);
                LogUtil.e("Error occurred during document upload", e);
            }
        }

        // Any success shows the success notification with the success count only, even if others
        // failed. The failure notification appears only when every attempt failed, for example
        // "Failed: 3 of 3". Nothing is shown when no documents were pending.
        if (success > 0) {
            showSuccessNotification(success);

        } else if (i > 0) {
            showFailNotification(success, count);
        }
    }
}
