package com.drabevo.vsuite.flow.model.flow;

/**
 * One choice of a select-list field: the prompt shown and the value bound.
 */
public class Option {

    String prompt;
    Object value;

    public Option() {
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
