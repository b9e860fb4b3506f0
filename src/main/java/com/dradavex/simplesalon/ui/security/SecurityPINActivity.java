/*
 * Hosts the passcode-entry fragment under a toolbar with an up button and tells it whether to ask
 * for an existing passcode or a new one. On first creation it builds the fragment, hands it the
 * launching intent's extras as arguments and adds it to the container; after recreation it reuses
 * the fragment the manager restored. Up navigation finishes the activity, and the fragment calls
 * it after saving a new passcode.
 */
package com.dradavex.simplesalon.ui.security;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.dradavex.simplesalon.R;
import com.dradavex.simplesalon.session.SimpleSalonSession;
import com.dradavex.simplesalon.ui.common.SSActivity;

public class SecurityPINActivity extends SSActivity {

    SecurityPINFragment fragment;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.security_pin_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.pin_page_title);

        // After recreation the fragment manager has restored the fragment, which is the one shown.
        fragment = savedInstanceState == null ? new SecurityPINFragment() : (SecurityPINFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        fragment.setArguments(getIntent().getExtras());

        if (findViewById(R.id.fragment_container) != null) {
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commitAllowingStateLoss();
            }
        }

        // A stored PIN counts only if it is exactly four characters, matching the fragment's
        // four-circle entry, so null or any other length starts the new-passcode flow.
        if (SimpleSalonSession.getPIN(getApplicationContext()) != null && SimpleSalonSession.getPIN(getApplicationContext()).length() == 4) {
            fragment.setEntryState(SecurityPINFragment.kPinEntryState_EnterExisting);
        } else {
            fragment.setEntryState(SecurityPINFragment.kPinEntryState_EnterNew);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
