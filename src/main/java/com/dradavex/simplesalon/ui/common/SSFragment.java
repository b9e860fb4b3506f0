/*
 * Base fragment for the app's screens, shown in an activity whose layout has a toolbar with a
 * title view and an accessory icon. Once the host activity is created, it looks up those views and
 * enables the options menu. Each menu build then inflates the subclass's menu and shows or removes
 * the accessory icon as hasTitleAccessoryIcon says. It adds popup, keyboard, alert and
 * progress-spinner helpers; the spinner is a dialog fragment added to the host activity's
 * framework fragment manager. Like the base activity, it implements the web-service listener with
 * empty callbacks, the error one included, for subclasses to override.
 */
package com.dradavex.simplesalon.ui.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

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
import com.dradavex.simplesalon.ui.appointments.AppointmentsFragment;
import com.dradavex.simplesalon.ui.main.SimpleSalonApplication;

import java.util.List;

import org.json.JSONObject;

public class SSFragment extends Fragment implements SimpleSalonWebServiceListener {

    /**
     * Toolbar views found in the host activity in onActivityCreated; they stay null until then.
     */
    protected Toolbar toolbar;
    protected TextView titleView;
    protected ImageView arrowImageView;
    protected PopupWindow popupWindow;

    /**
     * Tag under which the spinner fragment is added to the activity's fragment manager.
     */
    private static final String kProgressDialogTag = "ProcessProgressDialog";
    /**
     * Set when a spinner is shown, and cleared when one attached to a manager is dismissed.
     */
    protected ProgressDialogFragment spinner;

    /**
     * Sentinel that getRightMenuID returns when a subclass has no menu resource to inflate.
     */
    public static int kNoRightMenu = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Assumes the host activity's layout holds R.id.toolbar with the title and accessory views
        // inside it; without the toolbar the next line throws.
        toolbar = getActivity().findViewById(R.id.toolbar);
        titleView = toolbar.findViewById(R.id.toolbar_title);
        arrowImageView = toolbar.findViewById(R.id.toolbar_accessory_icon);

