/*
 * Screen where the user picks a preferred operator. It hosts an OperatorsFragment, stores the
 * tapped operator in SimpleSalonSession, registers for push notifications and leaves. How it
 * leaves depends on the kActivityExitType extra, which defaults to cancel-to-home: the back and
 * cancel types just finish, while cancel-to-home finishes and starts MainActivity. On any exit
 * with no stored preference, the first loaded operator is saved; if none are loaded yet, the
 * activity stays open.
 */
package com.dradavex.simplesalon.ui.operators;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.dradavex.simplesalon.R;
import com.dradavex.simplesalon.api.SimpleSalonMobileAPI;
import com.dradavex.simplesalon.model.IOperator;
import com.dradavex.simplesalon.session.SimpleSalonSession;
import com.dradavex.simplesalon.ui.common.Constants;
import com.dradavex.simplesalon.ui.common.SSActivity;
import com.dradavex.simplesalon.ui.common.UITools;
import com.dradavex.simplesalon.ui.main.MainActivity;

public class SelectPreferredOperatorActivity extends SSActivity implements OperatorListener {

    private int exitType;
    private OperatorsFragment operatorsFragment;

    @Override
    public void applyDeviceTheme() {
        //only use the custom theme in certain situations
        if( UITools.isTablet(this)) {
            // On tablets, the plain AppTheme is used only for cancel-to-home; in every other case
            // the base class chooses the theme.
            if( this.exitType==Constants.kActivityExitTypeCancelToHome) {
                setTheme(R.style.AppTheme);
            } else {
                super.applyDeviceTheme();
            }
        } else {
            super.applyDeviceTheme();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, so applyDeviceTheme, which branches on exitType, sees the
        // intended value if it is called during base creation.
        exitType = getIntent().getIntExtra("kActivityExitType", Constants.kActivityExitTypeCancelToHome);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.select_preferred_operator_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);

        this.setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);

        // Both cancel types show a close icon, while the back type keeps the default up indicator.
        if( exitType==Constants.kActivityExitTypeCancel) {
            actionBar.setHomeAsUpIndicator(R.drawable.close_icon_24);
        } else if( exitType==Constants.kActivityExitTypeCancelToHome ) {
            actionBar.setHomeAsUpIndicator(R.drawable.close_icon_24);
        }

        actionBar.setTitle("Select Preferred Operator");

        // After recreation the fragment manager has restored the fragment, which is the one shown.
        operatorsFragment = savedInstanceState == null ? new OperatorsFragment() : (OperatorsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The listener is set on both new and restored fragments, because a fragment rebuilt after
        // recreation does not carry this activity as its listener.
        operatorsFragment.setArguments(getIntent().getExtras());
        operatorsFragment.setOperatorListener(this);

        if (findViewById(R.id.fragment_container) != null) {
            if (savedInstanceState == null) {
                // The fragment is added only on first creation; after recreation the restored
                // instance is already in the container.
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, operatorsFragment).commitAllowingStateLoss();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Returns true when a preference already exists or one can be defaulted to the first operator.
     * For example, with no stored ID and loaded operators A and B, it stores A's ID and name. It
     * returns false while the list is null (not loaded yet) or empty.
     */
    private boolean ensureOperatorIDSelected() {
        if( SimpleSalonSession.getPreferredOperatorID(this)==null) {
            if( this.operatorsFragment.getOperators()!=null && this.operatorsFragment.getOperators().size()>0 ) {
                SimpleSalonSession.setPreferredOperatorID(this,  this.operatorsFragment.getOperators().get(0).OperatorID);
                SimpleSalonSession.setPreferredOperatorName(this,  this.operatorsFragment.getOperators().get(0).DisplayName);
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns true only for the back and cancel exits, after they finish. Cancel-to-home finishes
     * and starts MainActivity but still returns false. When no operator can be ensured, nothing
     * finishes and the screen stays open.
     */
    @Override
    public boolean onSupportNavigateUp() {
        boolean opIsSet;

        if( this.exitType==Constants.kActivityExitTypeBack ) {
            opIsSet = ensureOperatorIDSelected();

            if(opIsSet) {
                finish();
                return true;
            }
        } else if( this.exitType==Constants.kActivityExitTypeCancel ) {
            opIsSet = ensureOperatorIDSelected();

            if(opIsSet) {
                finish();
                return true;
            }
        } else if( this.exitType==Constants.kActivityExitTypeCancelToHome) {
            opIsSet = ensureOperatorIDSelected();

            if(opIsSet) {
                finish();
                startMain();
            }
        }

        return false;
    }

    private void startMain() {
        Intent intent = new Intent(SelectPreferredOperatorActivity.this, MainActivity.class);
        startActivity(intent);
    }

    @Override
    public void didSelectOperator(IOperator operator) {
        // The choice is stored before navigating, so ensureOperatorIDSelected finds it and does
        // not fall back to the first operator.
        SimpleSalonSession.setPreferredOperatorID(this, operator.OperatorID);
        SimpleSalonSession.setPreferredOperatorName(this, operator.DisplayName);

        new SimpleSalonMobileAPI().registerForPushNotifications(this);
        onSupportNavigateUp();
    }

}
