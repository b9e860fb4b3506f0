/*
 * Hosts the services fragment for one visit: it reads the visit details form from the launching
 * intent, hands it to the fragment, and returns the possibly edited form when the user navigates
 * up. The fragment starts the add-service picker through this activity, so the picker's result
 * arrives in onActivityResult here and is forwarded to the fragment's addService.
 */
package com.dradavex.simplesalon.ui.appointments.visitDetails.services;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dradavex.simplesalon.R;
import com.dradavex.simplesalon.model.IVisitTypeAndOperator;
import com.dradavex.simplesalon.ui.appointments.visitDetails.VisitDetailsForm;
import com.dradavex.simplesalon.ui.common.Constants;
import com.dradavex.simplesalon.ui.common.SSActivity;

public class VisitServicesActivity extends SSActivity

{
    /**
     * Kept so that navigating up can read the fragment's form and so the picker's result can be
     * passed on to it.
     */
    VisitServicesFragment fragment;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.visit_services_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Group Item Details");

        // show the fragment
        VisitDetailsForm form = null;

        Bundle extras = getIntent().getExtras();
        if (extras != null)
            form = extras.getParcelable("visitDetailsForm");

        // After recreation the fragment manager has restored the fragment, which is the one shown.
        fragment = savedInstanceState == null ? new VisitServicesFragment() : (VisitServicesFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Runs on every creation, including recreation, so the fragment's arguments and form
        // always come from this intent's extras.
        fragment.setArguments(getIntent().getExtras());
        fragment.setVisitDetailsForm(form);

        // Adds the fragment only on a first creation; after recreation the restored fragment
        // already sits in the container.
        if (findViewById(R.id.fragment_container) != null && savedInstanceState == null)
        {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(R.id.fragment_container, fragment);
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        Intent result = new Intent();
        // The flag is sent on every exit, whether or not anything changed, and it is a string
        // rather than a boolean.
        result.putExtra("didChangeVisitDetails", "true");
        result.putExtra("visitDetailsForm", fragment.form);

        setResult(RESULT_OK, result);
        finish();

        return true;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Other request codes and cancelled picks are ignored.
        if (requestCode == Constants.RETURN_VALUE_SELECT_SERVICE)
        {
            if (resultCode == RESULT_OK)    // selected a service and operator combination
            {
                String operatorID = data.getStringExtra("selectedOperatorID");
                String operatorName = data.getStringExtra("selectedOperatorName");
                String serviceID = data.getStringExtra("selectedServiceVisitTypeID");
                String categoryID = data.getStringExtra("selectedServiceVisitCategoryID");
                String serviceName = data.getStringExtra("selectedServiceName");

                IVisitTypeAndOperator visitTypeAndOperator = new IVisitTypeAndOperator(operatorID, operatorName, serviceID, serviceName, serviceID);

                // addService calls the server, and the entry joins the list only once the server
                // reports success.
                fragment.addService(visitTypeAndOperator);
            }
        }
    }
}
