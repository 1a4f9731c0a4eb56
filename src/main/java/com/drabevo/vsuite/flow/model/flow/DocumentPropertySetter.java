package com.drabevo.vsuite.flow.model.flow;

/**
 * The part of a DOCUMENT_PROPERTY_SETTER step: each binding gives a view-model path to read, or a
 * constant value, for the owner id, owner name and status of the flow's stored documents.
 */
public class DocumentPropertySetter {

    Binding ownerId;
    Binding ownerName;
    Binding status;

    public DocumentPropertySetter() {
    }

    public Binding getOwnerId() {
        return ownerId;
    }

    public Binding getOwnerName() {
        return ownerName;
    }

    public Binding getStatus() {
        return status;
    }
}
