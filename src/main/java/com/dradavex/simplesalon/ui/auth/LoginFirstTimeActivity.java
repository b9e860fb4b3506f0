/*
 * Full login screen: it takes the username, password and company ID, checks that none is empty,
 * and authenticates through the API, which reports back through the auth callbacks here. The
 * session's user data is cleared when the screen opens, so no earlier login survives. On success
 * the user is saved to the session and sent to company selection if a dome user, or to operator
 * selection otherwise, in a fresh task so the back key cannot return to login.
 */
package com.dradavex.simplesalon.ui.auth;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dradavex.simplesalon.R;
import com.dradavex.simplesalon.api.SimpleSalonAuthListener;
import com.dradavex.simplesalon.api.SimpleSalonMobileAPI;
import com.dradavex.simplesalon.session.SimpleSalonSession;
import com.dradavex.simplesalon.session.SimpleSalonUser;
import com.dradavex.simplesalon.ui.common.Constants;
import com.dradavex.simplesalon.ui.common.UITools;
import com.dradavex.simplesalon.ui.companies.SelectPreferredCompanyActivity;
import com.dradavex.simplesalon.ui.operators.SelectPreferredOperatorActivity;

public class LoginFirstTimeActivity extends LoginBaseActivity

   implements SimpleSalonAuthListener

{
    @Override
    public void applyDeviceTheme()
    {
        // Uses the fixed app theme for this screen.
        setTheme(R.style.AppTheme);
    }

    protected void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);

        boolean isTablet = UITools.isTablet(this);
        if (isTablet)
            setContentView(R.layout.login_first_time_tablet);
        else
            setContentView(R.layout.login_first_time);

        // make sure that the session is clean

        SimpleSalonSession.clearUserData(this);

        EditText txtCompanyID = findViewById(R.id.txtCompanyID);
        UITools.stopLandscapeTextViewLookingRidiculous(txtCompanyID);

        txtCompanyID.setOnEditorActionListener(
                new TextView.OnEditorActionListener()
                {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionID, KeyEvent keyEvent)
                    {
                        // The Go key on the company ID field submits the form; login ignores its
                        // view argument, so null is passed. Returning true consumes every editor
                        // action on this field, not just Go.
                        if (actionID == EditorInfo.IME_ACTION_GO)
                            login(null);

                        return true;
                    }
                }
        );

        EditText txtPassword = findViewById(R.id.txtPassword);
        UITools.stopLandscapeTextViewLookingRidiculous(txtPassword);

        EditText txtUsername = findViewById(R.id.txtUsername);
        UITools.stopLandscapeTextViewLookingRidiculous(txtUsername);

        // Sizes the logo for the starting orientation, since no configuration change fires for it.
        adjustLogoSize(getResources().getConfiguration().orientation);

        showKeyboard(txtUsername);
    }

    /* Login Button */

    public void login(View view)
    {
        EditText txtUsername = findViewById(R.id.txtUsername);
        EditText txtPassword = findViewById(R.id.txtPassword);
        EditText txtCompanyID = findViewById(R.id.txtCompanyID);

        // Checks run in field order and stop at the first empty field; only emptiness is tested,
        // so whitespace passes.
        if (txtUsername.getText().toString().isEmpty())
        {
            loginFailure(getString(R.string.missing_username));
            return;
        }

        if (txtPassword.getText().toString().isEmpty())
        {
            loginFailure(getString(R.string.missing_password));
            return;
        }

        if (txtCompanyID.getText().toString().isEmpty())
        {
            loginFailure(getString(R.string.missing_company_id));
            return;
        }

        // The spinner stays up until a callback hides it, either through loginFailure or
        // didReturnAuthUser.
        updateSpinner(true, "Authenticating ...");
        SimpleSalonMobileAPI api = new SimpleSalonMobileAPI();
        api.AuthenticateUser(this, txtUsername.getText().toString(), txtPassword.getText().toString(), txtCompanyID.getText().toString());
    }

    public void loginFailure(String error)
    {
        // Hides the spinner first, so failed validation and rejected credentials end the same way.
        updateSpinner(false, null);
        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
    }

    //region == API Callbacks
    //==========================================================================================

    public void didReturnNullAuth()
    {
        // A null auth result is treated as wrong credentials.
        loginFailure("You have entered your login credentials incorrectly. Please check and try again.");
    }

    public void didReturnAuthUser(SimpleSalonUser authUser)
    {
        updateSpinner(false, null);
        // Marks the login as password-based before it is saved.
        authUser.authenticationMethod = "password";
        SimpleSalonSession.saveLogIn(this, authUser);

        Intent intent;

        // dome user or just a regular?
        if (authUser.isDomeUser)
            intent = new Intent(this, SelectPreferredCompanyActivity.class);

        else
            intent = new Intent(this, SelectPreferredOperatorActivity.class);

        // Tells the next screen that cancelling leads home.
        intent.putExtra("kActivityExitType", Constants.kActivityExitTypeCancelToHome);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);       // avoid going back to login with back key
        // Combined with NEW_TASK, this empties the old task, so login is gone from the back
        // history.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        setResult(RESULT_OK);
        finish();

        // Still runs after finish(), which only schedules the activity's end.
        startActivity(intent);
    }

    // logout callbacks are not used here
    public void didLogoutUser()
    {
    }

    public void didReturnNullLogout()
    {
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    //==========================================================================================
    //endregion
}
