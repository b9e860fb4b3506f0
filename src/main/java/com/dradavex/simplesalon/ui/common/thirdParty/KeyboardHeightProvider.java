package com.dradavex.simplesalon.ui.common.thirdParty;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

//
//   Measures the soft keyboard height for an activity and reports it to a KeyboardHeightObserver
public class KeyboardHeightProvider {

    private final Activity activity;

    /**
     * Invisible view that fills the popup. Its window is resized by the keyboard, so its visible
     * frame shows how much of the screen the keyboard covers.
     */
    private final View popupView;
    private final PopupWindow popupWindow;

    /**
     * The activity's content view. The popup is shown on its window, so start needs its token.
     */
    private final View parentView;

    private KeyboardHeightObserver observer;

    /**
     * Only builds the popup; nothing is shown until start.
     */
    public KeyboardHeightProvider(Activity activity) {
        this.activity = activity;
        this.parentView = activity.findViewById(android.R.id.content);

        this.popupView = new View(activity);

        // Zero width and no touches, so it never covers or blocks the screen. As a non-focusable
        // window that still needs the input method, it sits behind the keyboard and adjustResize
        // shrinks it when the keyboard opens.
        this.popupWindow = new PopupWindow(popupView, 0, WindowManager.LayoutParams.MATCH_PARENT);
        this.popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        this.popupWindow.setFocusable(false);
        this.popupWindow.setTouchable(false);
        this.popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        this.popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

        this.popupView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                handleOnGlobalLayout();
            }
        });
    }

    /**
     * Shows the popup on the activity's window. Does nothing if it is already showing or the
     * window has no token yet, which is why callers post it after layout.
     */
    public void start() {
        if (popupWindow.isShowing() || parentView == null || parentView.getWindowToken() == null) {
            return;
        }
        popupWindow.showAtLocation(parentView, Gravity.NO_GRAVITY, 0, 0);
    }

    /**
     * Drops the observer and removes the popup. The provider stays usable: setting an observer
     * afterwards is harmless, and start shows the popup again.
     */
    public void close() {
        this.observer = null;
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * A null observer stops the reports without closing the popup.
     */
    public void setKeyboardHeightObserver(KeyboardHeightObserver observer) {
        this.observer = observer;
    }

    /**
     * The keyboard height in px is the screen height less the bottom of the popup's visible
     * frame, so 0 when the keyboard is hidden.
     */
    private void handleOnGlobalLayout() {
        if (observer == null || !popupWindow.isShowing()) {
            return;
        }

        Point screenSize = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screenSize);

        Rect visibleFrame = new Rect();
        popupView.getWindowVisibleDisplayFrame(visibleFrame);

        int keyboardHeight = Math.max(0, screenSize.y - visibleFrame.bottom);
        int orientation = activity.getResources().getConfiguration().orientation;

        observer.onKeyboardHeightChanged(keyboardHeight, orientation);
    }
}
