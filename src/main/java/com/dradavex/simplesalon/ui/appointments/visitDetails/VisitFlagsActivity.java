/*
 * Hosts VisitFlagsFragment for editing one visit's flags. The form arrives as the
 * "visitDetailsForm" extra and is handed to the fragment. On up navigation the activity returns
 * RESULT_OK, adding "didChangeVisitDetails" and the updated form only when the fragment recorded a
 * successful flag change.
 */
package com.dradavex.simplesalon.ui.appointments.visitDetails;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.dradavex.simplesalon.R;
import com.dradavex.simplesalon.ui.common.SSActivity;

public class VisitFlagsActivity extends SSActivity {


    /**
     * Either a new fragment or the one restored into R.id.fragment_container; onSupportNavigateUp
     * reads its form and didChangeFlags.
     */
    VisitFlagsFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.visit_flags_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Set Visit Flags");

        Bundle extras = getIntent().getExtras();
        VisitDetailsForm form = null;
        if (extras != null) {
            form = extras.getParcelable("visitDetailsForm");
        }

        // After recreation the fragment manager has restored the fragment, which is the one shown.
        this.fragment = savedInstanceState == null ? new VisitFlagsFragment() : (VisitFlagsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Runs on recreation as well, so a restored fragment gets the form again from the intent
        // extras.
        this.fragment.setForm(form);
        this.fragment.setArguments(getIntent().getExtras());
        if (findViewById(R.id.fragment_container) != null) {
            if (savedInstanceState != null) {
                // A restored fragment is already in the container, so adding another would stack a
                // duplicate.
                return;
            }
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commitAllowingStateLoss();
        }

    }

    @Override
    public boolean onSupportNavigateUp() {

        Intent returnIntent = new Intent();
        // If nothing changed the result is still RESULT_OK, but with an empty intent.
        if (this.fragment.didChangeFlags == true) {
            returnIntent.putExtra("didChangeVisitDetails","true");
            returnIntent.putExtra("visitDetailsForm", this.fragment.form);
        }
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
        return true;
    }
}
