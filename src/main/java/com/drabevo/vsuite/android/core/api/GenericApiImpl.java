package com.drabevo.vsuite.android.core.api;

import com.drabevo.vsuite.android.core.util.JsonUtil;

import java.util.LinkedHashMap;

/**
 * Sends a flow's request to the backend resource named by its send-request step.
 */
public class GenericApiImpl extends BaseApi {

    public GenericApiImpl() {
    }

    /**
     * @return the backend's response, with its "responseCode" ("000" on success) and "reference"
     */
    public LinkedHashMap<String, Object> sendRequest(LinkedHashMap<String, Object> request, String resource) {
        return JsonUtil.toMap(post("api/request/" + resource, request, true));
    }
}
