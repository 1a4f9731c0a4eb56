package com.drabevo.vsuite.android.core.model.entity;

/**
 * A photo or signature file kept for upload. Its id is the file's uri; status is "INVALID" until
 * the flow marks it "PENDING_UPLOAD".
 */
public class Document extends ModelBase {

    private String displayName;
    private String ownerId;
    private String ownerName;
    private String type;
    private String status;
    private String lastResponse;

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

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setLastResponse(String lastResponse) {
        this.lastResponse = lastResponse;
    }
}
