/*
 * Checks that FieldValidator.of picks the validator class for a validation's type, that each
 * validator accepts and rejects values by its rule, and that each carries its error text.
 */
package com.drabevo.vsuite.flow.model.validator;

import com.drabevo.vsuite.flow.model.flow.FieldValidation;
import com.drabevo.vsuite.flow.model.flow.FlowBuilder;
import com.google.gson.Gson;

import org.junit.Test;

import java.math.BigDecimal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class FieldValidatorTest {

    @Test
    public void validatorsFollowTheirValidationRules() {
        // the required check FormFragment builds
        FieldValidator required = FieldValidator.of(FlowBuilder.isNotEmpty().create());
        assertTrue(required instanceof IsEmptyValidator);
        assertFalse(required.validate(null));
        assertFalse(required.validate(""));
        assertTrue(required.validate(BigDecimal.ONE));
        assertEquals("This field is required", required.getErrorText());

        // a flow's own validation, with its error text
        FieldValidation pin = new Gson().fromJson(
                "{\"type\":\"REGEX\",\"params\":[\"\\\\d{4}\"],\"errorText\":\"Four digits\"}", FieldValidation.class);
        // The pattern passes through two escapes: the Java literal \\\\d{4} becomes the JSON text
        // \\d{4}, which Gson reads as the regex \d{4}.
        FieldValidator regex = FieldValidator.of(pin);
        assertTrue(regex instanceof RegexValidator);
        assertTrue(regex.validate("1234"));
        // Five digits are expected to fail, so the pattern must match the whole value, not just a
        // part of it.
        assertFalse(regex.validate("12345"));
        assertFalse(regex.validate(null));
        assertEquals("Four digits", regex.getErrorText());

        FieldValidation unknown = new FieldValidation();
        unknown.setType("BEAN_SHELL");
        // A type with no validator is expected to give null rather than an exception, so callers
        // must check for null.
        assertNull(FieldValidator.of(unknown));
    }
}
