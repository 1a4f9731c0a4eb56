package com.drabevo.vsuite.flow.model.validator;

import com.drabevo.vsuite.flow.model.flow.FieldValidation;

/**
 * REGEX: the whole text of the value must match the regular expression given as the first
 * parameter. A null value does not match.
 */
public class RegexValidator extends FieldValidator {

    public RegexValidator(FieldValidation validation) {
        super(validation);
    }

    @Override
    public boolean validate(Object value) {
        return value != null && value.toString().matches(validation.getParams().get(0));
    }

    @Override
    public String getValidatorErrorText() {
        return "The value is not in the expected format";
    }
}
