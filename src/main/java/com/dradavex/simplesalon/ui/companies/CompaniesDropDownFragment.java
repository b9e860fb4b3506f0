/*
 * Builds the drop-down list of child companies from a list handed in by the caller, pushed down
 * from the top by a set margin. setCompanies and setTopMenuMargin take effect only if called
 * before onCreateView, which builds the adapter and applies the margin. setCompanyListener may be
 * called before or after the view exists; either way the adapter ends up holding it.
 */
package com.dradavex.simplesalon.ui.companies;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.dradavex.simplesalon.R;
import com.dradavex.simplesalon.model.IChildCompany;
import com.dradavex.simplesalon.ui.common.SSFragment;

import java.util.List;

//
//   Child company chooser drop-down popup.
public class CompaniesDropDownFragment extends SSFragment {

    private CompaniesAdapter adapter;
    private CompanyListener companyListener;
    private List<IChildCompany> companies;
    private int topMargin;

    public void setCompanies(List<IChildCompany> companies) {
        this.companies = companies;
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View rootView = layoutInflater.inflate(R.layout.select_preferred_company_fragment, viewGroup, false);

        // Requires setCompanies to have been called first; the adapter is built from whatever list
        // is stored now.
        this.adapter = new CompaniesAdapter(getActivity(), R.layout.company_cell, this.companies);
        ListView cellListView = rootView.findViewById(R.id.companies_list);
        cellListView.setAdapter(this.adapter);
        this.adapter.companyListener = this.companyListener;

        // Layout params come from the container because inflate got it as parent with attachToRoot
        // false; the cast requires that container to be a FrameLayout. Only the top margin is
        // replaced.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) rootView.getLayoutParams();
        layoutParams.setMargins(layoutParams.leftMargin, this.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin);

        return rootView;
    }

    public void setTopMenuMargin(int margin) {
        topMargin = margin;
    }

    public void setCompanyListener(CompanyListener companyListener) {
        this.companyListener = companyListener;
        // Before onCreateView there is no adapter yet; onCreateView copies the stored listener
        // over when it builds one.
        if (this.adapter != null) {
            this.adapter.companyListener = this.companyListener;
        }
    }

    protected boolean hasTitleAccessoryIcon() {
        return true;
    }

    protected int getRightMenuID() {
        return R.menu.appointments_right_menu_noadd;
    }
}
