/*
 * Stand-in for the drawer library's DrawerItem, which no registry serves: a drawer entry's title
 * and icon.
 */
package com.delitestudio.drawer;

public class DrawerItem {
    private final String title;
    private final int icon;

    public DrawerItem(String title, int icon) {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }
}
