package com.drabevo.vsuite.flow.model.flow;

import java.util.ArrayList;
import java.util.List;

/**
 * The part of a VIEWMODEL_PROPERTY_SETTER step: each binding's path is set to its value, or to
 * the value of its value binding.
 */
public class ViewModelPropertySetter {

    List<Binding> bindings = new ArrayList<>();

    public ViewModelPropertySetter() {
    }

    public List<Binding> getBindings() {
        return bindings;
    }
}
