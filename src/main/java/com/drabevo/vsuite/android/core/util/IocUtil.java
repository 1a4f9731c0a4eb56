package com.drabevo.vsuite.android.core.util;

import com.drabevo.vsuite.android.core.model.ApiMapper;
import com.drabevo.vsuite.android.core.model.ApiMapperImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * A small injection context: one shared instance per requested class, created on first use with
 * its public no-arg constructor. Abstract types are bound to their implementation in init.
 */
public class IocUtil {

    private static final Map<Class<?>, Class<?>> bindings = new HashMap<>();
    private static final Map<Class<?>, Object> instances = new HashMap<>();

    /**
     * Resets the context and binds the default implementations.
     */
    public static synchronized void init() {
        instances.clear();
        bindings.clear();
        bindings.put(ApiMapper.class, ApiMapperImpl.class);
    }

    /**
     * Context for apps on the Ng settings API. Its settings are converted by the same mapper
     * (ApiMapper.map(ApplicationSettingNgDto)), so the bindings are the default ones.
     */
    public static synchronized void initNg() {
        init();
    }

    /**
     * Synchronized and re-entrant, so a constructor may inject its own dependencies.
     */
    public static synchronized <T> T inject(Class<T> type) {
        Object instance = instances.get(type);
        if (instance == null) {
            Class<?> implementation = bindings.containsKey(type) ? bindings.get(type) : type;
            try {
                instance = implementation.getConstructor().newInstance();
            } catch (Exception e) {
                throw new RuntimeException("Cannot create an instance of " + implementation.getName(), e);
            }
            instances.put(type, instance);
        }
        return type.cast(instance);
    }
}
