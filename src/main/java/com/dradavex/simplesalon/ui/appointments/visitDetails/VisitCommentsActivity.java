/*
 * Hosts a VisitCommentsFragment, handing it the launch intent's visitDetailsForm both as arguments
 * and through setVisitHistory, and manages the fragment's keyboard height provider across the
 * lifecycle. onStart attaches the observer or rebuilds the provider, onPause detaches it, and
 * onStop closes and clears it. Up navigation always reports didChangeVisitDetails as "true" with
 * the fragment's current form, so the caller refreshes even when nothing was saved.
 */
package com.dradavex.simplesalon.ui.appointments.visitDetails;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.dradavex.simplesalon.R;
import com.dradavex.simplesalon.ui.common.SSActivity;

public class VisitCommentsActivity extends SSActivity {
	VisitCommentsFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.visit_comments_activity);
		
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("Visit Comments");
		
		// After recreation the fragment manager has restored the fragment, which is the one shown.
		fragment = savedInstanceState == null ? new VisitCommentsFragment() : (VisitCommentsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		fragment.setArguments(getIntent().getExtras());
		
		VisitDetailsForm form = null;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			form = extras.getParcelable("visitDetailsForm");
		}
		// The launch intent must carry visitDetailsForm, because setVisitHistory reads its visit
		// and history without null checks.
		fragment.setVisitHistory(form);

        // Add the fragment to the 'fragment_container' FrameLayout
        if (findViewById(R.id.fragment_container) != null) {
	        // Only the first creation adds the fragment, since after recreation the fragment
	        // manager has already restored it.
	        if (savedInstanceState == null) {
	            getSupportFragmentManager().beginTransaction()
	                    .add(R.id.fragment_container, fragment).commitAllowingStateLoss();
	        }
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (fragment.keyboardHeightProvider != null) {
			fragment.keyboardHeightProvider.setKeyboardHeightObserver(null);
		}
	}
	
	@Override
	  public void onStart() {
	    super.onStart();
	    
	    // A null provider means onStop closed it or none has been built yet, so a new one is
	    // started.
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
		returnIntent.putExtra("didChangeVisitDetails", "true");
		// fragment.form only has new comments after a successful save, so otherwise the caller
		// gets its form back unchanged.
		returnIntent.putExtra("visitDetailsForm", fragment.form);
		setResult(Activity.RESULT_OK, returnIntent);
		finish();
	    return true;
	}
	
}
