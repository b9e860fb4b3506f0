/*
 * Shows one salon visit as a list and routes the user's actions from that list to other screens or
 * to server requests. The form comes from setForm or, failing that, from the fragment arguments
 * under "visitDetailsForm". onStart then either ends the host activity when there is no form or
 * calls populateFields. populateFields asks SimpleSalonMobileAPI for the client, the client's
 * history, the visit and, for a group parent, its child visits, passing this fragment to each
 * request. The didReturn…/didGet… overrides below write each result into the same form and refresh
 * the list adapter, which reads the form to draw its rows.
 */
package com.dradavex.simplesalon.ui.appointments.visitDetails;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dradavex.simplesalon.R;
import com.dradavex.simplesalon.api.SimpleSalonMobileAPI;
import com.dradavex.simplesalon.model.IChildVisitResultList;
import com.dradavex.simplesalon.model.IClient;
import com.dradavex.simplesalon.model.IVisit;
import com.dradavex.simplesalon.model.IVisitHistoryClient;
import com.dradavex.simplesalon.ui.appointments.addAppointment.EditClientTabbedActivity;
import com.dradavex.simplesalon.ui.appointments.visitDetails.services.VisitServicesActivity;
import com.dradavex.simplesalon.ui.common.Constants;
import com.dradavex.simplesalon.ui.common.SSFragment;
import com.dradavex.simplesalon.ui.common.UserSettingsManager;

public class VisitDetailsFragment extends SSFragment implements VisitDetailsListener {

    public static String kInitialTabIndex   = "initialTabIndex";
    /**
     * Extra key carrying the visit ID to EditClientTabbedActivity in didRequestEditClient.
     */
    public static String kInitialVisitID    = "kInitialVisitID";

    /**
     * Single shared model: the adapter draws from it, the callbacks below write into it, and it is
     * sent whole to the comments, flags, services and SMS screens.
     */
    protected VisitDetailsForm form;
    private ListView formListView;
    private VisitDetailsAdapter formAdapter = null;

    /**
     * May be called before or after onCreateView; once the adapter exists it is handed the same
     * form, so both keep pointing at one object.
     */
    public void setForm(VisitDetailsForm form) {
        this.form = form;
        if (this.formAdapter != null) {
            this.formAdapter.setForm(form);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.visit_details_fragment, container, false);
        getActivity().setTitle("Visit Details");

        // Only falls back to the arguments when setForm was not called first; if they are missing
        // too, the adapter below starts with a null form.
        if (this.form == null) {
            loadActivityArguments();
        }
        this.formListView = view.findViewById(R.id.visit_details_list);
        this.formAdapter = new VisitDetailsAdapter(this.getContext(), this.form);
        this.formAdapter.visitDetailsListener = this;
        this.formListView.setAdapter(this.formAdapter);

        // Settings are reloaded on every view creation, before didRequestSMS reads them through a
        // new manager.
        UserSettingsManager userSettingsManager = new UserSettingsManager(getContext());
        userSettingsManager.loadUserSettings();

        return view;
    }

