package com.dradavex.simplesalon.ui.appointments.addAppointment;

import com.dradavex.simplesalon.model.IFile;

/**
 * Cell taps raised by EditClientFilesAdapter, implemented by EditClientFilesFragment.
 */
public interface ClientFileListener {

	void didSelectClientFile(IFile file);
}
