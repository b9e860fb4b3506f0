/*
 * Shows the child companies as a list that is filled once loading completes. Loading starts from
 * onCreateView. When the companies arrive in didReturnChildCompanies, they are stored, wrapped in
 * a new adapter and attached to the list. The listener can be set at any point, since both the
 * setter and the result handler copy it onto the adapter.
 */
package com.dradavex.simplesalon.ui.companies;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dradavex.simplesalon.R;
import com.dradavex.simplesalon.api.SimpleSalonMobileAPI;
import com.dradavex.simplesalon.model.IChildCompany;
import com.dradavex.simplesalon.ui.common.SSFragment;

import java.util.List;

//
//   Child company list panel, filled once the companies are loaded
public class CompaniesFragment extends SSFragment {

    private CompanyListener companyListener;
    private CompaniesAdapter adapter;
    private List<IChildCompany> companies;

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        super.onCreateView(layoutInflater, viewGroup, bundle);
        // The list starts empty; loadCompanies only starts the request.
        View rootView = layoutInflater.inflate(R.layout.select_preferred_company_fragment, viewGroup, false);
        loadCompanies();
        return rootView;
    }

    public void setCompanyListener(CompanyListener companyListener) {
        this.companyListener = companyListener;
        if (this.adapter != null) {
            this.adapter.companyListener = this.companyListener;
        }
    }

    private void loadCompanies() {
        SimpleSalonMobileAPI simpleSalonMobileAPI = new SimpleSalonMobileAPI();
        // The fragment passes itself to the API call. didReturnChildCompanies is the method that
        // installs the results.
        simpleSalonMobileAPI.getChildCompanies(getActivity(), this);
    }

    /**
     * Null until didReturnChildCompanies has run.
     */
    public List<IChildCompany> getCompanies() {
        return this.companies;
    }

    public void didReturnChildCompanies(List<IChildCompany> companies) {
        this.companies = companies;
        this.adapter = new CompaniesAdapter(getActivity(), R.layout.company_cell, companies);
        // Relies on the fragment's view still existing when the result is delivered.
        ListView cellListView = getView().findViewById(R.id.companies_list);
        cellListView.setAdapter(this.adapter);
        this.adapter.companyListener = this.companyListener;
    }
}