        // Without this the framework never calls onCreateOptionsMenu, so the title and icon set-up
        // there would not run.
        setHasOptionsMenu(true);
    }

    /**
     * Subclasses return a menu resource ID here to have it inflated into the options menu.
     */
    protected int getRightMenuID() {
        return kNoRightMenu;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Clearing first drops items left by a previous build, so each build holds only this
        // fragment's menu.
        menu.clear();
        if (getRightMenuID() != kNoRightMenu) {
            inflater.inflate(getRightMenuID(), menu);
        }

        // AppointmentsFragment keeps its menu but skips the title and icon layout.
        if (this instanceof AppointmentsFragment) {
            return;
        }

        // Guards a menu build that happens before onActivityCreated has found the views.
        if (toolbar == null || titleView == null || arrowImageView == null) {
            return;
        }

        if (hasTitleAccessoryIcon()) {
            // Reserves 16 dp to the right of the title and sizes the icon to 16 dp. The icon is
            // re-added only when detached, because adding a view that already has a parent throws.
            titleView.setPadding(0, 0, (int) UITools.convertDpToPixel(16.0f, getContext()), 0);
            arrowImageView.getLayoutParams().width = (int) UITools.convertDpToPixel(16.0f, getContext());
            if (arrowImageView.getParent() == null) {
                toolbar.addView(arrowImageView);
            }
        }
        else {
            titleView.setPadding(0, 0, 0, 0);
            // Removing the icon when it is already detached has no effect.
            toolbar.removeView(arrowImageView);
        }

        // Re-lays out the views so the new padding and icon width show.
        titleView.requestLayout();
        arrowImageView.requestLayout();
        toolbar.requestLayout();
    }

    /**
     * Subclasses return true to show the accessory icon beside the title.
     */
    protected boolean hasTitleAccessoryIcon() {
        return false;
    }

    /**
     * Returns the icon found in onActivityCreated, or null before then.
     */
    public ImageView getAccessoryImageView() {
        return arrowImageView;
    }

    /**
     * Clears the activity title and hides the action bar's own title, so only the toolbar's
     * centered text view shows the string. The host must be an AppCompatActivity with a support
     * action bar.
     */
    public void setCenteredTitle(String title) {
        getActivity().setTitle("");
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        TextView textView = toolbar.findViewById(R.id.toolbar_title);
        textView.setText(title);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    /**
     * Plain alert whose OK button only closes it. It is built on getContext(), so the fragment
     * must be attached.
     */
    public void showMessage(String title, String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(title);
        builder.setMessage(text);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * With centre true, the popup is centered and point is not read, so point may be null.
     * Otherwise the popup goes at point shifted by (-20, +95) from the top-left, so (300, 400)
     * gives (280, 495).
     */
    public void showPopup(PopupWindow popupWindow, Point point, boolean centre) {
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        int x = 0;
        int y = 0;
        int gravity = 0;
        if (centre) {
            gravity = Gravity.CENTER;
            popupWindow.showAtLocation(popupWindow.getContentView(), gravity, x, y);
        }
        else {
            x = point.x - 20;
            y = point.y + 95;
            popupWindow.showAtLocation(popupWindow.getContentView(), gravity, x, y);
        }
        UITools.dimBehind(popupWindow);
    }

    /**
     * Posts focus and the keyboard request to run 100 ms later. The input service comes from the
     * application context, so the lookup does not depend on the fragment still being attached by
     * then.
     */
    public void showKeyboard(final EditText et) {
        et.setFocusable(true);
        et.setFocusableInTouchMode(true);
        et.postDelayed(new Runnable() {
            public void run() {
                et.requestFocus();
                InputMethodManager imm = (InputMethodManager) SimpleSalonApplication.context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(et, 0);
            }
        }, 100);
    }

    public void showKeyboardOnSearchView(final SearchView searchView) {
        // Expands the search view first so its query field shows before focus is requested.
        searchView.setIconified(false);
        searchView.setFocusable(true);
        searchView.setFocusableInTouchMode(true);
        searchView.postDelayed(new Runnable() {
            public void run() {
                searchView.requestFocus();
                InputMethodManager imm = (InputMethodManager) SimpleSalonApplication.context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchView, 0);
            }
        }, 100);
    }

    /**
     * Clears focus, then hides the keyboard for the field's window using the input service from
     * the given context.
     */
    public void hideKeyboard(EditText editText, Context c) {
        editText.clearFocus();
        InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Informational alerts for an accepted or rejected appointment; their OK buttons only close
     * them.
     */
    protected void showConfirmSlickAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Appointment Accepted");
        builder.setMessage("Thank you for accepting the appointment.\n\nThe client will be notified and the appointment added to your Appointment Book.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    protected void showRejectSlickAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Appointment Rejected");
        builder.setMessage("Thank you for rejecting the appointment.\n\nThe client will be notified and the appointment removed from your Appointment Book.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Shows or hides the progress spinner as a dialog fragment on the host activity. Calling show
     * twice replaces the first spinner rather than stacking a second.
     */
    public void updateFragmentSpinner(boolean visible, String msg) {
        if (visible) {
            // A spinner whose add is still pending has its fragment manager already, and is
            // removed too.
            if (spinner != null && spinner.getFragmentManager() != null) {
                spinner.dismissAllowingStateLoss();
                spinner = null;
            }
            Activity activity = getActivity();
            // A nested AppointmentsFragment without its own activity borrows its parent fragment's
            // activity; any other fragment with no activity shows nothing.
            if (activity == null && this instanceof AppointmentsFragment && ((AppointmentsFragment) this).getParentFragment() != null) {
                activity = ((AppointmentsFragment) this).getParentFragment().getActivity();
            }
            if (activity != null) {
                spinner = new ProgressDialogFragment(activity, msg, null);
                // Not cancellable, so the back button cannot close it; only a later hide call
                // removes it.
                spinner.setCancelable(false);
                try {
                    FragmentManager fm = activity.getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.add(spinner, kProgressDialogTag);
                    // commitAllowingStateLoss avoids the exception that a plain commit throws once
                    // the activity has saved its state.
                    ft.commitAllowingStateLoss();
                }
                catch (Exception e) {
                }
            }
        }
        else {
            // Hiding acts only on a spinner attached to a fragment manager; otherwise the
            // reference is left as it is.
            if (spinner != null && spinner.getFragmentManager() != null) {
                spinner.dismissAllowingStateLoss();
                spinner = null;
            }
        }
    }

    /**
     * Updates the message only while the spinner is added. Text sent before its add transaction
     * runs, or after it is dismissed, is dropped.
     */
    public void updateSpinnerText(String newText) {
        if (spinner != null && spinner.isAdded()) {
            spinner.setMessage(newText);
        }
    }

    /**
     * Empty hook for subclasses; results reach it only where other code forwards them.
     */
    public void onPopoverActivityResultForward(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Empty hooks that a subclass can override to react when the drawer opens or closes.
     */
    public void didOpenDrawer() {

    }

    public void didCloseDrawer() {

    }

    /**
     * The web-service callbacks below are empty defaults; a subclass overrides the ones for the
     * requests it makes.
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
     * Unlike the base activity's version, this hides no spinner and shows no message unless a
     * subclass overrides it.
     */
    @Override
    public void didFailWithError() {
    }
}
