package com.drabevo.vsuite.flow.model.menu;

import com.drabevo.vsuite.flow.model.flow.Flow;

import java.util.ArrayList;
import java.util.List;

/**
 * An entry of the home menu: a title, and either sub-entries, a flow to run or the name of a
 * screen to open. The parent is not written to JSON (it would loop); it is set when the entry is
 * built, and again on each child whenever a parent's items are read, so a menu read back from
 * JSON finds its parents too.
 */
public class MenuItem {

    String title;
    String activity;
    Flow flow;
    List<MenuItem> items = new ArrayList<>();
    transient MenuItem parent;

    public MenuItem() {
    }

    public String getTitle() {
        return title;
    }

    public String getActivity() {
        return activity;
    }

    public Flow getFlow() {
        return flow;
    }

    public List<MenuItem> getItems() {
        for (MenuItem item : items) {
            item.parent = this;
        }
        return items;
    }

    public MenuItem getParent() {
        return parent;
    }
}
