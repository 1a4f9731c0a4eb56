package com.drabevo.vsuite.flow.model.flow;

import java.util.List;

/**
 * A form button: next, back or exit, or one that branches into its click steps.
 */
public class Button {

    String id;
    String prompt;
    boolean next;
    boolean back;
    boolean exit;
    List<Step> clickSteps;

    public Button() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPrompt() {
        return prompt;
    }

    public boolean isNext() {
        return next;
    }

    public boolean isBack() {
        return back;
    }

    public boolean isExit() {
        return exit;
    }

    public List<Step> getClickSteps() {
        return clickSteps;
    }
}
