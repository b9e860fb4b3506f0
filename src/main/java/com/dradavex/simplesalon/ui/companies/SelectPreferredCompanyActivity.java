/*
 * Screen for choosing the preferred child company, hosting a CompaniesFragment and acting as its
 * listener. The exit type from the intent decides the theme, the close icon and what leaving does.
 * Picking a company saves its ID and name to the session and then takes the same path as the up
 * button. That path may first save the first loaded company when none is stored, then open the
 * operator chooser.
 */
package com.dradavex.simplesalon.ui.companies;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.dradavex.simplesalon.R;
import com.dradavex.simplesalon.model.IChildCompany;
import com.dradavex.simplesalon.session.SimpleSalonSession;
import com.dradavex.simplesalon.ui.common.Constants;
import com.dradavex.simplesalon.ui.common.SSActivity;
import com.dradavex.simplesalon.ui.common.UITools;
import com.dradavex.simplesalon.ui.operators.SelectPreferredOperatorActivity;

//
//   Select preferred company activity
public class SelectPreferredCompanyActivity extends SSActivity implements CompanyListener {

    private CompaniesFragment companiesFragment;
    private int exitType;

    /**
     * On tablets, the cancel-to-home flow uses AppTheme instead of the device theme; every other
     * case uses the default.
     */
    public void applyDeviceTheme() {
        if (UITools.isTablet(this)) {
            if (this.exitType == Constants.kActivityExitTypeCancelToHome) {
                setTheme(R.style.AppTheme);
            } else {
                super.applyDeviceTheme();
            }
        } else {
        super.applyDeviceTheme();
        }
    }

    protected void onCreate(Bundle bundle) {
        // A missing extra defaults to cancel-to-home. It is read before super.onCreate so that
        // exitType is already set while that call runs.
        exitType = getIntent().getIntExtra("kActivityExitType", Constants.kActivityExitTypeCancelToHome);
        super.onCreate(bundle);
        setContentView(R.layout.select_preferred_company_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        if (exitType == Constants.kActivityExitTypeCancel) {
            actionBar.setHomeAsUpIndicator(R.drawable.close_icon_24);
        }
        else if (exitType == Constants.kActivityExitTypeCancelToHome) {
            actionBar.setHomeAsUpIndicator(R.drawable.close_icon_24);
        }
        actionBar.setTitle("Select Preferred Company");
        // After recreation the fragment manager has restored the fragment, which is the one shown.
        this.companiesFragment = bundle == null ? new CompaniesFragment() : (CompaniesFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        this.companiesFragment.setArguments(getIntent().getExtras());
        this.companiesFragment.setCompanyListener(this);
        // The fragment is added only on first creation and only when the layout has a container.
        if (findViewById(R.id.fragment_container) != null && bundle == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, this.companiesFragment).commitAllowingStateLoss();
        }
    }

    /**
     * Only null counts as no stored preference here. In that case, the first loaded company's ID
     * and name are saved. Returns false when the companies are not loaded yet or the list is
     * empty.
     */
    private boolean ensureCompanyIDSelected() {
        if (SimpleSalonSession.getPreferredCompanyID(this) == null) {
            if (this.companiesFragment.getCompanies() != null && this.companiesFragment.getCompanies().size() > 0) {
                SimpleSalonSession.setPreferredCompanyID(this, this.companiesFragment.getCompanies().get(0).CompanyID);
                SimpleSalonSession.setPreferredCompanyName(this, this.companiesFragment.getCompanies().get(0).CompanyName);
                return true;
            }
            return false;
        }
        return true;
    }

    public boolean onSupportNavigateUp() {
        // Cancel and back both close the screen. The operator chooser opens only when a company is
        // in place and no operator is stored yet, and it gets the back exit type.
        if (this.exitType == Constants.kActivityExitTypeCancel || this.exitType == Constants.kActivityExitTypeBack) {
            finish();
            if (ensureCompanyIDSelected()) {
                if (SimpleSalonSession.getPreferredOperatorID(this) == null) {
                    Intent intent = new Intent(this, SelectPreferredOperatorActivity.class);
                    intent.putExtra("kActivityExitType", Constants.kActivityExitTypeBack);
                    startActivity(intent);
                }
                return true;
            }
            return false;
        }
        else if (this.exitType != Constants.kActivityExitTypeCancelToHome) {
            return false;
        }
        else if (ensureCompanyIDSelected()) {
            finish();
            Intent intent = new Intent(this, SelectPreferredOperatorActivity.class);
            intent.putExtra("kActivityExitType", Constants.kActivityExitTypeCancelToHome);
            startActivity(intent);
        }
        return false;
    }

    public void didSelectCompany(IChildCompany company) {
        SimpleSalonSession.setPreferredCompanyID(this, company.CompanyID);
        SimpleSalonSession.setPreferredCompanyName(this, company.CompanyName);
        // Saves first, so that ensureCompanyIDSelected sees a stored ID and the exit flow
        // continues.
        onSupportNavigateUp();
    }
}
