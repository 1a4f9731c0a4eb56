/*
 * Holds one form field's settings as package-private fields read through getters. FlowBuilder, in
 * the same package, writes those fields directly, while code elsewhere can change only the prompt,
 * the binding, and the iterate-binding-children and requires-confirm flags through setters.
 */
package com.drabevo.vsuite.flow.model.flow;

import java.util.List;

/**
 * One field of a form. Its type is "TEXT" unless set ("DATE", "PHOTO", "SIGNATURE", "BOOLEAN",
 * "SELECT_LIST", "QR_CODE", "AMOUNT", "PIN"), and it is active unless set.
 */
public class Field {

    /**
     * This initialiser and the one on active give the defaults an object keeps when it is built
     * through the no-arg constructor and these values are never set.
     */
    String type = "TEXT";
    String prompt;
    String placeHolder;
    Object value;
    Binding binding;
    Binding optionsBinding;
    List<Option> options;
    List<FieldValidation> validations;
    boolean active = true;
    /**
     * Unlike active, these flags have no initialiser, so they start false.
     */
    boolean required;
    boolean readOnly;
    boolean captureOnLoad;
    boolean iterateBindingChildren;
    boolean requiresConfirm;
    boolean hideIfEmpty;
    String dateFormat;
    String bindingDateFormat;
    String documentType;
    /**
     * Integer rather than int, so null stands for not set, where an int would read 0.
     */
    Integer lines;
    Integer maxLines;
    /**
     * Meant for android.text.InputType values, the ones AndroidInputType mirrors, such as
     * TYPE_CLASS_PHONE.
     */
    Integer androidInputType;

    public Field() {
    }

    public String getType() {
        return type;
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public String getPlaceHolder() {
        return placeHolder;
    }

    public Object getValue() {
        return value;
    }

    public Binding getBinding() {
        return binding;
    }

    public void setBinding(Binding binding) {
        this.binding = binding;
    }

    public Binding getOptionsBinding() {
        return optionsBinding;
    }

    public List<Option> getOptions() {
        return options;
    }

    public List<FieldValidation> getValidations() {
        return validations;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isCaptureOnLoad() {
        return captureOnLoad;
    }

    public boolean isIterateBindingChildren() {
        return iterateBindingChildren;
    }

    public void setIterateBindingChildren(boolean iterateBindingChildren) {
        this.iterateBindingChildren = iterateBindingChildren;
    }

    public boolean isRequiresConfirm() {
        return requiresConfirm;
    }

    public void setRequiresConfirm(boolean requiresConfirm) {
        this.requiresConfirm = requiresConfirm;
    }

    public boolean getHideIfEmpty() {
        return hideIfEmpty;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public String getBindingDateFormat() {
        return bindingDateFormat;
    }

    public String getDocumentType() {
        return documentType;
    }

    public Integer getLines() {
        return lines;
    }

    public Integer getMaxLines() {
        return maxLines;
    }

    public Integer getAndroidInputType() {
        return androidInputType;
    }
}
