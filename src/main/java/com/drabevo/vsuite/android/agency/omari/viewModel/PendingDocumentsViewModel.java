/*
 * View model whose DocumentDao is resolved from IocUtil at construction, which relies on
 * IocUtil.init run by CoreApplication.initContext; getPendingDocuments returns whatever the DAO's
 * getPending gives.
 */
package com.drabevo.vsuite.android.agency.omari.viewModel;

import com.drabevo.vsuite.android.core.model.dao.DocumentDao;
import com.drabevo.vsuite.android.core.model.entity.Document;
import com.drabevo.vsuite.android.core.util.IocUtil;
import com.drabevo.vsuite.android.core.viewmodel.CoreViewModel;

import java.util.List;

public class PendingDocumentsViewModel extends CoreViewModel {

    private final DocumentDao documentDao;

    public PendingDocumentsViewModel() {
        documentDao = IocUtil.inject(DocumentDao.class);
    }

    public List<Document> getPendingDocuments() {
        return documentDao.getPending();
    }
}
