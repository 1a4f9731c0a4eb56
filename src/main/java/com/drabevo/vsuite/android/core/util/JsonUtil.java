package com.drabevo.vsuite.android.core.util;

import android.util.Base64;

import com.drabevo.vsuite.android.core.model.dao.TokenDao;
import com.drabevo.vsuite.android.core.model.domain.Jwt;
import com.drabevo.vsuite.android.core.model.entity.Token;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;

public class JsonUtil {

    /**
     * Dates travel as ISO-8601 text with seconds and offset, as the receipt's date function reads
     * them.
     */
    private static final Gson gson = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX")
            .create();

    /**
     * Null JSON gives null.
     */
    public static <T> T fromJson(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    /**
     * Nested objects become maps and numbers become Doubles. Null JSON gives null.
     */
    public static LinkedHashMap<String, Object> toMap(String json) {
        return gson.fromJson(json, new TypeToken<LinkedHashMap<String, Object>>() {}.getType());
    }

    /**
     * The bean's fields by name, through its JSON form.
     */
    public static LinkedHashMap<String, Object> toMap(Object object) {
        return toMap(toJson(object));
    }

    /**
     * A deep copy through JSON.
     */
    public static <T> T clone(T object, Class<T> type) {
        return fromJson(toJson(object), type);
    }

    /**
     * The claims of the stored login token, read from its payload (the middle, base64url part).
     * No stored token gives null. The signature is not checked: the token came from the backend.
     */
    public static Jwt getJwt() {
        Token token = IocUtil.inject(TokenDao.class).getSingle();
        if (token == null || token.getToken() == null) {
            return null;
        }

        String payload = token.getToken().split("\\.")[1];
        byte[] json = Base64.decode(payload, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        return fromJson(new String(json, StandardCharsets.UTF_8), Jwt.class);
    }
}
