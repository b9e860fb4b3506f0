/*
 * Actions the visit-details list asks its host to perform: delete the visit, edit client,
 * comments, flags or services, dial or text.
 */
package com.dradavex.simplesalon.ui.appointments.visitDetails;

import com.dradavex.simplesalon.model.IVisit;

public interface VisitDetailsListener {

    void didRequestDeleteAppointment(IVisit visit);
    void didRequestEditClient();
    void didRequestEditComments();
    void didRequestPhoneCall(String phoneNumber);
    void didRequestSMS(String phoneNumber);
    void didRequestEditFlags();
    void didRequestEditServices();
}
