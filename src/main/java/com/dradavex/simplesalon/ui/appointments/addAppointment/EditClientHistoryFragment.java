package com.dradavex.simplesalon.ui.appointments.addAppointment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dradavex.simplesalon.R;
import com.dradavex.simplesalon.api.SimpleSalonMobileAPI;
import com.dradavex.simplesalon.model.IClient;
import com.dradavex.simplesalon.model.IVisitHistory;
import com.dradavex.simplesalon.model.IVisitHistoryClient;
import com.dradavex.simplesalon.ui.common.SSFragment;

/**
 * Shows a client's visit history, loaded each time the fragment starts. Item selection currently
 * does nothing.
 */
public class EditClientHistoryFragment extends SSFragment implements ClientHistoryListener {

	// listview
	private ListView historyListView;
	
	// the client we are viewing
	protected IClient client;
	
	// data
	private IVisitHistoryClient vhc;

	// adapter
	private EditClientHistoryAdapter historyClientsAdapter = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		super.onCreateView(inflater, container, savedInstanceState);
		
		View rootView = inflater.inflate(R.layout.edit_client_history_fragment, container, false);
		
		this.getActivity().setTitle("History");
		
		// create the VHC object
		vhc = new IVisitHistoryClient();
		
		// grab the elements
		historyListView = rootView.findViewById(R.id.history_list);
				
		// the adapter needs to be set up here
		historyClientsAdapter = new EditClientHistoryAdapter(getContext(), R.layout.visit_details_history_cell, vhc);
		historyClientsAdapter.clientHistoryListener = EditClientHistoryFragment.this;
	    historyListView.setAdapter(historyClientsAdapter);
		
		return rootView;
	}
	
	public void onStart() {
        super.onStart();

        // attempt to load activity arguments if the client is null
        if (client == null) {
        	loadActivityArguments();
        }
        
        // we should now have a client
        if (client != null) {
        	// load the history
        	loadHistory();
        }
    }
	
	/**
	 * Attempt to load arguments from activity
	 */
	private void loadActivityArguments() {
	    try {
			Bundle extra = this.getArguments();
			if (extra != null) {
				client = extra
					.getParcelable("client");
			}
		} catch (Exception e) {

		}
	}
	
	protected void loadHistory() {

		updateFragmentSpinner(true, "");
		
		SimpleSalonMobileAPI api = new SimpleSalonMobileAPI();
		// Needs client to be non-null, which onStart checks before calling.
		api.getClientHistory(getActivity(), EditClientHistoryFragment.this, client.ClientID, client.CompanyID);
	}
	
	@Override
	public void didReturnClientHistory(IVisitHistoryClient historyClient) {
		
		// hide loading spinner
		updateFragmentSpinner(false, "");
		
		// update our local array to be the new history for this client
		vhc.Client = historyClient.Client;
		// The list is cleared and refilled rather than replaced, so the adapter keeps reading the
		// list it was created with.
		vhc.VisitHistory.clear();
		vhc.VisitHistory.addAll(historyClient.VisitHistory);
		
		historyClientsAdapter.updateClientHistory(vhc);
	}

	@Override
	public void didFailWithError() {
		
		// hide loading spinner
		updateFragmentSpinner(false, "");
		
		// On failure the previously loaded history stays on screen.
		historyClientsAdapter.notifyDataSetChanged();
	}

	@Override
	public void didSelectHistoryItem(IVisitHistory visitHistory) {
		// nothing to do here yet
	}
}
