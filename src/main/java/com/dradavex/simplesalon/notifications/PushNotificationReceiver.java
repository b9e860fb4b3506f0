/*
 * Receives Firebase Cloud Messaging tokens and messages, and turns each message into a local
 * notification. Messages whose data carry a visitID become an online-booking notification with a
 * tap action and Accept, Reject and View buttons. Each of these is a broadcast to
 * PushBroadcastReceiver carrying the booking data and the notification ID; all other messages
 * become a plain notification. Notification IDs come from a counter kept in the session's
 * SharedPreferences, so they keep rising across process restarts. The k* constants are shared with
 * PushBroadcastReceiver and PushDataManager as action names and extra keys.
 */
package com.dradavex.simplesalon.notifications;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.dradavex.simplesalon.R;
import com.dradavex.simplesalon.session.SimpleSalonSession;
import com.dradavex.simplesalon.ui.main.SimpleSalonApplication;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class PushNotificationReceiver extends FirebaseMessagingService {

    /**
     * Every notification built here is posted to this channel ID. The name and description are
     * public for code that registers the channel.
     */
    public static final String kChannelID = "sw_default";
    public static final String kChannelName = "Simple World";
    public static final String kChannelDescription = "Simple World Channel";

    public static final String kActionAcceptOnlineBooking = "kActionAcceptOnlineBooking";
    public static final String kActionAcceptWithPromptOnlineBooking = "kActionAcceptWithPromptOnlineBooking";

    public static final String kActionRejectOnlineBooking = "kActionRejectOnlineBooking";
    public static final String kActionViewOnlineBooking = "kActionViewOnlineBooking";

    /**
     * Extra key under which each pending intent carries its notification's ID, so the receiver can
     * cancel that notification.
     */
    public static final String kNotificationID = "kNotificationID";

    public static final String kVisitID = "kVisitID";
    public static final String kVisitOperatorID = "kVisitOperatorID";
    public static final String kOperatorName = "kOperatorName";
    public static final String kVisitType = "kVisitType";
    public static final String kVisitTime = "kVisitTime";
    public static final String kVisitDate = "kVisitDate";

    /**
     * Holds the last ID handed out. It is loaded from SharedPreferences on the first call to
     * getID, guarded by isFirstRead.
     */
    private static final AtomicInteger notificationCounter = new AtomicInteger(0);
    private static boolean isFirstRead = true;

    /**
     * Returns the next notification ID, saving it as lastNotificationID before returning. For
     * example, with 4 stored, the first call in a process sets the counter to 4, writes 5 and
     * returns 5; the next call writes and returns 6. commit writes synchronously, so the stored
     * value is current even if the process ends straight after.
     */
    public static int getID() {

        if (isFirstRead) {
            SharedPreferences sharedPref = SimpleSalonApplication.context.getSharedPreferences(
                    SimpleSalonSession.getStorage(), Context.MODE_PRIVATE);

            int lastID = sharedPref.getInt("lastNotificationID", 0);
            notificationCounter.set(lastID);
            isFirstRead = false;
        }

        SharedPreferences sharedPref = SimpleSalonApplication.context.getSharedPreferences(
                SimpleSalonSession.getStorage(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("lastNotificationID", notificationCounter.get() + 1);
        editor.commit();

        return notificationCounter.incrementAndGet();
    }

    /**
     * Maps the message's data keys (visitID, operatorName and so on) onto the k* extra keys that
     * PushBroadcastReceiver reads. Absent data keys become null extras.
     */
    private void addUserInfoToIntent(Intent intent, Map<String, String> data)
    {
        String visitID = data.get("visitID");
        String visitOperatorID = data.get("visitOperatorID");
        String operatorName = data.get("operatorName");
        String visitTypeName = data.get("visitTypeName");
        String visitTime = data.get("visitTime");
        String visitDate = data.get("visitDate");

        intent.putExtra(PushNotificationReceiver.kVisitID, visitID);
        intent.putExtra(PushNotificationReceiver.kVisitOperatorID, visitOperatorID);
        intent.putExtra(PushNotificationReceiver.kOperatorName, operatorName);
        intent.putExtra(PushNotificationReceiver.kVisitType, visitTypeName);
        intent.putExtra(PushNotificationReceiver.kVisitTime, visitTime);
        intent.putExtra(PushNotificationReceiver.kVisitDate, visitDate);
    }

    public PushNotificationReceiver() {
    }

    @Override
    public void onNewToken(String deviceToken) {
        // Saves each refreshed token in the session through the application context.
        super.onNewToken(deviceToken);

        SimpleSalonSession.setDeviceToken(SimpleSalonApplication.context, deviceToken);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // An online booking's data carries its visitID and gets the Accept, Reject and View actions.
        if (message.getData().get("visitID") != null)
            sendOnlineBookingNotice(message);
        else
            sendSimpleNotice(message);
    }

    private void sendOnlineBookingNotice(RemoteMessage message)
    {
        Map<String, String> data = message.getData();
        String operatorName = data.get("operatorName");
        String visitTypeName = data.get("visitTypeName");
        String visitTime = data.get("visitTime");
        String visitDate = data.get("visitDate");


        // The detail line needs the date, time and operator. Without any one of them it stays a
        // generic prompt, while a missing visit type name on its own falls back to "Appointment".
        String details = "Tap notification for details";
        if (visitDate != null && visitTime != null && operatorName != null) {
            String vt = (visitTypeName != null) ? visitTypeName : "Appointment";
            details = vt + " on " + visitDate + " @ " + visitTime + " with " + operatorName;
        }

        // One ID per notification: it is posted under this ID and put on all four intents, so a
        // tap on any of them can cancel this same notification.
        final int NOTIFICATION_ID = getID();

        Intent viewIntent = new Intent(this, PushBroadcastReceiver.class);
        viewIntent.setAction(PushNotificationReceiver.kActionViewOnlineBooking);
        viewIntent.putExtra(kNotificationID, NOTIFICATION_ID);
        addUserInfoToIntent(viewIntent, data);
        // All four pending intents use request code 0. They stay separate because their actions
        // differ, and FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same
        // action, so its extras are the latest.
        PendingIntent viewPendingIntent = PendingIntent.getBroadcast(this, 0, viewIntent, PendingIntent.FLAG_CANCEL_CURRENT);


        Intent acceptIntent = new Intent(this, PushBroadcastReceiver.class);
        acceptIntent.setAction(PushNotificationReceiver.kActionAcceptOnlineBooking);
        acceptIntent.putExtra(kNotificationID, NOTIFICATION_ID);
        addUserInfoToIntent(acceptIntent, data);
        PendingIntent acceptPendingIntent = PendingIntent.getBroadcast(this, 0, acceptIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Intent acceptWithPromptIntent = new Intent(this, PushBroadcastReceiver.class);
        acceptWithPromptIntent.setAction(PushNotificationReceiver.kActionAcceptWithPromptOnlineBooking);
        acceptWithPromptIntent.putExtra(kNotificationID, NOTIFICATION_ID);
        addUserInfoToIntent(acceptWithPromptIntent, data);
        PendingIntent acceptWithPromptPendingIntent = PendingIntent.getBroadcast(this, 0, acceptWithPromptIntent, PendingIntent.FLAG_CANCEL_CURRENT);


        Intent rejectIntent = new Intent(this, PushBroadcastReceiver.class);
        rejectIntent.setAction(PushNotificationReceiver.kActionRejectOnlineBooking);
        rejectIntent.putExtra(kNotificationID, NOTIFICATION_ID);
        addUserInfoToIntent(rejectIntent, data);
        PendingIntent rejectPendingIntent = PendingIntent.getBroadcast(this, 0, rejectIntent, PendingIntent.FLAG_CANCEL_CURRENT);


        NotificationCompat.BigTextStyle bts = new NotificationCompat.BigTextStyle();
        // The expanded text is the message body followed by the detail line, while the collapsed
        // text shows only the body.
        String msg = message.getNotification().getBody() + "\n\n" + details;
        bts.bigText(msg);

        // Tapping the notification body sends the accept-with-prompt action, and the three buttons
        // send accept, reject and view.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, PushNotificationReceiver.kChannelID)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(message.getNotification().getTitle())
                .setContentText(message.getNotification().getBody())
                .setStyle(bts)
                .setColor(getResources().getColor(R.color.productColor))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(acceptWithPromptPendingIntent)
                .addAction(R.drawable.blank_8_8, "Accept", acceptPendingIntent)
                .addAction(R.drawable.blank_8_8, "Reject", rejectPendingIntent)
                .addAction(R.drawable.blank_8_8, "View", viewPendingIntent);

        // notificationId is a unique int for each notification
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    private void sendSimpleNotice(RemoteMessage message)
    {
        // An ID is taken and saved before the null check. A message without a notification payload
        // therefore still advances the counter but posts nothing.
        final int NOTIFICATION_ID = getID();

        if (message != null && message.getNotification() != null) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, PushNotificationReceiver.kChannelID)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setContentTitle(message.getNotification().getTitle())
                    .setContentText(message.getNotification().getBody())
                    .setColor(getResources().getColor(R.color.productColor))
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT);

            // notificationId is a unique int for each notification
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            Log.i("xxx", "sending notification with ID = " + NOTIFICATION_ID);
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        }
    }
}
