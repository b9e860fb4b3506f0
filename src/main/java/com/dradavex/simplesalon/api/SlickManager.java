/*
 * Shared coordinator for Slick appointments awaiting approval, which the UI labels online
 * appointments. It polls the web service for unapproved visits, throttled by a running flag and a
 * minimum interval, and caches the result. It then broadcasts kSlickUpdateBadgeNotification so
 * that receivers can read getLatestBadgeCount. A visit picked in the UI becomes the current item
 * used by the popup, accept, reject and view actions. Viewing also stores a pending item and
 * operator ID, which stay until clearPendingItems.
 */
package com.dradavex.simplesalon.api;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dradavex.simplesalon.R;
import com.dradavex.simplesalon.model.IAppointment;
import com.dradavex.simplesalon.model.IVisit;
import com.dradavex.simplesalon.session.SimpleSalonSession;
import com.dradavex.simplesalon.ui.common.FragmentPopoverActivity;
import com.dradavex.simplesalon.ui.common.SSFragment;
import com.dradavex.simplesalon.ui.common.UITools;
import com.dradavex.simplesalon.ui.main.MainActivity;
import com.dradavex.simplesalon.ui.main.SimpleSalonApplication;
import com.dradavex.simplesalon.ui.slick.SlickApprovalListener;
import com.dradavex.simplesalon.ui.slick.SlickPopupWindow;

import java.util.Date;

public class SlickManager {
    /**
     * Compared against elapsed milliseconds; as a public static, any code can change the throttle
     * interval.
     */
    public static float kSlickMinimumRecheckTime;

    /**
     * Action of the local broadcast; receivers must register for this exact string.
     */
    public static String kSlickUpdateBadgeNotification = "kSlickUpdateBadgeNotification";

    private static SlickManager sharedInstance = null;
    /**
     * Set when a request starts and cleared by either adapter callback, so overlapping polls are
     * skipped.
     */
    private boolean slickAppointmentCheckIsRunning;
    /**
     * Epoch milliseconds of the last request start; 0 means none yet, which skips the interval
     * check.
     */
    private long slickAppointmentLastCheckTime;
    private IAppointment slickDataSet;
    /**
     * Latest unapproved appointments from the server, used as the source of the badge count.
     */
    private IAppointment slickAppointmentData;
    private IVisit slickItem;

    /**
     * Set and cleared together with pendingSlickOperatorID.
     */
    private IVisit pendingCenteredItem;
    private String pendingSlickOperatorID;

    public void setCurrentSlickItem(IVisit slickItem, IAppointment data) {
        this.slickItem = slickItem;
        this.slickDataSet = data;
    }

    public IVisit getCurrentSlickItem() {
        return this.slickItem;
    }

    public void clearPendingItems() {
        this.pendingCenteredItem = null;
        this.pendingSlickOperatorID = null;
    }

    public IVisit getPendingCenteredItem() {
        return this.pendingCenteredItem;
    }

    /**
     * Needs a non-null visit because its OperatorID is copied at once.
     */
    public void setPendingCenteredItem(IVisit visit) {
        this.pendingCenteredItem = visit;
        this.pendingSlickOperatorID = this.pendingCenteredItem.OperatorID;
    }

    public String getPendingSlickOperatorID() {
        return this.pendingSlickOperatorID;
    }

    /**
     * Records the current item first, so later accept, reject or view calls act on this visit. On
     * tablets the width is 420dp capped at the fragment view's width; otherwise 0 is passed.
     */
    public SlickPopupWindow didRequestViewSlickAppointmentPopup(SSFragment fragment, SlickApprovalListener listener, IVisit visit, IAppointment appointment, String uidRejectReason) {
        this.setCurrentSlickItem(visit, appointment);
        int width = 0;
        if (UITools.isTablet(fragment.getActivity()))
            width = Math.min((int) UITools.convertDpToPixel(420, fragment.getContext()), fragment.getView().getWidth());
        SlickPopupWindow p = new SlickPopupWindow(fragment.getContext(), listener, R.layout.slick_approve_popup, this.slickDataSet, visit, uidRejectReason, width);
        fragment.showPopup(p, null, true);
        return p;
    }

