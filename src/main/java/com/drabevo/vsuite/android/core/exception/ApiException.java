/*
 * Unchecked, so API calls need no throws clauses. Its message is the description of the
 * ErrorResponseDto it carries.
 */
package com.drabevo.vsuite.android.core.exception;

import com.drabevo.vsuite.android.core.api.dto.ErrorResponseDto;

/**
 * An error the backend (or the app on its behalf) reported.
 */
public class ApiException extends RuntimeException {

    private final ErrorResponseDto errorResponse;

    /**
     * errorResponse must not be null, because super reads its description.
     */
    public ApiException(ErrorResponseDto errorResponse) {
        super(errorResponse.getDescription());
        this.errorResponse = errorResponse;
    }

    public String getDescription() {
        return errorResponse.getDescription();
    }

    public String getErrorDisplay() {
        return errorResponse.getErrorDisplay();
    }
}
