package com.drabevo.vsuite.android.core.model.dao;

import java.util.List;

public interface Dao<T> {

    void clear();

    long count();

    void delete(String id);

    boolean exists(String id);

    List<T> get();

    T get(String id);

    /**
     * The only record, or null when there is none; more than one is an error.
     */
    T getSingle();

    List<T> replace(List<T> list);

    T[] replace(T... t);

    /**
     * Saves the record under its id, filling a missing id and dates.
     */
    T replace(T t);
}
