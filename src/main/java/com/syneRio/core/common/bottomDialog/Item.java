package com.syneRio.core.common.bottomDialog;

/**
 * One choice of a BottomDialog, made from an item of the menu it inflates.
 */
public class Item {
    private final String title;

    public Item(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
