/*
 * Plain value holder for one navigation menu row: an identifier, a title, a drawable resource ID
 * and a flag that marks a spacer row instead of a real entry.
 */
package com.dradavex.simplesalon.ui.main;

public class MainMenuItem {
    public int itemID;
    public String menuItemTitle = "";
    public int imageID;
    public boolean isGap;

    public MainMenuItem(int itemID, String title, int imageID, boolean isGap) {
        this.itemID = itemID;
        this.menuItemTitle = title;
        this.imageID = imageID;
        this.isGap = isGap;
    }
}
