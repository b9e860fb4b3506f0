/*
 * Hosts the add-client form: it sets up a toolbar with an up arrow, passes the launching intent's
 * extras to an AddClientFragment as its arguments, and places that fragment in the container. Up
 * navigation just finishes the activity, while the fragment sets the result before finishing.
 */
package com.dradavex.simplesalon.ui.appointments.addAppointment;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.dradavex.simplesalon.R;
import com.dradavex.simplesalon.ui.common.SSActivity;

public class AddClientActivity extends SSActivity {

    AddClientFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_new_client_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Add Client");
        fragment = new AddClientFragment();
        fragment.setArguments(this.getIntent().getExtras());
        // Adding only when savedInstanceState is null keeps a fragment restored by the fragment
        // manager from being stacked under a second copy.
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


}
