/*
 * The document as the backend returns it from postDocument, which ApiMapper turns into a Document
 * entity. The id can only be read and is filled by the parser, while data, displayName, ownerId
 * and type can be set.
 */
package com.drabevo.vsuite.android.core.api.dto;

public class DocumentDto {

    private String id;
    private String data;
    private String displayName;
    private String ownerId;
    private String type;

    public String getId() {
        return id;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
