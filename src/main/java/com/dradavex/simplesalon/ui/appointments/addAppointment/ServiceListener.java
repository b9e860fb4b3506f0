package com.dradavex.simplesalon.ui.appointments.addAppointment;

import com.dradavex.simplesalon.model.IVisitType;

/**
 * Told which service row was tapped in the service search list.
 */
public interface ServiceListener {
    void didSelectService(IVisitType service);
}
