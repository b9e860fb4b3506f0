/*
 * Collects a new client's details, validates them, and sends them through
 * SimpleSalonMobileAPI.addClient, with this fragment as the callback target. The form views,
 * editedClient, companyID and base64ImageString come from ClientBaseFragment, and companyID is
 * read from the fragment arguments in onStart. Submitting runs submitButtonPressed, which fills
 * editedClient and calls runClientQuery. The API then calls back didAddClient or didFailWithError.
 * On success the activity result carries the new client's ID and display name back to the caller.
 */
package com.dradavex.simplesalon.ui.appointments.addAppointment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dradavex.simplesalon.R;
import com.dradavex.simplesalon.api.SimpleSalonMobileAPI;
import com.dradavex.simplesalon.model.IClient;
import com.dradavex.simplesalon.ui.common.UserSettingsManager;

public class AddClientFragment extends ClientBaseFragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.add_new_client_fragment, container, false);
        this.commonInitView(view, inflater);
        getActivity().setTitle("Add Client");
        UserSettingsManager settingsManager = new UserSettingsManager(this.getContext());
        settingsManager.loadUserSettings();
        // One reminder setting drives both the SMS and the email reminder boxes, and one
        // promotions setting drives both promotion boxes, so a new client starts with matching
        // channels.
        smsRemindersCheckBox.setChecked(settingsManager.enableRemindersForNewClients(false));
        emailRemindersCheckBox.setChecked(settingsManager.enableRemindersForNewClients(false));
        smsPromotionsCheckBox.setChecked(settingsManager.enablePromotionsForNewClients(false));
        emailPromotionsCheckBox.setChecked(settingsManager.enablePromotionsForNewClients(false));
        return view;
    }


    @Override
    public void onStart() {
        super.onStart();
        // Arguments are read only while companyID is still null, so later onStart calls keep a
        // value already loaded.
        if (this.companyID == null) {
            loadActivityArguments();
        }
    }

    private void loadActivityArguments() {
        try {
            Bundle args = getArguments();
            if (args != null) {
                companyID = args.getString("companyID");
            }
        } catch (Exception ex) {
        }
    }

    @Override
    protected void submitButtonPressed() {
        if (firstNameField.getText().length() == 0) {
            Toast.makeText(this.getContext(), "Please provide a first name.", Toast.LENGTH_LONG).show();
            return;
        }
        if (surnameField.getText().length() == 0) {
            Toast.makeText(this.getContext(), "Please provide a surname.", Toast.LENGTH_LONG).show();
            return;
        }
        UserSettingsManager settingsManager = new UserSettingsManager(this.getContext());
        if (settingsManager.clientRequiresEmail(true)) {
            if (emailField.getText().length() == 0 || !Patterns.EMAIL_ADDRESS.matcher(emailField.getText()).matches()) {
                Toast.makeText(this.getContext(), "Please provide a valid email address.", Toast.LENGTH_LONG).show();
                return;
            }
        }
        if (settingsManager.clientRequiresMobile(true)) {
            if (mobileField.getText().length() == 0) {
                Toast.makeText(this.getContext(), "Please provide a valid phone number.", Toast.LENGTH_LONG).show();
                return;
            }
        }
        // A fresh IClient is built on every submit, so a retry after an error sends the current
        // form contents rather than an earlier attempt.
        this.editedClient = new IClient();
        editedClient.CompanyID = this.companyID;
        editedClient.Firstname = firstNameField.getText().toString();
        editedClient.Surname = surnameField.getText().toString();
        editedClient.Mobile = mobileField.getText().toString();
        editedClient.Email = emailField.getText().toString();
        editedClient.DisplayName = editedClient.Firstname + " " + editedClient.Surname;
        editedClient.EmailReminderEnabled = emailRemindersCheckBox.isChecked();
        editedClient.SMSReminderEnabled = smsRemindersCheckBox.isChecked();
        editedClient.EmailPromotionEnabled = emailPromotionsCheckBox.isChecked();
        editedClient.SMSPromotionEnabled = smsPromotionsCheckBox.isChecked();

        // The spinner shown here is hidden again in didFailWithError, in didAddClient's branch
        // without an image, and in exitWithSuccess.
        updateFragmentSpinner(true, "");
        runClientQuery();
    }

    @Override
    protected void runClientQuery() {
        new SimpleSalonMobileAPI().addClient(this.getActivity(), this, editedClient);
    }

    @Override
    public void didFailWithError() {
        updateFragmentSpinner(false, "");
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.getContext());
        alertDialog.setTitle("Error");
        alertDialog.setMessage("There was a problem saving the new client. Please try again.");
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alertDialog.show();
    }

    /**
     * Stores the server-assigned ID first, because the success result reads editedClient.ClientID.
     * When an image string is set, control passes to updateImageIfNeeded instead of finishing
     * here.
     */
    @Override
    public void didAddClient(String id) {
        this.editedClient.ClientID = id;
        if (this.base64ImageString != null) {
            updateImageIfNeeded();
        } else {
            updateFragmentSpinner(false, "");
            this.exitWithSuccess();
        }
    }

    @Override
    protected void exitWithSuccess() {
        updateFragmentSpinner(false, "");
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.getContext());
        alertDialog.setTitle("Success");
        alertDialog.setMessage("Client successfully added.");
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            // The activity finishes only when the user taps OK. The "true" flag, the ID and the
            // display name let the caller pick up the new client.
            public void onClick(DialogInterface dialog, int which) {
                Intent result = new Intent();
                result.putExtra("didAddClient", "true");
                result.putExtra("addedClientID", editedClient.ClientID);
                result.putExtra("addedClientDisplayName", editedClient.DisplayName);
                getActivity().setResult(Activity.RESULT_OK, result);
                getActivity().finish();
            }
        });
        alertDialog.show();
    }

}
