/*
 * Handles taps on the online-booking notification and on its Accept, Reject and View buttons.
 * onReceive copies the booking extras into PushDataManager's shared pending action, dismisses the
 * notification and collapses the shade, then either restarts MainActivity or shows the login
 * screen. setTestSlickItem stores one visit's details in the session's SharedPreferences.
 * sendTestSlickItem later reads those details back and broadcasts them with the accept-with-prompt
 * action after a delay.
 */
package com.dradavex.simplesalon.notifications;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.dradavex.simplesalon.model.IAppointment;
import com.dradavex.simplesalon.model.IOperator;
import com.dradavex.simplesalon.model.IVisit;
import com.dradavex.simplesalon.model.IVisitType;
import com.dradavex.simplesalon.session.SimpleSalonSession;
import com.dradavex.simplesalon.ui.auth.LoginBaseActivity;
import com.dradavex.simplesalon.ui.common.SSActivity;
import com.dradavex.simplesalon.ui.main.MainActivity;
import com.dradavex.simplesalon.ui.main.SimpleSalonApplication;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class PushBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String visitID = intent.getStringExtra(PushNotificationReceiver.kVisitID);
        String visitOperatorID = intent.getStringExtra(PushNotificationReceiver.kVisitOperatorID);
        String operatorName = intent.getStringExtra(PushNotificationReceiver.kOperatorName);
        String visitTypeName = intent.getStringExtra(PushNotificationReceiver.kVisitType);
        String visitTime = intent.getStringExtra(PushNotificationReceiver.kVisitTime);
        String visitDate = intent.getStringExtra(PushNotificationReceiver.kVisitDate);

        String action = intent.getAction();
        // Any other action is ignored. The four accepted ones are exactly the actions
        // PushNotificationReceiver puts on its pending intents.
        if (
                (PushNotificationReceiver.kActionAcceptOnlineBooking.equals(action)) ||
                        (PushNotificationReceiver.kActionRejectOnlineBooking.equals(action)) ||
                        (PushNotificationReceiver.kActionViewOnlineBooking.equals(action)) ||
                        (PushNotificationReceiver.kActionAcceptWithPromptOnlineBooking.equals(action)))
        {
            // The map reuses the intent-extra keys, which are the keys
            // PushDataManager.getPendingOnlineBookingAsVisit looks values up by. Extras that are
            // missing are stored as null.
            Map<String, String> obData = new HashMap<>();
            obData.put(PushNotificationReceiver.kVisitID, visitID);
            obData.put(PushNotificationReceiver.kVisitOperatorID, visitOperatorID);
            obData.put(PushNotificationReceiver.kOperatorName, operatorName);
            obData.put(PushNotificationReceiver.kVisitType, visitTypeName);
            obData.put(PushNotificationReceiver.kVisitTime, visitTime);
            obData.put(PushNotificationReceiver.kVisitDate, visitDate);

            // Only a tap on the notification body arrives with the accept-with-prompt action, so
            // only that case marks the pending action as needing a prompt.
            boolean modifyBooking = PushNotificationReceiver.kActionAcceptWithPromptOnlineBooking.equals(action);
            // The action is recorded before a screen is chosen, so the shared singleton holds it
            // whichever path follows. It replaces any earlier pending action.
            PushDataManager.sharedInstance.setPendingAction(action, obData, modifyBooking );

            // The sender puts its notification ID on every intent. The default of 0 is used only
            // when that extra is absent.
            int notificationID = intent.getIntExtra(PushNotificationReceiver.kNotificationID, 0);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationID);

            // Collapses the notification shade so that the screen opened next is visible.
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

            // Check if the app is logged in, and if not, show the login activity
            SimpleSalonApplication app = (SimpleSalonApplication) context.getApplicationContext();
            SSActivity sac = app.getCurrentActivity();

            // Login is needed when no activity is current, when the current one is a login screen,
            // or when the session reports the user as not logged in.
            boolean needsLogin = false;
            if (sac == null || sac instanceof LoginBaseActivity)
            {
                needsLogin = true;
            }
            else if (!SimpleSalonSession.isLoggedIn(context))
            {
                needsLogin = true;
            }

            if (!needsLogin) {
                Intent mainIntent = new Intent(context, MainActivity.class);

                // NEW_TASK is needed to start an activity from a receiver's context. CLEAR_TOP
                // together with CLEAR_TASK discards the existing task, so MainActivity starts
                // fresh.
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

                context.startActivity(mainIntent);
                return;
            }
            Log.i("xxx", "forcing login from notification...");

            app.showLoginScreen();
        }
    }

    /**
     * Saves the visit under the slick* keys. The operator name falls back to "Jordan" when the
     * appointment has no operator for the visit's ID. commit writes synchronously, so the values
     * are stored by the time the method returns.
     */
    public static void setTestSlickItem(Context context, IAppointment appointment, IVisit visit)
    {
        IVisitType vt = appointment.getVisitType(visit.VisitTypeID);
        IOperator op = appointment.operatorForID(visit.OperatorID);
        String operatorName = (op != null) ? op.DisplayName : "Jordan";

        SharedPreferences sharedPref = context.getSharedPreferences(
                SimpleSalonSession.getStorage(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("slickVisitID", visit.VisitID);
        editor.putString("slickOperatorID", visit.OperatorID);
        editor.putString("slickOperatorName", operatorName);
        editor.putString("slickVisitTypeName", vt.Name);
        editor.putString("slickVisitTime", visit.Time);
        editor.putString("slickVisitDate", visit.Date);

        editor.commit();
    }


    public static void sendTestSlickItem(Context context)
    {
        final Intent intent = new Intent(PushNotificationReceiver.kActionAcceptWithPromptOnlineBooking);
        SharedPreferences sharedPref = context.getSharedPreferences(
                SimpleSalonSession.getStorage(), Context.MODE_PRIVATE);
        // Each key defaults to an empty string, so nothing is sent until setTestSlickItem has
        // stored a visit ID.
        final String visitID = sharedPref.getString("slickVisitID", "");
        final String operatorID = sharedPref.getString("slickOperatorID", "");
        final String operatorName = sharedPref.getString("slickOperatorName", "");
        final String visitTypeName = sharedPref.getString("slickVisitTypeName", "");
        final String visitTime = sharedPref.getString("slickVisitTime", "");
        final String visitDate = sharedPref.getString("slickVisitDate", "");

        if (visitID.length() > 0) {
            // The broadcast goes out on the Timer's own thread after 3000 ms. The extras are
            // filled in there from the values read here.
            Timer t = new Timer();
            t.schedule(new TimerTask() {
                @Override
                public void run() {
                    intent.putExtra(PushNotificationReceiver.kVisitID, visitID);
                    intent.putExtra(PushNotificationReceiver.kVisitOperatorID, operatorID);
                    intent.putExtra(PushNotificationReceiver.kOperatorName, operatorName);
                    intent.putExtra(PushNotificationReceiver.kVisitType, visitTypeName);
                    intent.putExtra(PushNotificationReceiver.kVisitTime, visitTime);
                    intent.putExtra(PushNotificationReceiver.kVisitDate, visitDate);
                    context.sendBroadcast(intent);
                    // The one task has run, so its thread ends.
                    t.cancel();
                }
            }, 3000);
        }
    }

}
