/*
 * PopupWindow subclass that only passes the context to the platform constructor.
 */
package com.dradavex.simplesalon.api;

import android.content.Context;
import android.widget.PopupWindow;

public class SSPopupWindow extends PopupWindow {

    public SSPopupWindow(Context context) {
        super(context);
    }
}
