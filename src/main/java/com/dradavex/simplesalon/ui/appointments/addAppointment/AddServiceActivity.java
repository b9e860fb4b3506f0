/*
 * Hosts the service picker and returns the chosen service and operator to whoever started it. The
 * AddServiceFragment receives the intent extras as its arguments. When several operators exist,
 * the fragment launches the operator picker through this activity, so the answer arrives in
 * onActivityResult here. That handler combines the returned operator with the fragment's
 * selectedService and finishes with RESULT_OK.
 */
package com.dradavex.simplesalon.ui.appointments.addAppointment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.dradavex.simplesalon.R;
import com.dradavex.simplesalon.ui.common.Constants;
import com.dradavex.simplesalon.ui.common.SSActivity;

public class AddServiceActivity extends SSActivity {

    AddServiceFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_service_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Select Service");
        // After recreation the fragment manager has restored the fragment, which is the one shown.
        fragment = savedInstanceState == null ? new AddServiceFragment() : (AddServiceFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        fragment.setArguments(this.getIntent().getExtras());
        if (findViewById(R.id.fragment_container) != null) {
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.fragment_container, fragment)
                        .commitAllowingStateLoss();
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        this.finish();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled operator picker leaves this activity open on the service list.
        if (requestCode == Constants.RETURN_VALUE_SELECT_OPERATOR) {
            if (resultCode == Activity.RESULT_OK) {
                String operatorID = data.getStringExtra("selectedOperatorID");
                String operatorName = data.getStringExtra("selectedOperatorDisplayName");
                // selectedService was set in didSelectService before the picker was launched, and
                // it survives recreation through the fragment's saved state.
                String visitTypeID = fragment.selectedService.VisitTypeID;
                String visitCategoryID = fragment.selectedService.VisitTypeCategoryID;
                String visitTypeName = fragment.selectedService.Name;
                // These keys match the single-operator result the fragment builds itself, so the
                // caller reads one format either way. The incoming display name key is passed on
                // as selectedOperatorName.
                Intent result = new Intent();
                result.putExtra("selectedOperatorID", operatorID);
                result.putExtra("selectedOperatorName", operatorName);
                result.putExtra("selectedServiceVisitTypeID", visitTypeID);
                result.putExtra("selectedServiceVisitCategoryID", visitCategoryID);
                result.putExtra("selectedServiceName", visitTypeName);
                setResult(Activity.RESULT_OK, result);
                finish();
            }
        }
    }

}
