package com.dradavex.simplesalon.ui.common.thirdParty;

//
//   Observer for device keyboard visibility changes
public interface KeyboardHeightObserver {
    /**
     * Called with the new keyboard height and the current orientation.
     */
    void onKeyboardHeightChanged(int height, int orientation);
}
