/*
 * Stores documents, passing false where the DAOs kept encrypted pass true; getPending picks those
 * still to be uploaded.
 */
package com.drabevo.vsuite.android.core.model.dao;

import com.drabevo.vsuite.android.core.model.entity.Document;

import java.util.LinkedList;
import java.util.List;

public class DocumentDao extends DaoImpl<Document> {

    /**
     * The status a document carries until it is uploaded.
     */
    public static final String STATUS_PENDING_UPLOAD = "PENDING_UPLOAD";

    public DocumentDao() {
        super(Document.class, false);
    }

    /**
     * The documents waiting to be uploaded.
     */
    public List<Document> getPending() {
        // Scans every stored document, skipping null entries; the order follows get().
        List<Document> pending = new LinkedList<>();
        for (Document document : get()) {
            if (document != null && STATUS_PENDING_UPLOAD.equals(document.getStatus())) {
                pending.add(document);
            }
        }
        return pending;
    }
}
