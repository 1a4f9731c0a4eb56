package com.drabevo.vsuite.flow.model.flow;

import java.util.ArrayList;
import java.util.List;

/**
 * The form of a FORM step. Its type is "ENTRY" unless set ("CONFIRM", "RESULT", "PIN"). The
 * success and fail buttons are added after the common ones on a RESULT form.
 */
public class Form {

    String name;
    String type = "ENTRY";
    String title;
    Binding titleBinding;
    boolean exitOnBackPressed;
    Integer successIcon;
    Integer failIcon;
    List<Field> fields = new ArrayList<>();
    List<Button> buttons = new ArrayList<>();
    List<Button> successButtons = new ArrayList<>();
    List<Button> failButtons = new ArrayList<>();

    public Form() {
    }

    public boolean is(String type) {
        return type.equals(this.type);
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Binding getTitleBinding() {
        return titleBinding;
    }

    public boolean isExitOnBackPressed() {
        return exitOnBackPressed;
    }

    public Integer getSuccessIcon() {
        return successIcon;
    }

    public Integer getFailIcon() {
        return failIcon;
    }

    public List<Field> getFields() {
        return fields;
    }

    public List<Button> getButtons() {
        return buttons;
    }

    public List<Button> getSuccessButtons() {
        return successButtons;
    }

    public List<Button> getFailButtons() {
        return failButtons;
    }
}
