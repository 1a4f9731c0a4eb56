/*
 * Persists entities of one model class in a SharedPreferences file named after the class's simple
 * name, with one entry per entity keyed by its id and holding its JSON text. When the encrypted
 * flag is set, the JSON goes through AesCryptoUtil on write and on read, and a failed decrypt is
 * logged and returned as null rather than thrown. Each read and write looks up the preferences
 * through the application context again. Writes are queued on an Editor and committed with apply,
 * so they reach disk asynchronously.
 */
package com.drabevo.vsuite.android.core.model.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.drabevo.vsuite.android.core.CoreApplication;
import com.drabevo.vsuite.android.core.model.entity.ModelBase;
import com.drabevo.vsuite.android.core.util.AesCryptoUtil;
import com.drabevo.vsuite.android.core.util.DateUtil;
import com.drabevo.vsuite.android.core.util.JsonUtil;
import com.drabevo.vsuite.android.core.util.LogUtil;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public abstract class DaoImpl<T extends ModelBase> implements Dao<T> {

    /**
     * Its simple name names the preference file and is also the class that stored JSON is parsed
     * into.
     */
    private final Class<T> modelType;
    private final boolean encrypted;

    public DaoImpl(Class<T> modelType, boolean encrypted) {
        this.modelType = modelType;
        this.encrypted = encrypted;
    }

    /**
     * Get data from a particular preference file.
     * @param namespace The preference file name
     * @param key The data key
     */
    protected LinkedHashMap<String, Object> get(String namespace, String key) {
        // Reads a raw key-value map from any named preference file, not just this DAO's own file.
        // This DAO's encrypted flag still decides whether the text is decrypted first; a decrypt
        // failure is logged and gives null.
        if (!encrypted) {
            return JsonUtil.toMap(prefs(namespace).getString(key, null));

        } else {
            try {
                return JsonUtil.toMap(AesCryptoUtil.decrypt(prefs(namespace).getString(key, null)));

            } catch (Exception e) {
                Log.d("DaoImpl", "get: ", e);
            }
        }

        return null;
    }

    /**
     * Get preferences from a particular file.
     * @param namespace The preference file name
     */
    protected SharedPreferences prefs(String namespace) {
        return CoreApplication.context().getSharedPreferences(namespace,
                Context.MODE_PRIVATE);
    }

    @Override
    public void clear() {
        // Removes every entry in this model's file, including entries not written by this
        // instance.
        SharedPreferences.Editor editor = prefs().edit();
        editor.clear();
        editor.apply();
    }

    @Override
    public long count() {
        // Every key in the file counts as one record, so count, get() and getSingle all assume the
        // file holds only entities written by this DAO.
        return getIds().size();
    }

    @Override
    public void delete(String id) {
        SharedPreferences.Editor editor = prefs().edit();
        editor.remove(id);
        editor.apply();
    }

    @Override
    public boolean exists(String id) {
        return prefs().contains(id);
    }

    @Override
    public List<T> get() {
        List<T> list = new LinkedList<>();
        for (String id : getIds()) {
            list.add(get(id));
        }

        return list;
    }

    @Override
    public T get(String id) {
        if (!encrypted) {
            return JsonUtil.fromJson(prefs().getString(id, null), modelType);

        } else {
            try {
                return JsonUtil.fromJson(AesCryptoUtil.decrypt(prefs().getString(id, null)), modelType);
            } catch (Exception e) {
                LogUtil.e("Exception occurred during decrypt.", e);
            }
        }
        return null;
    }

    /**
     * Keys come back in whatever order getAll returns them, so get() has no guaranteed order.
     */
    private List<String> getIds() {
        Map<String, ?> map = prefs().getAll();
        return new LinkedList<>(map.keySet());
    }

    @Override
    public T getSingle() {
        List<String> ids = getIds();
        if (ids.isEmpty()) {
            return null;
        }
        // Treats the model as a singleton: no records gives null, one record is loaded, and two or
        // more throw.
        if (ids.size() > 1) {
            throw new RuntimeException("More than one record found for singleton entity type" + modelType.getSimpleName());
        }
        return get(ids.get(0));
    }

    protected SharedPreferences prefs() {
        return prefs(modelType.getSimpleName());
    }

    @Override
    public List<T> replace(List<T> list) {
        // All items share one editor and one apply, so the batch is committed together.
        SharedPreferences.Editor editor = prefs().edit();

        for (T t : list) {
            replace(t, editor);
        }

        editor.apply();

        return list;
    }

    @SafeVarargs @Override
    public final T[] replace(T... t) {
        SharedPreferences.Editor editor = prefs().edit();

        for (T item : t) {
            replace(item, editor);
        }

        editor.apply();

        return t;
    }

    private T replace(T t, SharedPreferences.Editor editor) {
        // Fills defaults before storing: an empty id gets a random UUID, and a missing created or
        // updated time gets the current time. An existing updated time is kept, not refreshed.
        if (TextUtils.isEmpty(t.getId())) {
            t.setId(UUID.randomUUID().toString());
        }
        if (t.getCreated() == null) {
            t.setCreated(DateUtil.now());
        }
        if (t.getUpdated() == null) {
            t.setUpdated(DateUtil.now());
        }

        // An existing record is removed through a separate editor that is applied at once, before
        // the new text is queued on the caller's editor.
        if (get(t.getId()) != null) {
            delete(t.getId());
        }

        String text = JsonUtil.toJson(t);
        // If serializing or encrypting gives null, putString receives null, and SharedPreferences
        // treats that as removing the key rather than storing a value.
        if (encrypted && text != null) {
            try {
                text = AesCryptoUtil.encrypt(text);
            } catch (Exception e) {
                LogUtil.e("Exception occurred during encrypt.", e);
                text = null;
            }
        }
        editor.putString(t.getId(), text);

        return t;
    }

    @Override
    public T replace(T t) {
        SharedPreferences.Editor editor = prefs().edit();

        t = replace(t, editor);

        editor.apply();

        return t;
    }
}
