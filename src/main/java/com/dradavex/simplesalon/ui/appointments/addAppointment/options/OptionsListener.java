package com.dradavex.simplesalon.ui.appointments.addAppointment.options;

import com.dradavex.simplesalon.model.IAppointmentOption;
import com.dradavex.simplesalon.model.IAppointmentOptionsGroup;

/**
 * Told when an option of an options group is to be booked, or when more options are wanted for
 * the group.
 */
public interface OptionsListener {
    void didRequestBookOption(IAppointmentOption option);

    void didRequestLoadMore(IAppointmentOptionsGroup group);
}
