/*
 * Builds a MenuItem tree in code. Each builder owns one item: items() creates every child
 * builder's item and links it to this parent, and flow() stores a built flow. create() returns the
 * same instance each time, so builder calls made later still change an item already returned.
 */
package com.drabevo.vsuite.flow.model.menu;

import com.drabevo.vsuite.flow.model.flow.FlowBuilder;

/**
 * Builds a menu in code.
 */
public class MenuItemBuilder {

    private final MenuItem menuItem = new MenuItem();

    private MenuItemBuilder(String title) {
        menuItem.title = title;
    }

    public static MenuItemBuilder menuItem(String title) {
        return new MenuItemBuilder(title);
    }

    public MenuItemBuilder items(MenuItemBuilder... items) {
        for (MenuItemBuilder item : items) {
            MenuItem child = item.create();
            child.parent = menuItem;
            menuItem.items.add(child);
        }
        return this;
    }

    public MenuItemBuilder flow(FlowBuilder flow) {
        menuItem.flow = flow.create();
        return this;
    }

    public MenuItem create() {
        return menuItem;
    }
}
