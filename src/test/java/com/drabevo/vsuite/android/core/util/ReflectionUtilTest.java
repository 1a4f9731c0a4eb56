/*
 * Plain JUnit test, without a Robolectric runner, of the dotted paths ReflectionUtil accepts. The
 * first segment names a field, here a private one declared in a superclass. Later segments are map
 * keys, and setting a value creates any missing map, whether the field itself is null or a key is
 * absent.
 */
package com.drabevo.vsuite.android.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.Map;

public class ReflectionUtilTest {

    static class Base {
        /**
         * Starts as an empty map, so only the nested additionalData map has to be created.
         */
        private LinkedHashMap<String, Object> request = new LinkedHashMap<>();
    }

    static class ViewModel extends Base {
        /**
         * Left null, so setting response.responseCode has to create this map as well.
         */
        private Map<String, Object> response;
    }

    @Test
    public void dottedPathsReachPrivateInheritedFieldsAndCreateMissingMaps() {
        ViewModel viewModel = new ViewModel();

        ReflectionUtil.setFieldValue(viewModel, "request.additionalData.ksn", "FFFF01");
        ReflectionUtil.setFieldValue(viewModel, "response.responseCode", "000");

        assertEquals("FFFF01", ReflectionUtil.getFieldValue(viewModel, "request.additionalData.ksn"));
        assertEquals("000", ((Map<?, ?>) ReflectionUtil.getFieldValue(viewModel, "response")).get("responseCode"));
        // Reading through an absent key gives null instead of throwing.
        assertNull(ReflectionUtil.getFieldValue(viewModel, "request.missing.key"));
    }
}
