/*
 * Callback through which the menu reports the MainMenuItem the user picked.
 */
package com.dradavex.simplesalon.ui.main;

public interface MenuListener {
    void didSelectMenuItem(MainMenuItem mainMenuItem);
}
