/*
 * Screen listing documents pending upload, taken from PendingDocumentsViewModel. onCreate loads
 * the list into the documents field, sets the title and icon, then builds the list view and the
 * upload-all button, both of which read that field. Tapping an item, the adapter's callback and
 * the upload-all button each go through uploadDocuments, which starts DocumentUploadService.
 */
package com.drabevo.vsuite.android.agency.omari.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drabevo.vsuite.android.agency.omari.R;
import com.drabevo.vsuite.android.agency.omari.adapter.PendingDocumentsAdapter;
import com.drabevo.vsuite.android.agency.omari.viewModel.PendingDocumentsViewModel;
import com.drabevo.vsuite.android.core.model.entity.Document;
import com.drabevo.vsuite.android.core.service.DocumentUploadService;
import com.drabevo.vsuite.android.core.util.ResourceUtil;
import com.drabevo.vsuite.android.core.view.activity.CoreActivity;

import java.util.List;

public class PendingDocumentsActivity extends CoreActivity {

    /**
     * Set once in onCreate and may be null; createUploadAllButton handles both null and empty.
     */
    List<Document> documents;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must be assigned before createListView and createUploadAllButton run, since both
        // read the field.
        documents = getViewModel().getPendingDocuments();
        createTitleAndIcon();
        createListView();
        createUploadAllButton();
    }

    private void createUploadAllButton() {
        Button button = findViewById(R.id.upload_all_button);
        // The button passes null rather than a single document.
        button.setOnClickListener(v -> uploadDocuments(null));
        // The button is hidden when there is nothing pending, whether the list is null or empty.
        if (null == documents || documents.isEmpty()) {
            button.setVisibility(View.GONE);
        } else {
            button.setVisibility(View.VISIBLE);
        }

    }

    private void createListView() {
        ListView documentsListView = findViewById(R.id.documents_list_view);
        PendingDocumentsAdapter adapter = new PendingDocumentsAdapter(getApplicationContext(), this::uploadDocuments);
        documentsListView.setAdapter(adapter);
        // An item tap and the adapter's own callback both reach uploadDocuments; the tap passes
        // the document at that position.
        documentsListView.setOnItemClickListener((parent, view, position, id) -> uploadDocuments(adapter.getItem(position)));
        // Clearing before addAll replaces any earlier contents rather than appending to them.
        adapter.clear();
        adapter.addAll(documents);
        adapter.notifyDataSetChanged();
    }

    private void uploadDocuments(Document document) {
        // Every upload request, for one document or all of them, ends here by starting the same
        // service through an explicit intent.
        startService(new Intent(this, DocumentUploadService.class));
    }

    private void createTitleAndIcon() {
        TextView title = findViewById(com.drabevo.vsuite.android.core.R.id.textview_flow_title);
        // The core view ids may be absent from this layout, where findViewById returns null, so
        // each view is checked before use.
        if (null != title) {
            title.setText(getText(R.string.documents_pending_upload));
        }
        ImageView icon = findViewById(com.drabevo.vsuite.android.core.R.id.imageview_flow_icon);
        if (null != icon) {
            ResourceUtil.setTint(icon, com.drabevo.vsuite.android.core.R.color.theme_icon_tint_primary);
        }
    }

    @Override
    protected void setContentView() {
        super.setContentView(R.layout.activity_pending_documents);
    }

    @Override
    public PendingDocumentsViewModel getViewModel() {
        // Looks up the view model by class, so the return type narrows to
        // PendingDocumentsViewModel.
        return getViewModel(PendingDocumentsViewModel.class);
    }

    @Override
    protected boolean isSecureActivity() {
        return true;
    }
}
