/*
 * Lists a visit's services and lets the user add or delete them through server calls, keeping the
 * shared form in step. Adding starts the service picker through the activity, whose result returns
 * to addService; the pending item is held in serviceBeingHandled and, once the server succeeds,
 * appended to the form's services before child visits are fetched again. Deleting maps the tapped
 * service's position in the services list to the child visit at the same index and asks the server
 * to delete that visit. The form must be set before the view is created, because onCreateView
 * reads its services.
 */
package com.dradavex.simplesalon.ui.appointments.visitDetails.services;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.Nullable;

import com.dradavex.simplesalon.R;
import com.dradavex.simplesalon.api.SimpleSalonMobileAPI;
import com.dradavex.simplesalon.model.IChildVisitResultList;
import com.dradavex.simplesalon.model.IOperator;
import com.dradavex.simplesalon.model.IVisit;
import com.dradavex.simplesalon.model.IVisitTypeAndOperator;
import com.dradavex.simplesalon.ui.appointments.addAppointment.AddServiceActivity;
import com.dradavex.simplesalon.ui.appointments.visitDetails.VisitDetailsForm;
import com.dradavex.simplesalon.ui.common.Constants;
import com.dradavex.simplesalon.ui.common.SSFragment;

import java.util.ArrayList;

public class VisitServicesFragment extends SSFragment

implements VisitServiceListener
{
    protected VisitDetailsForm form;
    protected VisitServicesAdapter adapter;
    private View view;
    /**
     * The item awaiting a server add or delete; only one is held, so a second request sent before
     * the reply replaces it.
     */
    private IVisitTypeAndOperator serviceBeingHandled;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.visit_services_fragment, container, false);

        getActivity().setTitle("Group Item Details");

        // The adapter shares the form's services list, so edits made to that list show after
        // notifyDataSetChanged.
        adapter = new VisitServicesAdapter(getActivity(), R.layout.visit_service_cell, form.getServices());
        ListView servicesList = view.findViewById(R.id.visit_services_list);
        servicesList.setAdapter(adapter);
        servicesList.addFooterView(new View(getContext()));
        adapter.setVisitServiceListener(this);

        return view;
    }

    protected void setVisitDetailsForm(VisitDetailsForm form)
    {
        this.form = form;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // The picker is offered only the visit's own operator and the company ID, and it is
        // started from the activity so its result reaches VisitServicesActivity.onActivityResult.
        if (id == R.id.action_add_generic)
        {
            // first, prepare the active operator IDs list

            ArrayList<IOperator> activeOperatorIDs = new ArrayList<>();

            // just add the visit operator where are coming from

            activeOperatorIDs.add(form.operatorForVisit());

            Intent addVisitIntent = new Intent(getContext(), AddServiceActivity.class);
            addVisitIntent.putExtra("companyID", form.getCompanyID());
            addVisitIntent.putParcelableArrayListExtra("operators", activeOperatorIDs);

            getActivity().startActivityForResult(addVisitIntent, Constants.RETURN_VALUE_SELECT_SERVICE);
        }

        return super.onOptionsItemSelected(item);
    }

    /***
     *
     * CALLS ====================================================
     *
     ***/

    public void addService(IVisitTypeAndOperator visitTypeAndOperator)
    {
        updateFragmentSpinner(true, "");
        SimpleSalonMobileAPI api = new SimpleSalonMobileAPI();
        serviceBeingHandled = visitTypeAndOperator;
        // The server gets the service type along with the parent visit and company IDs; passing
        // this fragment lets the API report back through the callbacks below.
        api.addChildVisit(getContext(), this, visitTypeAndOperator.visitTypeID, form.getVisit().VisitID, form.getClient().CompanyID);
    }

    public void refreshChildVisitDetails()
    {
        SimpleSalonMobileAPI api = new SimpleSalonMobileAPI();
        // Fetches child visits again so the form holds the server's visits, which deletion picks
        // by index.
        api.getChildVisits(getContext(), this, form.getVisit().VisitID, form.getClient().CompanyID);
    }

    //region == ServiceAdapter Callbacks ============================================

    public void didRequestDeleteService(IVisitTypeAndOperator visitTypeAndOperator)
    {
        // find the matching visit

        int index = form.getServices().indexOf(visitTypeAndOperator);

        // Services and child visits are assumed to share one order: for example, the third service
        // (index 2) deletes Visits.get(2). An index outside the child visit list does nothing, and
        // no message is shown.
        if (index >= 0 && index < form.getChildVisits().Visits.size())
        {
            updateFragmentSpinner(true, "");
            serviceBeingHandled = visitTypeAndOperator;
            IVisit visit = form.getChildVisits().Visits.get(index);
            new SimpleSalonMobileAPI().deleteAppointment(getContext(), this, visit);
        }
    }

    //endregion

    //region == Visit Manager Callbacks =============================================

    public void didReturnChildVisits(IChildVisitResultList childVisitDetails)
    {
        // The form takes the new child visits first, then the list redraws from the form's
        // services.
        form.updateChildVisits(childVisitDetails);
        adapter.notifyDataSetChanged();
    }

    public void didAddChildVisit(String childVisitID)
    {
        updateFragmentSpinner(false, "");

        // the returned ID becomes the visit's ID and the visit is now grouped
        if (!childVisitID.equals(form.getVisit().VisitID))
        {
            form.getVisit().VisitID = childVisitID;
            form.setHasChangedToGrouped(true);
        }

        // The item is appended only after the server confirms, then the pending slot is cleared.
        form.getServices().add(serviceBeingHandled);
        serviceBeingHandled = null;

        refreshChildVisitDetails();     // get the IDs for the newly added visit
    }

    public void didDeleteAppointment()
    {
        updateFragmentSpinner(false, "");
        // Removal goes by equality; if the pending item is null or not in the list, nothing is
        // removed.
        form.getServices().remove(serviceBeingHandled);
        refreshChildVisitDetails();
    }

    public void didFailDeleteAppointment()
    {
        updateFragmentSpinner(false, "");
        showMessage("Error", "There was an unexpected problem deleting the service. Please try again.");
        // Redraws the unchanged list after the failure.
        adapter.notifyDataSetChanged();
    }

    //endregion

    protected int getRightMenuID()
    {
        // Supplies the menu whose add action is handled in onOptionsItemSelected.
        return R.menu.generic_right_add_menu;
    }

    public void didFailAddChildVisit()
    {
        updateFragmentSpinner(false, "");
        showMessage("Error", "There was an unexpected problem adding the service. Please try again.");
        // The list was never changed before the call, so redrawing it shows the services as they
        // were.
        adapter.notifyDataSetChanged();
    }
}
