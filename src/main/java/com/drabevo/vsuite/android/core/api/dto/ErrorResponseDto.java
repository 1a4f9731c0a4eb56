package com.drabevo.vsuite.android.core.api.dto;

public class ErrorResponseDto {

    private String description;
    private String errorDisplay;

    public ErrorResponseDto() {
    }

    /**
     * @param description what went wrong, for the log and the error message
     * @param errorDisplay the text to show the user
     */
    public ErrorResponseDto(String description, String errorDisplay) {
        this.description = description;
        this.errorDisplay = errorDisplay;
    }

    public String getDescription() {
        return description;
    }

    public String getErrorDisplay() {
        return errorDisplay;
    }
}
