/*
 * Edits an existing client taken from the fragment arguments under "client". The form is filled
 * from it once per view, and the submit button validates the form, copies the values back onto
 * that same client object and sends it with updateClient. The server callbacks then either pass a
 * pending avatar to updateImageIfNeeded or show a success dialog that hands the client's ID and
 * display name back to the calling activity and closes it. If no client can be read, a dialog
 * closes the activity instead.
 */
package com.dradavex.simplesalon.ui.appointments.addAppointment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dradavex.simplesalon.R;
import com.dradavex.simplesalon.api.SimpleSalonMobileAPI;
import com.dradavex.simplesalon.model.IClient;
import com.dradavex.simplesalon.ui.common.UITools;
import com.dradavex.simplesalon.ui.common.UserSettingsManager;

public class EditClientFragment extends ClientBaseFragment {

	// The fields are filled once for each view, so edits and a newly chosen avatar survive a restart.
	private boolean fieldsPopulated;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		super.onCreateView(inflater, container, savedInstanceState);
		
		View rootView = inflater.inflate(R.layout.edit_client_fragment, container, false);
		// Reset for each new view so onStart fills the freshly inflated controls; the client
		// itself is kept, because the arguments are only read while it is still null.
		fieldsPopulated = false;
		
		this.commonInitView(rootView, inflater);
		this.getActivity().setTitle("Update Client");
			
		// see if we were launched with a client
		if (editedClient == null) {
			loadActivityArguments();
		}
		
