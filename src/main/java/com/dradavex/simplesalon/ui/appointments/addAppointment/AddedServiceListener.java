/*
 * Callback through which a row of AddedServicesAdapter reports a delete button press.
 */
package com.dradavex.simplesalon.ui.appointments.addAppointment;

import com.dradavex.simplesalon.model.IVisitTypeAndOperator;

public interface AddedServiceListener {
    void didSelectDeleteAddedService(int position, IVisitTypeAndOperator selectedService);
}
