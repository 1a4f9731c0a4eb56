/*
 * Builds each row of the list of documents waiting to be uploaded from the pending_document_item
 * layout, reusing a recycled row when the list offers one. The adapter starts empty because the
 * constructor passes no list, so the caller fills it through ArrayAdapter's add methods. Each
 * row's action view hands that row's document to the listener given at construction, which does
 * the upload.
 */
package com.drabevo.vsuite.android.agency.omari.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.drabevo.vsuite.android.agency.omari.R;
import com.drabevo.vsuite.android.agency.omari.activity.OnDocumentUploadListener;
import com.drabevo.vsuite.android.core.model.entity.Document;
import com.drabevo.vsuite.android.core.util.DateUtil;

/**
 * Rows of the pending documents list: what the document is, whose it is and when it was taken, with
 * an upload button for the row's document.
 */
public class PendingDocumentsAdapter extends ArrayAdapter<Document> {

    /**
     * One listener shared by every row; getView passes it the document of the row that was tapped.
     */
    private final OnDocumentUploadListener listener;

    public PendingDocumentsAdapter(Context context, OnDocumentUploadListener listener) {
        super(context, R.layout.pending_document_item);
        this.listener = listener;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // A recycled row still shows its old values, so every text and the click handler below are
        // set again on each bind. A null creation date calls setText(null), which clears the old
        // timestamp instead of leaving it.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.pending_document_item, parent, false);
        final Document document = getItem(position);

        ((TextView) view.findViewById(R.id.document_description_text)).setText(document.getDisplayName());
        ((TextView) view.findViewById(R.id.document_owner_text))
                .setText(document.getOwnerName() != null ? document.getOwnerName() : document.getOwnerId());
        ((TextView) view.findViewById(R.id.document_timestamp_text))
                .setText(document.getCreated() != null ? DateUtil.format(document.getCreated(), "yyyy-MM-dd HH:mm") : null);
        // A new lambda on each bind captures this position's document, so a recycled view uploads
        // the document it now shows, not the one it showed before.
        view.findViewById(R.id.document_action).setOnClickListener(v -> listener.onUploadDocuments(document));

        return view;
    }
}
