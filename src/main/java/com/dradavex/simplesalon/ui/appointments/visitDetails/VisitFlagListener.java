/*
 * Reports that one visit flag was toggled to a new state.
 */
package com.dradavex.simplesalon.ui.appointments.visitDetails;

public interface VisitFlagListener {

    public void didSetFlagState(int flagID, boolean state);
}
