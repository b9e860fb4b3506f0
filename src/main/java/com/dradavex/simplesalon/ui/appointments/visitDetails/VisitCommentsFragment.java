/*
 * Edits the comments of one visit by finding that visit's IVisitHistory entry in the form's
 * history, or building a new entry from the form, and sending the edited text through
 * SimpleSalonMobileAPI.updateVisitHistoryComments. On success the text is copied into
 * form.comments and the form is returned to the caller in the result intent. The comments field is
 * resized to fit above the soft keyboard, as on the SMS screen, with the provider's lifecycle
 * driven by the hosting activity.
 */
package com.dradavex.simplesalon.ui.appointments.visitDetails;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import com.dradavex.simplesalon.R;
import com.dradavex.simplesalon.api.SimpleSalonMobileAPI;
import com.dradavex.simplesalon.model.IVisitHistory;
import com.dradavex.simplesalon.ui.common.SSFragment;
import com.dradavex.simplesalon.ui.common.UITools;
import com.dradavex.simplesalon.ui.common.thirdParty.KeyboardHeightObserver;
import com.dradavex.simplesalon.ui.common.thirdParty.KeyboardHeightProvider;

public class VisitCommentsFragment extends SSFragment implements KeyboardHeightObserver {
	private EditText commentsView;
	protected KeyboardHeightProvider keyboardHeightProvider;
	private View view;
	
	// Data
	protected IVisitHistory visitHistory;
	/**
	 * Set by the activity through setVisitHistory, or read from the arguments in onStart when
	 * still null.
	 */
	protected VisitDetailsForm form;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);	

        view = inflater.inflate(R.layout.visit_comments_fragment, container, false);
        getActivity().setTitle("Visit Comments");
        
        Button updateButton = view.findViewById(R.id.visit_comments_update_button);
        updateButton.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
        		updateComments();
            }
        });
        
        commentsView = view.findViewById(R.id.visit_comments_edit_text);
        if (Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.JELLY_BEAN) {
            commentsView.setImeOptions(commentsView.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        }
        
        keyboardHeightProvider = new KeyboardHeightProvider(getActivity());
        // start the keyboard height provider
        view.post(new Runnable() {
		    @Override
            public void run() {
		        keyboardHeightProvider.start();
		        showKeyboard(commentsView);
		    }
		});
	    
        showKeyboard(commentsView);
        
        return view;
    }
	
	@Override
	public void onStart() {
		super.onStart();
		// form is still null here only when the activity did not set it, so the arguments bundle
		// is the fallback.
		if (form == null) {
			loadActivityArguments();
		}
		if (form != null) {
			// Each start reloads the text from form.comments, so unsaved edits are replaced when
			// the screen comes back to the foreground.
			commentsView.setText(form.comments);
			setVisitHistory(form);
		}
	}
	
	private void loadActivityArguments() {
		// Any exception is swallowed and leaves form null, and onStart then skips filling the
		// view.
		try {
			Bundle args = getArguments();
			if (args != null) {
				form = args.getParcelable("visitDetailsForm");
			}
		} catch (Exception e) {
		}
	}

	public void restartKeyboardHeightProvider() {
		// Without an activity no provider is built, and the next onStart tries again because the
		// field stays null.
		if (getActivity() != null) {
			keyboardHeightProvider = new KeyboardHeightProvider(getActivity());
			view.post(new Runnable() {
			    public void run() {
			        keyboardHeightProvider.start();
			    }
			});
		}
	}

	@Override
	public void onKeyboardHeightChanged(int height, int orientation) {
		// fit the comments view into the space left above the keyboard
		if (height > 0) {
			// The arithmetic matches the SMS screen: the screen height in pixels, minus the
			// keyboard height, minus a 220 dp margin.
			int displayHeightDp = getActivity().getResources().getConfiguration().screenHeightDp;
			int displayHeightPixels = (int) UITools.convertDpToPixel(displayHeightDp, getContext());
			
			// subtract the keyboard height and a fixed margin
			displayHeightPixels -= height;
			displayHeightPixels -= (int) UITools.convertDpToPixel(220, getContext());
			ViewGroup.LayoutParams layout = commentsView.getLayoutParams();
			layout.height = displayHeightPixels;
			commentsView.requestLayout();
			view.requestLayout();
		}
	}
	
	/**
	 * Starts from a fresh entry for the form's VisitID holding form.comments when they are
	 * non-empty, then swaps in the first history entry with the same VisitID. For example, with
	 * visit "42" and history entries "40" and "42", the existing "42" object is used as it is, so
	 * its own Comments are what updateComments overwrites.
	 */
	protected void setVisitHistory(VisitDetailsForm theForm) {
		this.form = theForm;
        visitHistory = new IVisitHistory();
        
		visitHistory.VisitID = theForm.visit.VisitID;
		if (theForm.comments != null && theForm.comments.length() > 0) {
			visitHistory.Comments = theForm.comments;
		}
		
		// theForm.history and its VisitHistory list must be non-null, and each entry checked needs
		// a non-null VisitID for equals.
		for (IVisitHistory aHistory : theForm.history.VisitHistory) {
			if (aHistory.VisitID.equals(theForm.visit.VisitID)) {
				visitHistory = aHistory;
				break;
			}
		}
	}
	
	private void updateComments() {
		// The new text goes into visitHistory before the call, so after a failure visitHistory
		// holds it while form.comments does not.
		visitHistory.Comments = commentsView.getText().toString();
		
		updateFragmentSpinner(true, "");
		SimpleSalonMobileAPI api = new SimpleSalonMobileAPI();
		api.updateVisitHistoryComments(getContext(), this, form.client.CompanyID, form.visit.VisitID, visitHistory.Comments);
	}
	
	@Override
	public void didUpdateVisitHistoryComments() {
		// form.comments changes only on success, which is what the result intent and the
		// activity's up navigation pass back.
		form.comments = visitHistory.Comments;		
		updateFragmentSpinner(false, "");
		
		final AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
		alert.setTitle("Success");
		alert.setMessage("Comments successfully updated.");

		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		        Intent returnIntent = new Intent();
		        returnIntent.putExtra("didChangeVisitDetails", "true");
		        // Returning the updated form lets VisitDetailsActivity.onActivityResult hand it to
		        // its fragment.
		        returnIntent.putExtra("visitDetailsForm", form);
            	getActivity().setResult(Activity.RESULT_OK, returnIntent);
            	getActivity().finish();
		    }
		});
		alert.show();
	}
	
	@Override
	public void didFailWithError() {
		updateFragmentSpinner(false, "");
		showMessage("Error", "There was an unexpected error updating your comments. Please try again.");
	}
}
