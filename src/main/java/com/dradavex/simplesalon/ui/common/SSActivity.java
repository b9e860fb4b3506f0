/*
 * Base activity for the app's screens. It picks a dialog or full-screen theme by device type and
 * locks phones to portrait on request. It also keeps the application's current-activity reference
 * in step with the lifecycle: onResume registers the activity and, once per flag set in the
 * application, starts a minimum-version check, and onDestroy clears the registration only if it
 * still points here. It adds spinner, keyboard and message helpers and implements the web-service
 * listener with empty callbacks. The generic error callback is the one exception: it hides the
 * spinner and shows a toast.
 */
package com.dradavex.simplesalon.ui.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dradavex.simplesalon.R;
import com.dradavex.simplesalon.api.SimpleSalonWebServiceListener;
import com.dradavex.simplesalon.model.IAppointment;
import com.dradavex.simplesalon.model.IChildCompany;
import com.dradavex.simplesalon.model.IChildVisitResultList;
import com.dradavex.simplesalon.model.IClient;
import com.dradavex.simplesalon.model.IFile;
import com.dradavex.simplesalon.model.IOperator;
import com.dradavex.simplesalon.model.IVisit;
import com.dradavex.simplesalon.model.IVisitCategory;
import com.dradavex.simplesalon.model.IVisitHistoryClient;
import com.dradavex.simplesalon.model.IVisitMoved;
import com.dradavex.simplesalon.model.IVisitType;
import com.dradavex.simplesalon.ui.main.SimpleSalonApplication;
import com.dradavex.simplesalon.ui.main.SplashActivity;

