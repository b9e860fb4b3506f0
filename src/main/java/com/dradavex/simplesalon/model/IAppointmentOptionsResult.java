package com.dradavex.simplesalon.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A set of appointment options that grouped into one entry for each 
 * set of visit types, and a list of sets of actual full appointment
 * options that match.
 * 
 * Another way of explaining that is, a group of options will appear
 * in the list as a single row.  When that group is expanded, it will
 * show the list of sets of full appointments.
 *
 */
public class IAppointmentOptionsResult {
    public List<IAppointmentOptionsGroup> optionsGroups = new ArrayList<IAppointmentOptionsGroup>();
    
    /**
     * Empties the existing list in place, so any caller holding optionsGroups sees it emptied too.
     */
    public void clear() {
        this.optionsGroups.clear();
    }
}
