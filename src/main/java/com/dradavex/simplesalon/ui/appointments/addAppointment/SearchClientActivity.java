/*
 * Searches a company's clients by name and lists them. The activity passes itself to the API call,
 * and the results come back through didReturnSearchClients or didFailWithError. The list named
 * clients is shared with ClientsAdapter and refilled in place, so notifyDataSetChanged is enough
 * to show new results. lastSearchTerm remembers the latest search so it can be run again after a
 * client record or the add-client screen returns.
 */
package com.dradavex.simplesalon.ui.appointments.addAppointment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.dradavex.simplesalon.R;
import com.dradavex.simplesalon.api.SimpleSalonMobileAPI;
import com.dradavex.simplesalon.model.IClient;
import com.dradavex.simplesalon.session.SimpleSalonSession;
import com.dradavex.simplesalon.ui.appointments.visitDetails.VisitDetailsFragment;
import com.dradavex.simplesalon.ui.common.Constants;
import com.dradavex.simplesalon.ui.common.SSActivity;
import com.dradavex.simplesalon.ui.common.UserSettingsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds clients of a company by name through /searchClients. Started for a result
 * (isFromMenu false) it finishes with the chosen client's selectedClientID and
 * selectedClientDisplayName; started from the main menu (isFromMenu true) a chosen client opens
 * the client's record. A new client can be added through AddClientActivity.
 */
public class SearchClientActivity extends SSActivity {

    private boolean isFromMenu = false;
    private String companyID;

    private EditText searchField;
    private ProgressBar searchProgress;
    private TextView emptyLabel;
    private ClientsAdapter clientsAdapter;
    /**
     * This is the same list instance that ClientsAdapter shows, so it must be cleared and refilled
     * rather than reassigned; a new list would leave the adapter showing the old rows.
     */
    private List<IClient> clients = new ArrayList<IClient>();

