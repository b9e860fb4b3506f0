package com.dradavex.simplesalon.ui.appointments.addAppointment;

import com.dradavex.simplesalon.model.IVisitHistory;

/**
 * Row taps raised by EditClientHistoryAdapter, implemented by EditClientHistoryFragment.
 */
public interface ClientHistoryListener {

	void didSelectHistoryItem(IVisitHistory visitHistory);
}
