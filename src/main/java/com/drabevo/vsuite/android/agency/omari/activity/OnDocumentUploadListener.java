/*
 * Callback that receives a Document chosen for upload.
 */
package com.drabevo.vsuite.android.agency.omari.activity;

import com.drabevo.vsuite.android.core.model.entity.Document;

public interface OnDocumentUploadListener {

    void onUploadDocuments(Document document);
}
