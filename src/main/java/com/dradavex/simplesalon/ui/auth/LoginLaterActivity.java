/*
 * Re-login screen for a user already in the session: it shows the saved username and asks only for
 * the password, taking the username and company ID from the session. The API reports through the
 * auth callbacks here; on success the user is saved and routed to company selection if a dome user
 * has no preferred company, to the main screen if a preferred operator is set, and to operator
 * selection otherwise. switchUser falls back to the full login screen, and every exit starts a
 * fresh task so the back key cannot return here.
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
import com.dradavex.simplesalon.ui.main.MainActivity;
import com.dradavex.simplesalon.ui.operators.SelectPreferredOperatorActivity;
import com.google.android.gms.common.ConnectionResult;

public class LoginLaterActivity extends LoginBaseActivity

   implements SimpleSalonAuthListener

{

    @Override
    public void applyDeviceTheme()
    {
        setTheme(R.style.AppTheme);
    }

    protected void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);

        boolean isTablet = UITools.isTablet(this);
        if (isTablet)
            setContentView(R.layout.login_later_time_tablet);

        else
            setContentView(R.layout.login_later_time);

        // display the username

        TextView txtUsername = findViewById(R.id.username_label);
        UITools.stopLandscapeTextViewLookingRidiculous(txtUsername);

        // Shows whatever username the session holds.
        txtUsername.setText(SimpleSalonSession.getUsername(this));

        EditText txtPassword = findViewById(R.id.txtPassword);

        txtPassword.setOnEditorActionListener(
                new TextView.OnEditorActionListener()
                {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionID, KeyEvent keyEvent)
                    {
                        // Go on the password field submits; returning true consumes every editor
                        // action on this field.
                        if (actionID == EditorInfo.IME_ACTION_GO)
                            loginWithPassword();

                        return true;
                    }
                }
        );

        adjustLogoSize(getResources().getConfiguration().orientation);

        showKeyboard(txtPassword);
    }

    /* Switch User Action */

    public void switchUser(View view)
    {
        // Opens the full login screen, which clears the session's user data when it is created.
        Intent intent = new Intent(this, LoginFirstTimeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);       // avoid going back to login with back key
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /* Login Button */

    public void loginWithPassword()
    {
        EditText txtPassword = findViewById(R.id.txtPassword);

        // Only the password is checked; the username and company ID come from the session without
        // checks.
        if (txtPassword.getText().toString().isEmpty())
        {
            loginFailure(getString(R.string.missing_password));
            return;
        }

        // Concatenating with an empty string turns the session's company ID into text; for
        // example, a stored 42 is sent as "42".
        String companyID = "" + SimpleSalonSession.getCompanyID(this);
        String username = SimpleSalonSession.getUsername(this);

        updateSpinner(true, "Authenticating ...");
        SimpleSalonMobileAPI api = new SimpleSalonMobileAPI();
        api.AuthenticateUser(this, username, txtPassword.getText().toString(), companyID);
    }

    public void loginFailure(String error)
    {
        // The toast shows before the spinner is hidden, the reverse of the first-time screen, with
        // the same result.
        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        updateSpinner(false, null);
    }

    //region == API Callbacks
    //==========================================================================================

    public void didReturnNullAuth()
    {
        loginFailure("You have entered your login credentials incorrectly. Please check and try again.");
    }

    public void didReturnAuthUser(SimpleSalonUser authUser)
    {
        updateSpinner(false, null);
        authUser.authenticationMethod = "password";
        SimpleSalonSession.saveLogIn(this, authUser);

        // Checks run in order: a dome user with no preferred company picks one first, even if an
        // operator is set; next, a non-empty preferred operator goes straight to the main screen;
        // an empty or missing one leads to operator selection, the only route given the
        // cancel-to-home exit type.
        Intent intent;

        // dome user or just a regular?
        if (authUser.isDomeUser && SimpleSalonSession.getPreferredCompanyID(this) == null)
            intent = new Intent(this, SelectPreferredCompanyActivity.class);

        else if (SimpleSalonSession.getPreferredOperatorID(this) != null && SimpleSalonSession.getPreferredOperatorID(this).length() != 0)
            intent = new Intent(this, MainActivity.class);

        else
        {
            intent = new Intent(this, SelectPreferredOperatorActivity.class);
            intent.putExtra("kActivityExitType", Constants.kActivityExitTypeCancelToHome);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);       // avoid going back to login with back key
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The next screen starts before finish here, the reverse of the first-time screen; the
        // cleared task removes login from history either way.
        startActivity(intent);
        setResult(RESULT_OK);
        finish();
    }

    //==========================================================================================
    //endregion

    public void onConnectionFailed(ConnectionResult connectionResult)
    {
        // A failed connection takes the same path as a bad login: the spinner is hidden and a
        // message is shown.
        loginFailure(getString(R.string.connection_failed));
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    // logout callbacks are not used here
    public void didLogoutUser()
    {
    }

    public void didReturnNullLogout()
    {
    }

    //==========================================================================================
}
