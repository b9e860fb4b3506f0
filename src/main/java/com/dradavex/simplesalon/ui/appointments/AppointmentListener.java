package com.dradavex.simplesalon.ui.appointments;

import com.dradavex.simplesalon.model.IVisit;

/**
 * Cell events raised by AppointmentsAdapter. row is the time-slot index and date the column index
 * (a day, or an operator in multi-operator mode). visit is null for an empty cell.
 */
public interface AppointmentListener {

    void didSelectCell(int row, int date, IVisit visit);

    /**
     * A tap on an unconfirmed online booking.
     */
    void didSelectSlickCell(int row, int date, IVisit visit);

    void didLongSelectCell(int row, int date, IVisit visit);
}
