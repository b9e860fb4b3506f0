/*
 * Hosts a VisitDetailsFragment with the form from the launch intent and feeds it forms returned by
 * child screens. When a child returns RESULT_OK with didChangeVisitDetails set to "true", the
 * fragment takes the returned form if there is one and then refreshes. Up navigation asks the
 * caller to refresh only when the form reports that it has changed to grouped.
 */
package com.dradavex.simplesalon.ui.appointments.visitDetails;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.dradavex.simplesalon.R;
import com.dradavex.simplesalon.ui.common.SSActivity;

public class VisitDetailsActivity extends SSActivity {
	VisitDetailsFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.visit_details_activity);
		
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("Visit Details");
		
		VisitDetailsForm theForm = null;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			theForm = extras.getParcelable("visitDetailsForm");
		}
		
		// After recreation the fragment manager has restored the fragment, which is the one shown.
		fragment = savedInstanceState == null ? new VisitDetailsFragment() : (VisitDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		// After recreation the restored fragment again receives the intent's form, not a form
		// returned later by a child screen.
		fragment.setForm(theForm);
		fragment.setArguments(getIntent().getExtras());

        // Add the fragment to the 'fragment_container' FrameLayout
        if (findViewById(R.id.fragment_container) != null) {
	        if (savedInstanceState == null) {
	            getSupportFragmentManager().beginTransaction()
	                    .add(R.id.fragment_container, fragment).commitAllowingStateLoss();
	        }
		}
	}
	
	@Override
	public boolean onSupportNavigateUp() {
		// Only this case sets a result, with requiresRefresh "true"; otherwise the activity
		// finishes without one, which the caller sees as RESULT_CANCELED.
		if (fragment != null && fragment.form != null && fragment.form.getHasChangedToGrouped()) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra("requiresRefresh", "true");
			setResult(Activity.RESULT_OK, returnIntent);
			finish();
		    return true;
		}
		finish();
	    return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			// The comments screen sets this flag and returns its form, while the SMS screen
			// returns an empty intent, so a finished SMS causes no refresh.
			if ("true".equals(data.getStringExtra("didChangeVisitDetails"))) {
				if (data.hasExtra("visitDetailsForm")) {
					VisitDetailsForm form = data.getParcelableExtra("visitDetailsForm");
					if (form != null) {
						fragment.setForm(form);
					}
				}
				// The view is refreshed even when no form came back, using the fragment's current
				// form.
				fragment.refreshView();
			}
		  }
	}
}
