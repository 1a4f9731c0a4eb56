/*
 * Holds one flow step as plain data: the type string picks which single part field applies, the
 * flags steer whether and when it runs, and the two nested lists hold further steps for entering
 * and returning. No setters exist; the fields are package-private, so only code in this package
 * can set them directly.
 */
package com.drabevo.vsuite.flow.model.flow;

import java.util.List;

/**
 * One step of a flow. Its type ("FORM", "SEND_REQUEST", "CAPTURE_EXTERNAL", "PRINT_RECEIPT",
 * "VIEWMODEL_PROPERTY_SETTER", "DOCUMENT_PROPERTY_SETTER") says which of the parts is used.
 */
public class Step {

    String type;
    /**
     * Starts as true, so a step whose source leaves this out stays active.
     */
    boolean active = true;
    boolean simulateOnly;
    boolean skipOnReturn;
    Form form;
    SendRequest sendRequest;
    ViewModelPropertySetter viewModelPropertySetter;
    DocumentPropertySetter documentPropertySetter;
    Receipt receipt;
    List<Step> onEnterSteps;
    List<Step> onReturnSteps;

    public Step() {
    }

    /**
     * Compares with the argument as receiver: a step with a null type just answers false, while a
     * null argument throws.
     */
    public boolean is(String type) {
        return type.equals(this.type);
    }

    public boolean isActive() {
        return active;
    }

    public boolean isSimulateOnly() {
        return simulateOnly;
    }

    public boolean isSkipOnReturn() {
        return skipOnReturn;
    }

    public Form getForm() {
        return form;
    }

    public SendRequest getSendRequest() {
        return sendRequest;
    }

    public ViewModelPropertySetter getViewModelPropertySetter() {
        return viewModelPropertySetter;
    }

    public DocumentPropertySetter getDocumentPropertySetter() {
        return documentPropertySetter;
    }

    public Receipt getReceipt() {
        return receipt;
    }

    public List<Step> getOnEnterSteps() {
        return onEnterSteps;
    }

    public List<Step> getOnReturnSteps() {
        return onReturnSteps;
    }
}
