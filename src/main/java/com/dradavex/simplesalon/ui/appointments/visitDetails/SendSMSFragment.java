/*
 * Lets the user type a message to the client of the visit form and sends it through
 * SimpleSalonMobileAPI, which reports back through didSendSMS, didFailSendSMS or didFailWithError.
 * The message field is resized to fit above the soft keyboard by a KeyboardHeightProvider whose
 * start, observer and close are driven by the hosting activity. The host must set form before Send
 * is tapped, since the client's ClientID and CompanyID are read from it.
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
import com.dradavex.simplesalon.ui.common.SSFragment;
import com.dradavex.simplesalon.ui.common.UITools;
import com.dradavex.simplesalon.ui.common.UserSettingsManager;
import com.dradavex.simplesalon.ui.common.thirdParty.KeyboardHeightObserver;
import com.dradavex.simplesalon.ui.common.thirdParty.KeyboardHeightProvider;

public class SendSMSFragment extends SSFragment implements KeyboardHeightObserver {
	private EditText messageView;
	protected KeyboardHeightProvider keyboardHeightProvider;
	private View view;
	
	// Data
	protected VisitDetailsForm form;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);	

        view = inflater.inflate(R.layout.sms_send_fragment, container, false);
        getActivity().setTitle("SMS Client");
        
        Button sendButton = view.findViewById(R.id.send_sms_button);

        sendButton.setOnClickListener(new View.OnClickListener() {
 
        	@Override
            public void onClick(View v) {
        		sendSMS();
            }
 
        });
        
        messageView = view.findViewById(R.id.send_sms_text);
        // IME_FLAG_NO_EXTRACT_UI keeps editing inline instead of in the full-screen extract
        // editor, and it is only added on Jelly Bean and later.
        if (Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.JELLY_BEAN) {
            messageView.setImeOptions(messageView.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        }
        
        // Starting is posted to the view's queue so it runs once the new view is attached, and the
        // keyboard is requested again at that point.
        keyboardHeightProvider = new KeyboardHeightProvider(getActivity());
        // start the keyboard height provider
        view.post(new Runnable() {
		    @Override
            public void run() {
		        keyboardHeightProvider.start();
		        showKeyboard(messageView);
		    }
		});
	    
        showKeyboard(messageView);
        
        return view;
    }

	/**
	 * Called by the activity's onStart after onStop cleared the provider, so view must already
	 * exist.
	 */
	public void restartKeyboardHeightProvider() {
		keyboardHeightProvider = new KeyboardHeightProvider(getActivity());
        view.post(new Runnable() {
		    public void run() {
		        keyboardHeightProvider.start();
		    }
		});
	}

	@Override
	public void onKeyboardHeightChanged(int height, int orientation) {
		// fit the message view into the space left above the keyboard
		if (height > 0) {
			int displayHeightDp = getActivity().getResources().getConfiguration().screenHeightDp;
			// For example, if convertDpToPixel turns 640 dp into 1280 px and 220 dp into 440 px, a
			// 600 px keyboard leaves 1280 - 600 - 440 = 240 px for the message field.
			int displayHeightPixels = (int) UITools.convertDpToPixel(displayHeightDp, getContext());
			
			// subtract the keyboard height and a fixed margin
			displayHeightPixels -= height;
			displayHeightPixels -= (int) UITools.convertDpToPixel(220, getContext());
			ViewGroup.LayoutParams layout = messageView.getLayoutParams();
			layout.height = displayHeightPixels;
			messageView.requestLayout();
			view.requestLayout();
		}
	}
	
	protected void setVisitDetailsForm(VisitDetailsForm theForm) {
        form = theForm;
	}
	
	private void sendSMS() {
		UserSettingsManager userSettings = new UserSettingsManager(getContext());
		// The permission check comes first, so a user without SMS rights gets the error even with
		// an empty message.
		if (userSettings.allowLoggedInUserToSMS()) {
			if (messageView.getText().toString().length() > 0) {
				// The spinner stays up until one of the API callbacks below hides it.
				updateFragmentSpinner(true, "");
				SimpleSalonMobileAPI api = new SimpleSalonMobileAPI();
				// form and its client must be non-null here, since both IDs are read from them.
				api.sendSMS(getContext(), this, form.client.ClientID, form.client.CompanyID, messageView.getText().toString());
			} else {
				showMessage("", "Please enter a message to send.");
			}
		} else {
			showMessage("Error", "This user is not currently allowed to send SMS messages to clients.");
		}
	}
	
	@Override
	public void didSendSMS() {
		updateFragmentSpinner(false, "");
		
		final AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
		alert.setTitle("Success");
		alert.setMessage("Message successfully sent.");

		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		        // Close the screen and report success
		        Intent returnIntent = new Intent();
            	getActivity().setResult(Activity.RESULT_OK, returnIntent);
            	getActivity().finish();
		    }
		});
		alert.show();
	}
	
	@Override
	public void didFailSendSMS(String errorMessage) {
		// A null message falls back to the generic error, which also hides the spinner.
		if (errorMessage == null) {
			didFailWithError();
		} else {
			updateFragmentSpinner(false, "");
			showMessage("Error", errorMessage);
		}
	}

	@Override
	public void didFailWithError() {
		updateFragmentSpinner(false, "");
		showMessage("Error", "There was an unexpected error sending your message. Please try again.");
	}
}