    public static SlickManager sharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new SlickManager();
        }
        return sharedInstance;
    }


    /**
     * With no current item this does nothing; otherwise it shows a spinner and sends approval
     * (true) for the current VisitID with the stored session credentials.
     */
    public void acceptSlickItem(SSFragment fragment) {
        if (slickItem != null) {
            if (fragment != null)
                fragment.updateFragmentSpinner(true, "Accepting Online Appointment");
            String simpleSalonAPIToken = fragment.getActivity().getResources().getString(R.string.simple_salon_api_token);
            SimpleSalonMobileAPI api = new SimpleSalonMobileAPI();
            api.approveRejectSlickVisit(fragment.getActivity(), fragment, slickItem.VisitID, true, SimpleSalonSession.getUsername(fragment.getActivity()), SimpleSalonSession.getPassword(fragment.getActivity()), simpleSalonAPIToken, SimpleSalonSession.getCompanyID(fragment.getActivity()));
        }
    }

    /**
     * Same flow as acceptSlickItem, but sends false.
     */
    public void rejectSlickItem(SSFragment fragment) {
        if (slickItem != null) {
            if (fragment != null)
                fragment.updateFragmentSpinner(true, "Rejecting Online Appointment");
            String simpleSalonAPIToken = fragment.getActivity().getResources().getString(R.string.simple_salon_api_token);
            SimpleSalonMobileAPI api = new SimpleSalonMobileAPI();
            api.approveRejectSlickVisit(fragment.getActivity(), fragment, slickItem.VisitID, false, SimpleSalonSession.getUsername(fragment.getActivity()), SimpleSalonSession.getPassword(fragment.getActivity()), simpleSalonAPIToken, SimpleSalonSession.getCompanyID(fragment.getActivity()));
        }
    }

    /**
     * Returns early when support_slick is not "true", when a request is in flight, or when too few
     * milliseconds have passed since the last start. For example, with an interval of 60000 and a
     * start 45000 ms ago, 45000 < 60000, so no request is sent.
     */
    public void requestSlickAppointmentsIfNecessary(Context context) {
        if (!"true".equals(context.getResources().getString(R.string.support_slick))) return;

        if (slickAppointmentCheckIsRunning) {
            Log.i("x", "already running slick request");
            return;
        }
        if (slickAppointmentLastCheckTime != 0) {
            long current = new Date().getTime();
            long timeElapsed = (current - slickAppointmentLastCheckTime);
            if (timeElapsed < kSlickMinimumRecheckTime) {
                Log.i("x", "not enough time has lapsed: " + timeElapsed + " < " + kSlickMinimumRecheckTime);
                return;
            }
        }
        Log.i("x", "running new slick request");
        requestSlickAppointments();
    }

    /**
     * Sets the flag and timestamp before the call, so callers that arrive meanwhile are turned
     * away.
     */
    public void requestSlickAppointments() {
        slickAppointmentCheckIsRunning = true;
        slickAppointmentLastCheckTime = new Date().getTime();
        SimpleSalonWebServiceAdapter adapter = new SimpleSalonWebServiceAdapter() {

            @Override
            public void didReturnUnapprovedSlickAppointments(IAppointment slickVisits) {
                // we have a new set of data
                slickAppointmentCheckIsRunning = false;
                slickAppointmentData = slickVisits;
                sendSlickAppointmentNotification();
            }

            @Override
            public void didFailWithError() {
                slickAppointmentCheckIsRunning = false;
                Log.i("x", "failed to check slick appointments");
            }
        };
        // Uses the application context, so polling needs no live fragment.
        String simpleSalonAPIToken = SimpleSalonApplication.context.getResources().getString(R.string.simple_salon_api_token);
        SimpleSalonMobileAPI api = new SimpleSalonMobileAPI();
        api.getSlickUnapprovedAppointments(SimpleSalonApplication.context, adapter, SimpleSalonSession.getUsername(SimpleSalonApplication.context),
                SimpleSalonSession.getPassword(SimpleSalonApplication.context),
                SimpleSalonSession.getCompanyID(SimpleSalonApplication.context), simpleSalonAPIToken,
                "1", "true");
    }

    public void sendSlickAppointmentNotification() {
        Intent intent = new Intent(kSlickUpdateBadgeNotification);
        LocalBroadcastManager.getInstance(SimpleSalonApplication.context).sendBroadcast(intent);
    }

    /**
     * 0 when no data has arrived or the result had no Visits list.
     */
    public int getLatestBadgeCount() {
        if (slickAppointmentData != null && slickAppointmentData.Visits != null) {
            return slickAppointmentData.Visits.size();
        }
        return 0;
    }


    /**
     * Stores the current item as pending, then opens appointments on its date. From
     * FragmentPopoverActivity it finishes the popover and uses the recovered MainActivity, which
     * may be null.
     */
    public void viewSlickItem(SSFragment fragment) {
        if (slickItem != null) {
            pendingCenteredItem = slickItem;
            pendingSlickOperatorID = slickItem.OperatorID;
            if (fragment.getActivity() instanceof MainActivity) {
                ((MainActivity) fragment.getActivity()).forceAppointmentsView(slickItem.visitDate);
            } else if (fragment.getActivity() instanceof FragmentPopoverActivity) {
                FragmentPopoverActivity activity = (FragmentPopoverActivity) fragment.getActivity();
                activity.finish();
                MainActivity main = activity.recoverMainActivity();
                if (main != null)
                    main.forceAppointmentsView(slickItem.visitDate);
            }
        }
    }
}
