package com.drabevo.vsuite.flow.model.validator;

import com.drabevo.vsuite.flow.model.flow.FieldValidation;

/**
 * Checks a field's value against one FieldValidation. The validation's own error text, when set,
 * replaces the validator's.
 */
public abstract class FieldValidator {

    protected final FieldValidation validation;

    protected FieldValidator(FieldValidation validation) {
        this.validation = validation;
    }

    /**
     * The validator for the validation's type, or null for a type that has none.
     */
    public static FieldValidator of(FieldValidation validation) {
        if ("IS_EMPTY".equals(validation.getType())) {
            return new IsEmptyValidator(validation);
        } else if ("REGEX".equals(validation.getType())) {
            return new RegexValidator(validation);
        }
        return null;
    }

    public abstract boolean validate(Object value);

    public abstract String getValidatorErrorText();

    public String getErrorText() {
        return validation.getErrorText() != null ? validation.getErrorText() : getValidatorErrorText();
    }
}
