package com.drabevo.vsuite.android.core.api;

import com.drabevo.vsuite.android.core.api.dto.DocumentDto;
import com.drabevo.vsuite.android.core.model.ApiMapper;
import com.drabevo.vsuite.android.core.model.entity.Document;
import com.drabevo.vsuite.android.core.service.DocumentUploadService;
import com.drabevo.vsuite.android.core.util.IocUtil;
import com.drabevo.vsuite.android.core.util.JsonUtil;

import java.io.IOException;

/**
 * Uploads a stored document (its file, base64-encoded) to the backend.
 */
public class DocumentApi extends BaseApi {

    public DocumentApi() {
    }

    /**
     * @return the document as the backend stored it, with the backend's id
     */
    public Document postDocument(Document document, DocumentUploadService.ProgressHandler progressHandler) throws IOException {
        DocumentUploadService.DocumentRequestBody body = new DocumentUploadService.DocumentRequestBody(document, progressHandler);
        body.load();

        String response = execute("api/document", body, true);
        return IocUtil.inject(ApiMapper.class).map(JsonUtil.fromJson(response, DocumentDto.class));
    }
}
