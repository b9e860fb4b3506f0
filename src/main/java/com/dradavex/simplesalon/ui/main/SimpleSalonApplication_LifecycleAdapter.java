/*
 * Dispatches process lifecycle events to SimpleSalonApplication's annotated handlers: start calls
 * onMoveToForeground, stop calls onMoveToBackground, and every other event does nothing. When a
 * MethodCallsLogger is supplied, each handler runs only if approveCall allows it, which keeps one
 * method from running twice for the same event.
 */
package com.dradavex.simplesalon.ui.main;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class SimpleSalonApplication_LifecycleAdapter implements GeneratedAdapter {

    final SimpleSalonApplication mReceiver;

    SimpleSalonApplication_LifecycleAdapter(SimpleSalonApplication receiver) {
        this.mReceiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event,
            boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // Any-event dispatch returns at once because the receiver declares no handler for it.
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_START) {
            if (!hasLogger || logger.approveCall("onMoveToForeground", 1)) {
                mReceiver.onMoveToForeground();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_STOP) {
            if (!hasLogger || logger.approveCall("onMoveToBackground", 1)) {
                mReceiver.onMoveToBackground();
            }
            return;
        }
    }
}
