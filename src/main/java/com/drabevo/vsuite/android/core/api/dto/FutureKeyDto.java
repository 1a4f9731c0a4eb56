/*
 * One PIN key from fetchKeys, together with its index.
 */
package com.drabevo.vsuite.android.core.api.dto;

public class FutureKeyDto {

    private Integer index;
    private String key;

    public Integer getIndex() {
        return index;
    }

    public String getKey() {
        return key;
    }
}
