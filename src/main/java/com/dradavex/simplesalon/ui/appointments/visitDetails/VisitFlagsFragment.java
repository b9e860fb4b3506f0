/*
 * Lets the user set or clear flags on one visit. Each checkbox toggle from VisitFlagsAdapter shows
 * the spinner, remembers the flag and state, and sends them to the server. Only on success is the
 * change written into the shared form and didChangeFlags raised for VisitFlagsActivity to report.
 * On failure the list redraws from the unchanged form, so the checkbox snaps back to its previous
 * state.
 */
package com.dradavex.simplesalon.ui.appointments.visitDetails;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dradavex.simplesalon.R;
import com.dradavex.simplesalon.api.SimpleSalonMobileAPI;
import com.dradavex.simplesalon.ui.common.SSFragment;

public class VisitFlagsFragment extends SSFragment implements VisitFlagListener {

    private ListView visitFlagsListView;
    private VisitFlagsAdapter visitFlagsAdapter = null;
    protected VisitDetailsForm form;

    public void setForm(VisitDetailsForm form) {
        this.form = form;
    }
    /**
     * Read by VisitFlagsActivity on up navigation to decide whether to return the form.
     */
    protected boolean didChangeFlags = false;

    /**
     * Only the latest toggle is kept; a second toggle before the first response overwrites it.
     */
    private int editedFlagID;
    private boolean editedState = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.visit_flags_fragment, container, false);
        getActivity().setTitle("Set Visit Flags");

        this.visitFlagsListView = view.findViewById(R.id.visit_flags_list_view);
        this.visitFlagsAdapter = new VisitFlagsAdapter(this.getContext(), this.form);
        this.visitFlagsAdapter.visitFlagListener = this;
        this.visitFlagsListView.setAdapter(this.visitFlagsAdapter);
        return view;
    }

    @Override
    public void didSetFlagState(int flagID, boolean state) {
        this.updateFragmentSpinner(true, "");
        SimpleSalonMobileAPI api = new SimpleSalonMobileAPI();
        this.editedFlagID = flagID;
        this.editedState = state;
        api.setVisitFlag(this.getContext(), this,this.form.client.CompanyID, this.form.visit.VisitID, flagID, state);
    }

    @Override
    public void didSetVisitFlag() {
        this.didChangeFlags = true;
        this.updateFragmentSpinner(false, "");
        // The checkbox already shows the new state, so no redraw is needed; the form is updated so
        // later redraws and the returned form agree with the server.
        this.form.setFlagState(this.editedFlagID, this.editedState);
    }

    @Override
    public void didFailWithError() {
        this.updateFragmentSpinner(false,"");
        showMessage("Error", "There was an unexpected error setting the flag. Please try again.");
        // Redrawing from the form, which did not record the failed change, unchecks or rechecks
        // the box that was just toggled.
        this.visitFlagsAdapter.notifyDataSetChanged();
    }
}
