package com.drabevo.vsuite.android.core.api;

import com.drabevo.vsuite.android.core.R;
import com.drabevo.vsuite.android.core.api.dto.ErrorResponseDto;
import com.drabevo.vsuite.android.core.exception.ApiException;
import com.drabevo.vsuite.android.core.model.dao.TokenDao;
import com.drabevo.vsuite.android.core.model.entity.Token;
import com.drabevo.vsuite.android.core.util.IocUtil;
import com.drabevo.vsuite.android.core.util.JsonUtil;
import com.drabevo.vsuite.android.core.util.ResourceUtil;

import java.io.IOException;
import java.util.LinkedHashMap;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * What the API clients share: JSON posted to the backend at R.string.back_end_url, with the
 * stored login token as a bearer header where the backend needs the agent. An error answer is
 * thrown as ApiException with the backend's ErrorResponseDto.
 */
public abstract class BaseApi {

    private static final MediaType JSON = MediaType.parse("application/json");
    private static final OkHttpClient client = new OkHttpClient();

    protected String execute(String path, RequestBody body, boolean authorised) throws IOException {
        Request.Builder request = new Request.Builder()
                .url(ResourceUtil.getString(R.string.back_end_url) + path)
                .post(body);

        Token token = authorised ? IocUtil.inject(TokenDao.class).getSingle() : null;
        if (token != null)
            request.header("Authorization", "Bearer " + token.getToken());

        try (Response response = client.newCall(request.build()).execute()) {
            String text = response.body().string();
            if (!response.isSuccessful()) {
                onError(JsonUtil.toMap(text));
                throw new ApiException(JsonUtil.fromJson(text, ErrorResponseDto.class));
            }
            return text;
        }
    }

    /**
     * Posts the object as JSON; a failed connection is thrown as ApiException too.
     */
    protected String post(String path, Object body, boolean authorised) {
        try {
            return execute(path, RequestBody.create(JSON, JsonUtil.toJson(body)), authorised);
        } catch (IOException e) {
            throw new ApiException(new ErrorResponseDto(e.getMessage(), ResourceUtil.getString(R.string.user_unhandled_exception)));
        }
    }

    /**
     * Lets a client throw its own exception for the error's code before the ApiException.
     */
    protected void onError(LinkedHashMap<String, Object> error) {
    }
}
