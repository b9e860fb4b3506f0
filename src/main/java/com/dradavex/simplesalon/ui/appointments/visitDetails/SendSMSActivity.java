/*
 * Hosts a SendSMSFragment in the fragment_container, handing it the visitDetailsForm from the
 * launch intent, and drives the fragment's keyboard height provider from the activity lifecycle.
 * onStart attaches the fragment as observer or builds a new provider, onPause detaches the
 * observer, and onStop closes and clears the provider so the next onStart rebuilds it. Up
 * navigation finishes with RESULT_OK and an empty intent.
 */
package com.dradavex.simplesalon.ui.appointments.visitDetails;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.dradavex.simplesalon.R;
import com.dradavex.simplesalon.ui.common.SSActivity;

public class SendSMSActivity extends SSActivity {
	public static String kSMSMobileNumber = "kSMSMobileNumber";
	SendSMSFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.sms_send_activity);
		
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("SMS Client");
		
		VisitDetailsForm theVisitDetailsForm = null;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			theVisitDetailsForm = extras.getParcelable("visitDetailsForm");
		}
		
		// After recreation the fragment manager has restored the fragment, which is the one shown.
		fragment = savedInstanceState == null ? new SendSMSFragment() : (SendSMSFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		fragment.setArguments(getIntent().getExtras());
		// The form is handed over directly on every creation, so after recreation the restored
		// fragment gets the intent's form again.
		fragment.setVisitDetailsForm(theVisitDetailsForm);

        // Add the fragment to the 'fragment_container' FrameLayout
        if (findViewById(R.id.fragment_container) != null) {
	        // Only the first creation adds the fragment, because after recreation the fragment
	        // manager has already re-added it and a second add would stack another copy.
	        if (savedInstanceState == null) {
	            getSupportFragmentManager().beginTransaction()
	                    .add(R.id.fragment_container, fragment).commitAllowingStateLoss();
	        }
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The provider is null between onStop and the next onStart, hence the check.
		if (fragment.keyboardHeightProvider != null) {
			fragment.keyboardHeightProvider.setKeyboardHeightObserver(null);
		}
	}
	
	@Override
	  public void onStart() {
	    super.onStart();
	    
	    // On the first start the fragment's onCreateView has already built a provider, so only the
	    // observer is set; after an onStop it is null and gets rebuilt.
	    if (fragment.keyboardHeightProvider == null) {
	    	fragment.restartKeyboardHeightProvider();
	    } else {
	    	fragment.keyboardHeightProvider.setKeyboardHeightObserver(fragment);
	    }
	  }
	
	@Override
	  public void onStop() {
	    super.onStop();
	    if (fragment.keyboardHeightProvider != null) {
	    	fragment.keyboardHeightProvider.close();
	    	// onStart then starts a new one.
	    	fragment.keyboardHeightProvider = null;
	    }
	  }
	
	@Override
	public boolean onSupportNavigateUp() {
		Intent returnIntent = new Intent();
    	// The caller gets RESULT_OK with no extras, so it sees no changed visit details.
    	setResult(Activity.RESULT_OK, returnIntent);
		finish();
	    return true;
	}
	
}
