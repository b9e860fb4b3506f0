/*
 * Keeps at most one pending online-booking action in memory, in a single static shared instance.
 * PushBroadcastReceiver sets it from a notification tap, and callers read or clear it. Nothing is
 * persisted, so the pending action lasts only as long as the process.
 */
package com.dradavex.simplesalon.notifications;

import com.dradavex.simplesalon.model.IVisit;

import java.util.Map;

public class PushDataManager {
    public static PushDataManager sharedInstance = new PushDataManager();

    private String pendingActionType;
    private Map<String, String> pendingOnlineBookingData;
    private boolean requiresPrompt;

    /**
     * Only the data map is tested, so a set action with a null map still counts as nothing
     * pending.
     */
    public boolean hasPendingAction()
    {
        return (pendingOnlineBookingData != null);
    }

    public void clearPendingAction()
    {
        pendingActionType = null;
        pendingOnlineBookingData = null;
        requiresPrompt = false;
    }

    public void setPendingAction(String action, Map<String, String> data, boolean promptRequired)
    {
        pendingActionType = action;
        pendingOnlineBookingData = data;
        requiresPrompt = promptRequired;
    }

    public boolean getRequiresPrompt()
    {
        return requiresPrompt;
    }

    public String getPendingAction()
    {
        return pendingActionType;
    }

    public Map<String, String> getPendingOnlineBookingData()
    {
        return pendingOnlineBookingData;
    }
    /**
     * Builds a visit from the stored map using the PushNotificationReceiver extra keys; the
     * operator name is not copied. updateDateValues runs only after Time and Date are set. Returns
     * null when nothing is pending.
     */
    public IVisit getPendingOnlineBookingAsVisit()
    {
        if (pendingOnlineBookingData != null) {
            IVisit v = new IVisit();
            v.VisitID = pendingOnlineBookingData.get(PushNotificationReceiver.kVisitID);
            v.OperatorID = pendingOnlineBookingData.get(PushNotificationReceiver.kVisitOperatorID);
            v.VisitTypeName = pendingOnlineBookingData.get(PushNotificationReceiver.kVisitType);

            v.Time = pendingOnlineBookingData.get(PushNotificationReceiver.kVisitTime);
            v.Date = pendingOnlineBookingData.get(PushNotificationReceiver.kVisitDate);

            v.updateDateValues();

            return v;
        }
        return null;
    }
}