    /**
     * Holds the trimmed term of the latest search, and is empty when nothing has been searched or
     * the field was cleared.
     */
    private String lastSearchTerm = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_client_activity);

        // A missing extra reads as false, so by default choosing a client finishes with a result.
        isFromMenu = getIntent().getBooleanExtra("isFromMenu", false);
        companyID = getIntent().getStringExtra("companyID");
        // The menu passes no company, so the session's current one is searched.
        if (companyID == null || companyID.length() == 0) {
            companyID = SimpleSalonSession.getSoftCompanyID(this);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(isFromMenu ? "Client Search" : "Select Client");

        searchProgress = findViewById(R.id.search_client_progress);
        // INVISIBLE rather than GONE keeps the spinner's space in the layout, so nothing shifts
        // when it appears.
        searchProgress.setVisibility(View.INVISIBLE);
        emptyLabel = findViewById(R.id.search_client_empty_label);
        emptyLabel.setText("Type a name to search.");

        ListView resultsListView = findViewById(R.id.search_client_results_list);
        clientsAdapter = new ClientsAdapter(this, R.layout.search_client_cell, clients);
        resultsListView.setAdapter(clientsAdapter);

        searchField = findViewById(R.id.search_client_field);
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action runs a search; other actions return false, so
                // their default handling still happens.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchClients(searchField.getText().toString());
                    hideKeyboard(searchField, SearchClientActivity.this);
                    return true;
                }
                return false;
            }
        });

        Button addClientButton = findViewById(R.id.search_client_add_button);
        addClientButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SearchClientActivity.this, AddClientActivity.class);
                intent.putExtra("companyID", companyID);
                startActivityForResult(intent, Constants.RETURN_VALUE_ADD_CLIENT);
            }
        });

        showKeyboard(searchField);
    }

    @Override
    public boolean onSupportNavigateUp() {
        this.finish();
        return true;
    }

    /**
     * Searches for the trimmed term. An empty term clears the results without asking the server.
     */
    private void searchClients(String term) {
        // Trimming means "  Ann " searches for "Ann", and a field of only spaces takes the empty
        // branch below.
        term = term.trim();
        // Recorded before the empty check, so clearing the field also clears the term, and a
        // returning client record then triggers no new search.
        lastSearchTerm = term;
        if (term.length() == 0) {
            searchProgress.setVisibility(View.INVISIBLE);
            clients.clear();
            clientsAdapter.notifyDataSetChanged();
            emptyLabel.setText("Type a name to search.");
            emptyLabel.setVisibility(View.VISIBLE);
            return;
        }
        searchProgress.setVisibility(View.VISIBLE);
        // The spinner stays visible until the API reports back through didReturnSearchClients or
        // didFailWithError.
        new SimpleSalonMobileAPI().searchClients(this, this, term, companyID);
    }

    @Override
    public void didReturnSearchClients(List<IClient> foundClients) {
        searchProgress.setVisibility(View.INVISIBLE);
        clients.clear();
        clients.addAll(foundClients);
        clientsAdapter.notifyDataSetChanged();
        // The prompt text is replaced by the no-results text, which is shown only when the search
        // found nothing.
        emptyLabel.setText("No clients found.");
        emptyLabel.setVisibility(clients.size() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void didFailWithError() {
        // Hides the spinner here; the rest of the failure handling is left to SSActivity.
        searchProgress.setVisibility(View.INVISIBLE);
        super.didFailWithError();
    }

    private void didSelectClient(IClient client) {
        if (isFromMenu) {
            // Opens the client's record; there is no visit to start from.
            Intent intent = new Intent(this, EditClientTabbedActivity.class);
            // EditClientTabbedActivity reads this key with getString, so it sees a null visitID,
            // the same as if the key were absent.
            intent.putExtra(VisitDetailsFragment.kInitialVisitID, (String) null);
            intent.putExtra("client", client);
            // Started for a result so that onActivityResult can repeat the last search when the
            // record reports RESULT_OK.
            startActivityForResult(intent, Constants.RETURN_VALUE_EDIT_CLIENT);
        } else {
            Intent result = new Intent();
            result.putExtra("selectedClientID", client.ClientID);
            result.putExtra("selectedClientDisplayName", client.DisplayName);
            setResult(Activity.RESULT_OK, result);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.RETURN_VALUE_ADD_CLIENT) {
            // "didAddClient" arrives as the string "true".
            if (resultCode == Activity.RESULT_OK && data != null && "true".equals(data.getStringExtra("didAddClient"))) {
                String clientID = data.getStringExtra("addedClientID");
                String displayName = data.getStringExtra("addedClientDisplayName");
                // The result carries both the added and the selected keys, so a caller that reads
                // either pair finds the new client.
                Intent result = new Intent();
                result.putExtra("didAddClient", "true");
                result.putExtra("addedClientID", clientID);
                result.putExtra("addedClientDisplayName", displayName);
                result.putExtra("selectedClientID", clientID);
                result.putExtra("selectedClientDisplayName", displayName);
                // The result is set before branching, so in menu mode it is already in place when
                // the user later leaves the screen.
                setResult(Activity.RESULT_OK, result);
                if (isFromMenu) {
                    // Stays open and lists the new client, so its record can be opened.
                    searchField.setText(displayName);
                    // Searching by the new display name puts the new client in the list;
                    // searchClients also makes it the remembered term.
                    searchClients(displayName);
                } else {
                    finish();
                }
            }
        } else if (requestCode == Constants.RETURN_VALUE_EDIT_CLIENT) {
            // The record may have renamed the client, so the list is searched again.
            if (resultCode == Activity.RESULT_OK && lastSearchTerm.length() > 0) {
                // The term is copied first because lastSearchTerm is reset here; searchClients
                // then sets it back to the same trimmed term.
                String term = lastSearchTerm;
                lastSearchTerm = "";
                searchClients(term);
            }
        }
    }

    /**
     * Rows of found clients: the display name, with the mobile or email underneath.
     */
    private class ClientsAdapter extends ArrayAdapter<IClient> {

        int layoutResourceId;
        /**
         * The same list as the activity's clients field, so rows follow its in-place updates.
         */
        List<IClient> data;
        /**
         * Read once when the adapter is built, so a settings change only takes effect when the
         * activity is created again.
         */
        boolean hideContactDetails;

        ClientsAdapter(Context context, int layoutResourceId, List<IClient> data) {
            super(context, layoutResourceId, data);
            this.layoutResourceId = layoutResourceId;
            this.data = data;
            this.hideContactDetails = new UserSettingsManager(context).hideClientPhoneAndEmailFromLoggedInUser();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
            }
            // Declared final so the click listener below captures this row's client and not
            // whatever the view shows later.
            final IClient client = data.get(position);

            LinearLayout clientCellView = convertView.findViewById(R.id.search_client_cell_view);
            TextView nameLabel = clientCellView.findViewById(R.id.search_client_name_label);
            nameLabel.setText(client.DisplayName);
            TextView detailLabel = clientCellView.findViewById(R.id.search_client_detail_label);
            String detail = "";
            // Left out when the business hides client phone and email from this user.
            if (!hideContactDetails) {
                detail = client.Mobile;
                if (detail == null || detail.length() == 0) {
                    detail = client.Email;
                }
            }
            detailLabel.setText(detail);
            // The check covers null because Email may itself be null once it is chosen as the
            // fallback.
            detailLabel.setVisibility(detail == null || detail.length() == 0 ? View.GONE : View.VISIBLE);

            //set background - must do this to tell ripple selector backgrounds to behave properly
            TypedArray a = getContext().obtainStyledAttributes(new int[]{R.attr.selectableItemBackground});
            // If the attribute does not resolve, getResourceId returns 0, and
            // setBackgroundResource(0) removes the background.
            clientCellView.setBackgroundResource(a.getResourceId(0, 0));
            // The TypedArray from obtainStyledAttributes must be recycled after use, and this
            // happens on every getView call.
            a.recycle();

            // The listener is set again on every call, so a recycled row selects the client it now
            // shows.
            clientCellView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    didSelectClient(client);
                }
            });
            return convertView;
        }
    }
}
