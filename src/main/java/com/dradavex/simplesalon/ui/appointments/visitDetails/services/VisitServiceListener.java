/*
 * Callback the services adapter uses to ask its owner to delete the service shown in a row.
 */
package com.dradavex.simplesalon.ui.appointments.visitDetails.services;

import com.dradavex.simplesalon.model.IVisitTypeAndOperator;

public interface VisitServiceListener
{
    void didRequestDeleteService(IVisitTypeAndOperator service);
}