		return rootView;
	}
	
	public void onStart() {
        super.onStart();
        
        if (editedClient == null) {
        	// A second attempt to read the arguments; any exception while reading them is
        	// swallowed and leaves the client null, which leads to the dialog below.
        	loadActivityArguments();
        }

        if (editedClient == null) {
        	
    	    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("");
            builder.setMessage("Could not display this client. Please try again.");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	// Closing the hosting activity is the only way out of this state, since no
                	// field is filled without a client.
                	getActivity().finish();
                }
            });
    		builder.show();
    		return;
        }
        
        if (!fieldsPopulated) {
        	populateFields();
        	fieldsPopulated = true;
        }
    }
	
	/**
	 * Attempt to load arguments from activity
	 */
	private void loadActivityArguments() {
	    try {
			Bundle extra = this.getArguments();
				if (extra != null) {
					editedClient = extra
					.getParcelable("client");
				}
			} catch (Exception e) {
	
			}
	}
	
	/**
	 * Sets the current client being edited
	 * @param c The client to edit
	 */
	@Override
	public void setEditedClient(IClient c) {
		editedClient = c;
	}
	
	/**
	 * Fills in textboxes
	 */
	private void populateFields() {
		
		// Get Avatar
    	SimpleSalonMobileAPI api = new SimpleSalonMobileAPI();
    	// The avatar is requested as a square of 90dp converted to pixels; the cast drops any
    	// fraction, so 180.75 becomes 180. The image arrives later through didReturnClientImage or
    	// didReturnNullBinary.
    	int imageSize = (int)UITools.convertDpToPixel(90, this.getContext());
    	api.getClientImage(getActivity(), this, editedClient.ClientID, imageSize, imageSize);
    	
		// Populate Controls 
		firstNameField.setText(editedClient.Firstname);
		surnameField.setText(editedClient.Surname);

		// hide email and phone if needed
		UserSettingsManager userSettingsManager = new UserSettingsManager(getContext());
		boolean hideEmailAndPhone = userSettingsManager.hideClientPhoneAndEmailFromLoggedInUser();

		// When hidden, email and mobile stay blank, and submitButtonPressed neither checks nor
		// saves them.
		if (!hideEmailAndPhone) {
			emailField.setText(editedClient.Email);
			mobileField.setText(editedClient.Mobile);
		}
		
		// Populate checkboxes 
		smsPromotionsCheckBox.setChecked(editedClient.SMSPromotionEnabled);
		smsRemindersCheckBox.setChecked(editedClient.SMSReminderEnabled);
		emailPromotionsCheckBox.setChecked(editedClient.EmailPromotionEnabled);
		emailRemindersCheckBox.setChecked(editedClient.EmailReminderEnabled);
	}
	
	/**
	 * Checks form is filled in correctly and with valid values, then starts upload
	 */
	@Override
	protected void submitButtonPressed() {
		
		// error check
		if (firstNameField.getText().length() == 0) {
			
			Toast.makeText(getContext(), "Please provide a first name.", Toast.LENGTH_LONG).show();
			return;
		}
		
		// error check
		if (surnameField.getText().length() == 0) {
			
			Toast.makeText(getContext(), "Please provide a surname.", Toast.LENGTH_LONG).show();
			return;
		}
		
		// The setting is read again here rather than carried over from populateFields, so both the
		// checks and the save below follow its current value.
		boolean hideEmailAndPhone = new UserSettingsManager(getContext()).hideClientPhoneAndEmailFromLoggedInUser();

		// error check
		if (!hideEmailAndPhone && (emailField.getText().length() == 0 || !Patterns.EMAIL_ADDRESS.matcher(emailField.getText()).matches())) {
			
			// Empty text or anything Patterns.EMAIL_ADDRESS rejects fails here. Each check returns
			// on its first failure before editedClient is touched, so a rejected form leaves the
			// client unchanged.
			Toast.makeText(getContext(), "Please provide a valid email address.", Toast.LENGTH_LONG).show();
			return;
		}
		
		// error check
		if (!hideEmailAndPhone && mobileField.getText().length() == 0) {
			
			// Only emptiness is checked for the phone; any non-empty text is accepted.
			Toast.makeText(getContext(), "Please provide a valid phone number.", Toast.LENGTH_LONG).show();
			return;
		}

		editedClient.Firstname = firstNameField.getText().toString();
		editedClient.Surname = surnameField.getText().toString();
		if (!hideEmailAndPhone) {
			editedClient.Mobile = mobileField.getText().toString();
			editedClient.Email = emailField.getText().toString();
		}
		// Rebuilt from the two names, so "Ann" and "Lee" give "Ann Lee"; any earlier display name
		// is overwritten.
		editedClient.DisplayName = editedClient.Firstname + " " + editedClient.Surname;
		editedClient.EmailReminderEnabled = emailRemindersCheckBox.isChecked();
		editedClient.SMSReminderEnabled = smsRemindersCheckBox.isChecked();
		editedClient.EmailPromotionEnabled = emailPromotionsCheckBox.isChecked();
		editedClient.SMSPromotionEnabled = smsPromotionsCheckBox.isChecked();

		// run the query 
		updateFragmentSpinner(true, "");
		// The spinner stays up until one of the server callbacks hides it.
		runClientQuery();
	}
	
	/**
	 * Sends the updated client to the server
	 */
	@Override
	protected void runClientQuery() {
		
		SimpleSalonMobileAPI api = new SimpleSalonMobileAPI();
		api.updateClient(getActivity(), EditClientFragment.this, editedClient);
	}
	
	/**
	 * Exits with a success result, passing back the edited client
	 */
	@Override
	protected void exitWithSuccess() {
		
		updateFragmentSpinner(false, "");
		
	    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle("Success");
		builder.setMessage("Client successfully updated.");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	
                	// build intent
                	Intent in = new Intent();
            		// The flag is the String "true", not a boolean, so the receiver has to read it
            		// with getStringExtra.
            		in.putExtra("didAddClient", "true");
            		in.putExtra("addedClientID", editedClient.ClientID);
            		in.putExtra("addedClientDisplayName", editedClient.DisplayName);
            		getActivity().setResult(Activity.RESULT_OK, in);
            		getActivity().finish();
                }
            });
		builder.show();
	}

	// API callback
	@Override
	public void didFailWithError() {
		
		updateFragmentSpinner(false, "");
		
	    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle("Error");
		builder.setMessage("There was a problem saving the client changes. Please try again.");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
		builder.show();
	}

	@Override
	public void didUpdateClient(String clientID) {
		
		// populate id field
		editedClient.ClientID = clientID;
		
		// upload the new image first if one was chosen
		if (base64ImageString != null) {
			// When an image is pending, updateImageIfNeeded takes over and this method shows no
			// success dialog itself.
			updateImageIfNeeded();
		} else {
			updateFragmentSpinner(false, "");
			exitWithSuccess();
		}
	}

	// image callbacks
	@Override
	public void didReturnNullBinary() {
		// The avatar view keeps whatever it already shows, and nothing is reported to the user.
		Log.i("x", "no image for this user");
	}

	@Override
	public void didReturnClientImage(Bitmap image) {
		avatarImageView.setImageBitmap(image);
	}
}
