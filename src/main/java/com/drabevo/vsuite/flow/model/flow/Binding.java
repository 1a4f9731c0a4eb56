package com.drabevo.vsuite.flow.model.flow;

/**
 * A path into the flow view model ("request.x", "response.x", "documentUris.x", or "db." for
 * stored records), with an optional constant value, a binding whose value is used instead, and a
 * BeanShell display template.
 */
public class Binding {

    String path;
    Object value;
    Binding valueBinding;
    String displayTemplate;

    public Binding() {
    }

    public String getPath() {
        return path;
    }

    public Object getValue() {
        return value;
    }

    public Binding getValueBinding() {
        return valueBinding;
    }

    public String getDisplayTemplate() {
        return displayTemplate;
    }
}
