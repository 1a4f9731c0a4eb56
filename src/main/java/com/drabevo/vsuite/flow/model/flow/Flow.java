package com.drabevo.vsuite.flow.model.flow;

import java.util.ArrayList;
import java.util.List;

/**
 * A flow: a title, an icon (drawable name or URL) and the steps run in order. Written to and read
 * from JSON with Gson, so the defaults are field initialisers kept by the no-arg constructor.
 */
public class Flow {

    String title;
    String icon;
    String iconUrl;
    List<Step> steps = new ArrayList<>();

    public Flow() {
    }

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public List<Step> getSteps() {
        return steps;
    }
}