    /**
     * Any exception while reading the arguments is swallowed and leaves form as it was, so a bad
     * bundle ends in the onStart error dialog.
     */
    private void loadActivityArguments() {

        try {
            Bundle arguments = getArguments();
            if (arguments != null) {
                this.form = arguments.getParcelable("visitDetailsForm");
            }

        } catch (Exception ee) {

        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (this.form == null) {
            loadActivityArguments();
        }
        // Without a form there is nothing to load; OK closes the host activity, and the return
        // keeps populateFields from dereferencing form.client.
        if (this.form == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("");
            builder.setMessage("Could not display this visit. Please try again.");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    VisitDetailsFragment.this.getActivity().finish();
                }
            });
            builder.show();
            return;
        }
        this.populateFields();
    }

    /**
     * Needs form.client and form.visit to be set, since their IDs build every request. The
     * requests are issued one after another without waiting on each other, and each callback
     * refreshes the list on its own.
     */
    protected void populateFields() {
        new SimpleSalonMobileAPI().getClientForID(this.getContext(), this, this.form.client.ClientID);
        new SimpleSalonMobileAPI().getClientHistory(this.getContext(), this, this.form.client.ClientID, this.form.client.CompanyID);
        new SimpleSalonMobileAPI().getVisit(this.getContext(), this, this.form.client.CompanyID, this.form.visit.VisitID);
        // Child visits are only requested for a group parent visit; otherwise the form keeps
        // whatever child data it already held.
        if (this.form.visit.IsGroupParent) {
            new SimpleSalonMobileAPI().getChildVisits(this.getContext(), this, this.form.visit.VisitID, this.form.client.CompanyID);
        }
    }

    public void refreshView() {
        if (this.formAdapter != null) {
            this.formAdapter.notifyDataSetChanged();
        }
    }

    //INFO: VisitDetailsListener
    @Override
    public void didRequestDeleteAppointment(final IVisit visit) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("");
        builder.setMessage("Delete Appointment?.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The spinner stays up until didDeleteAppointment or didFailDeleteAppointment
                // hides it.
                VisitDetailsFragment.this.updateFragmentSpinner(true, "");
                new SimpleSalonMobileAPI().deleteAppointment(getContext(), VisitDetailsFragment.this, visit);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    @Override
    public void didRequestEditClient() {
        Intent activityIntent = new Intent(getContext(), EditClientTabbedActivity.class);
        activityIntent.putExtra(kInitialVisitID, this.form.visit.VisitID);
        activityIntent.putExtra("client", this.form.client);
        getActivity().startActivity(activityIntent);
    }

    @Override
    public void didRequestEditComments() {
        // When the server marked comments as locked (see didGetVisit) the editor is not opened at
        // all.
        if (this.form.commentsLocked == true) {
            showMessage("", "Comments for this visit are now locked.");
        } else {
            Intent activityIntent = new Intent(getContext(), VisitCommentsActivity.class);
            activityIntent.putExtra("visitDetailsForm", this.form);
            // The request is started on the host activity, so the result code comes back to the
            // activity's onActivityResult, not this fragment's.
            getActivity().startActivityForResult(activityIntent, Constants.RETURN_VALUE_EDIT_COMMENTS);
        }
    }

    @Override
    public void didRequestEditFlags() {
        Intent activityIntent = new Intent(getContext(), VisitFlagsActivity.class);
        activityIntent.putExtra("visitDetailsForm", this.form);
        getActivity().startActivityForResult(activityIntent, Constants.RETURN_VALUE_EDIT_FLAGS);
    }

    @Override
    public void didRequestPhoneCall(String phoneNumber) {
        // ACTION_DIAL opens the dialer with the number filled in; the user still has to place the
        // call.
        Uri number = Uri.parse("tel:"+phoneNumber);
        Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
        getActivity().startActivity(callIntent);
    }

    @Override
    public void didRequestSMS(String phoneNumber) {
        // Permission is checked on each tap, from the settings loaded in onCreateView.
        boolean canText = new UserSettingsManager(this.getContext()).allowLoggedInUserToSMS();

        if (canText == true) {
            Intent activityIntent = new Intent(getContext(), SendSMSActivity.class);
            activityIntent.putExtra("visitDetailsForm", this.form);
            getActivity().startActivity(activityIntent);
        } else {
            showMessage("Error", "This user is not currently allowed to send SMS messages to clients.");
        }

    }

    @Override
    public void didRequestEditServices() {
        Intent activityIntent = new Intent(getContext(), VisitServicesActivity.class);
        activityIntent.putExtra("visitDetailsForm", this.form);
        getActivity().startActivityForResult(activityIntent, Constants.RETURN_VALUE_EDIT_VISIT_SERVICES);
    }

    //INFO: Service Response Delegate
    @Override
    public void didReturnClientFromID(IClient client) {
        this.form.client = client;
        // Derived form data is rebuilt from the new client before the list redraws.
        this.form.updateFormData();
        this.formAdapter.notifyDataSetChanged();
    }

    @Override
    public void didReturnClientHistory(IVisitHistoryClient response) {
        // Clearing first means a repeated history response replaces the list instead of appending
        // duplicates.
        this.form.history.VisitHistory.clear();
        this.form.history.Client = this.form.client;
        this.form.history.VisitHistory.addAll(response.VisitHistory);
        this.formAdapter.notifyDataSetChanged();
    }

    @Override
    public void didGetVisit(IVisit visit) {
        // A null or empty comment from the server leaves the form's existing comments and lock
        // state untouched; for example, "" keeps commentsLocked at its previous value.
        if (visit.Comments != null && visit.Comments.length() > 0) {
            this.form.comments = visit.Comments;
            this.form.commentsLocked = visit.CommentsLocked;
            this.formAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void didReturnChildVisits(IChildVisitResultList childVisitList) {
        this.form.updateChildVisits(childVisitList);
        this.formAdapter.notifyDataSetChanged();
    }

    @Override
    public void didFailWithError() {
        // On any failed request the list is redrawn from whatever data the form already holds.
        this.form.updateFormData();
        this.formAdapter.notifyDataSetChanged();
    }

    @Override
    public void didDeleteAppointment() {
        updateFragmentSpinner(false, "");
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Delete Appointment");
        builder.setMessage("Appointment successfully deleted.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent returnIntent = new Intent();
                // The flag is the string "true", not a boolean, so the caller must read it as a
                // string extra.
                returnIntent.putExtra("requiresRefresh","true");
                getActivity().setResult(Activity.RESULT_OK,returnIntent);
                getActivity().finish();
            }
        });
        builder.show();
    }

    @Override
    public void didFailDeleteAppointment() {
        updateFragmentSpinner(false, "");
        showMessage("Delete Appointment", "There was an unexpected problem deleting your appointment. Please try again.");
    }
}
