package com.torderio.marykayandroid.core.ui;

/** Display size and bar heights the FAB menu is laid out against; also gives the list columns. */
public class MenuGeometry {

    private final int displayWidth;
    private final int displayHeight;
    private final int statusBarHeight;
    private final int actionBarHeight;

    public MenuGeometry(int displayWidth, int displayHeight, int statusBarHeight, int actionBarHeight) {
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
        this.statusBarHeight = statusBarHeight;
        this.actionBarHeight = actionBarHeight;
    }

    /** Columns of the main list: two when the display is wider than tall. */
    public int getPrimaryColumns() {
        return displayWidth > displayHeight ? 2 : 1;
    }

    /** Columns of the second pane. */
    public int getSecondaryColumns() {
        return 1;
    }
}
