package com.drabevo.vsuite.flow.model.flow;

import java.util.List;

/**
 * A validation of a field: its type ("IS_EMPTY", "REGEX"), the parameters the validator reads and
 * an optional error text replacing the validator's own.
 */
public class FieldValidation {

    String type;
    List<String> params;
    String errorText;

    public FieldValidation() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<String> getParams() {
        return params;
    }

    public void setParams(List<String> params) {
        this.params = params;
    }

    public String getErrorText() {
        return errorText;
    }
}
