package com.drabevo.vsuite.flow.model.validator;

import com.drabevo.vsuite.flow.model.flow.FieldValidation;
import com.drabevo.vsuite.flow.util.Util;

/**
 * IS_EMPTY: the first parameter says whether the value must be empty ("true") or must not be
 * ("false"). A null value, one whose text is empty, or a number equal to zero (an amount left
 * empty) is empty.
 */
public class IsEmptyValidator extends FieldValidator {

    public IsEmptyValidator(FieldValidation validation) {
        super(validation);
    }

    private boolean mustBeEmpty() {
        return Boolean.parseBoolean(validation.getParams().get(0));
    }

    @Override
    public boolean validate(Object value) {
        return (value == null || Util.isEmpty(value.toString())
                || value instanceof Number && ((Number) value).doubleValue() == 0) == mustBeEmpty();
    }

    @Override
    public String getValidatorErrorText() {
        return mustBeEmpty() ? "This field must be empty" : "This field is required";
    }
}