import java.util.List;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class SSActivity extends AppCompatActivity implements SimpleSalonWebServiceListener {

    /**
     * Read in onCreate from the launching intent's "kForcePortrait" extra, and always reset to
     * false on tablets.
     */
    protected boolean forcePortrait = false;
    /**
     * A subclass must have this true by the time onCreate reaches its check in order to drop the
     * window title; nothing here changes it.
     */
    protected boolean isDialog = false;
    /**
     * The one ProgressDialog that updateSpinner tracks; showing a new one dismisses the old one
     * first.
     */
    protected ProgressDialog spinner;

    /**
     * Must run before super.onCreate, as onCreate does, because the theme and the no-title feature
     * have to be set before any content view exists. Both the framework and AppCompat forms of the
     * feature are requested.
     */
    public void applyDeviceTheme() {
        if (UITools.isTablet(this)) {
            setTheme(R.style.AppThemeDialog);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        else {
            setTheme(R.style.AppTheme);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        applyDeviceTheme();
        super.onCreate(savedInstanceState);
        Bundle b = getIntent().getExtras();
        if (b != null) {
            // A missing extra reads as false, so only an explicit true forces portrait.
            forcePortrait = b.getBoolean("kForcePortrait");
        }
        if (UITools.isTablet(this)) {
            forcePortrait = false;
        }
        // Portrait is locked for forced screens and for the splash activity on every API level
        // except 26 (Android 8.0), where no orientation is requested.
        if ((forcePortrait || this instanceof SplashActivity) && Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if (isDialog) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        SimpleSalonApplication app = (SimpleSalonApplication) getApplication();
        // Makes this the application's current activity each time it comes to the foreground.
        app.setCurrentActivity(this);

        // The flag is cleared before the request, so only the first activity resumed after the
        // flag is set runs the check.
        if (app.needsMinimumVersionCheck) {
            app.needsMinimumVersionCheck = false;
            VersionManager version = new VersionManager();
            version.requestMinimumVersion(this);
        }

    }

    @Override
    protected void onDestroy() {
        clearReferences();
        super.onDestroy();
    }

    /**
     * Clears the application's reference only if it still points here. If a newer activity has
     * already registered itself in onResume, destroying this older one leaves that reference
     * alone.
     */
    private void clearReferences() {
        SimpleSalonApplication app = (SimpleSalonApplication) getApplication();
        Activity currentActivity = app.getCurrentActivity();
        if (this.equals(currentActivity))
            ((SimpleSalonApplication) getApplication()).setCurrentActivity(null);
    }

    /**
     * Exposes the protected onActivityResult so code outside the activity can pass results in.
     */
    public void onActivityResultForward(int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Showing first dismisses any dialog still held, so only one is tracked. Hiding dismisses the
     * dialog but keeps the reference until the next show replaces it.
     */
    public void updateSpinner(boolean visible, String msg) {
        if (visible) {
            if (spinner != null) {
                spinner.dismiss();
            }
            spinner = ProgressDialog.show(this, "",  msg);
        }
        else {
            if (spinner != null) {
                spinner.dismiss();
            }

        }
    }

    public void showKeyboard(final EditText et) {
        et.setFocusable(true);
        et.setFocusableInTouchMode(true);
        // Focus and the keyboard request are posted to run 100 ms later on the view's message
        // queue, after the view has been made focusable in touch mode.
        et.postDelayed(new Runnable() {
            public void run() {
                et.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(et, 0);
            }
        }, 100);
    }

    /**
     * Clears focus first, then asks the input service from the given context to hide the keyboard
     * for the field's window.
     */
    public void hideKeyboard(EditText editText, Context c) {
        editText.clearFocus();
        InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public void showMessage(String title, String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(text);
        // The empty listener just lets the OK button close the dialog.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * The web-service callbacks from here on do nothing by default; a subclass overrides those for
     * the requests it makes.
     */
    @Override
    public void didBookAppointment() {
    }

    @Override
    public void didFailBookAppointment() {
    }

    @Override
    public void didAddClient(String clientID) {

    }

    @Override
    public void didFailConnection() {
    }

    @Override
    public void didUpdateClient(String clientID) {
    }

    @Override
    public void didReturnClientFromID(IClient client) {
    }

    @Override
    public void didReturnGetServices(List<IVisitType> services) {

    }

    @Override
    public void didAddChildVisit(String status) {

    }

    @Override
    public void didFailAddChildVisit() {
    }

    @Override
    public void didReturnChildCompanies(List<IChildCompany> companies) {
    }

    @Override
    public void didReturnChildVisits(IChildVisitResultList result) {
    }

    @Override
    public void didFailImageUpload(Exception e) {
    }

    @Override
    public void didUploadClientImage() {
    }

    @Override
    public void didReturnClientImage(Bitmap image) {
    }

    @Override
    public void didReturnGetServiceCategories(List<IVisitCategory> categories) {
    }

    @Override
    public void didGetSettings(JSONObject settings) {

    }

    @Override
    public void didGetVisit(IVisit v) {

    }

    @Override
    public void didUpdateVisitHistoryComments() {

    }

    @Override
    public void didReturnClientHistory(IVisitHistoryClient c) {
    }

    @Override
    public void didReturnClientFileMetaData(List<IFile> allFiles, List<IFile> uploadableFiles) {
    }

    @Override
    public void didSendSMS() {

    }

    @Override
    public void didFailSendSMS(String error) {
    }

    @Override
    public void didReturnCompanyOperators(List<IOperator> operators) {
    }

    @Override
    public void didReturnAppointmentSlotFree(boolean result, List<IVisit> alternatives) {
    }

    @Override
    public void didReturnAppointmentOptions(JSONObject options) {
    }

    @Override
    public void didReturnSignedUploadRequest(String signature, String apiKey, String timestamp, String signedURL) {

    }

    @Override
    public void didSetVisitFlag() {

    }

    @Override
    public void didReturnAppointments(IAppointment appointments) {

    }

    @Override
    public void didReturnUnapprovedSlickAppointments(IAppointment appointments) {

    }

    @Override
    public void didReturnConfirmSlickAppointment() {
    }

    @Override
    public void didReturnRejectSlickAppointment() {
    }

    @Override
    public void didReturnNullBinary() {

    }

    @Override
    public void didReturnMinimumVersion(String message) {

    }

    @Override
    public void didReturnMoveVisit(IVisitMoved visit) {

    }

    @Override
    public void didFailMoveVisit(String message) {

    }

    @Override
    public void didReturnSearchClients(List<IClient> clients) {

    }

    @Override
    public void didDeleteAppointment() {

    }

    @Override
    public void didSendTestNotification() {

    }

    @Override
    public void didFailDeleteAppointment() {

    }

    /**
     * The only callback with default behaviour. It hides any spinner from updateSpinner and shows
     * a long toast, so a failed request does not leave the progress dialog up.
     */
    @Override
    public void didFailWithError() {
        updateSpinner(false, "");
        Toast.makeText(this, "An unexpected error occurred. Please try again.", Toast.LENGTH_LONG).show();
    }

}
