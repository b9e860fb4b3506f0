/*
 * Process-wide application object that sets up shared state at launch, routes the user to the
 * right login screen, and rechecks the session when the app returns to the foreground. onCreate
 * publishes a static Context and CookieManager and then registers this object with
 * ProcessLifecycleOwner. Going to the background records whether a session check is due; coming
 * back, if one is due, re-authenticates with the stored credentials. The API answers through the
 * SimpleSalonAuthListener methods here: success clears the flag and sends a local broadcast, while
 * a null auth logs out and shows a dialog on the tracked current activity before returning to
 * login.
 */
package com.dradavex.simplesalon.ui.main;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDexApplication;

import com.dradavex.simplesalon.api.SimpleSalonAuthListener;
import com.dradavex.simplesalon.api.SimpleSalonMobileAPI;
import com.dradavex.simplesalon.keystore.CryptoManager;
import com.dradavex.simplesalon.session.SimpleSalonSession;
import com.dradavex.simplesalon.session.SimpleSalonUser;
import com.dradavex.simplesalon.ui.auth.LoginFirstTimeActivity;
import com.dradavex.simplesalon.ui.auth.LoginLaterActivity;
import com.dradavex.simplesalon.ui.auth.LoginPasscodeActivity;
import com.dradavex.simplesalon.ui.common.PopoverContainerProvider;
import com.dradavex.simplesalon.ui.common.SSActivity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.net.CookieManager;
import java.net.CookiePolicy;

public class SimpleSalonApplication extends MultiDexApplication implements SimpleSalonAuthListener, LifecycleObserver {

    public final static String USER_IMAGE_CHANGED = "USER_IMAGE_CHANGED";
    /**
     * Action of the local broadcast sent by didReturnAuthUser once a foreground re-authentication
     * succeeds.
     */
    public final static String kAppEnteredForegroundAndAuthenticatedNotice = "kAppEnteredForegroundAndAuthenticatedNotice";

    //static variables -------
    public static Context context;
    /**
     * Static so other classes can reach them without an Application reference; both are null until
     * onCreate runs. A null store argument gives CookieManager its default in-memory store, and
     * ACCEPT_ALL keeps cookies from any server.
     */
    public static CookieManager cookieManager;
    //end of static variables ----

    private SSActivity currentActivity = null;
    private PopoverContainerProvider popoverContainerProvider = null;

    public SimpleSalonApplication() {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first because createNotificationChannel and its asynchronous token callback
        // read SimpleSalonApplication.context.
        context = getApplicationContext();
        cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

        // Exceptions from crypto setup or session cleanup are only printed, so startup continues
        // even if either throws.
        try {
            CryptoManager.getSharedInstance();
            SimpleSalonSession.checkNeedsCleanup(context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        createNotificationChannel();
        // Registering here means the first foreground event of the process also reaches
        // appDidForeground.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    /**
     * Activities record themselves here. didReturnNullAuth builds its dialog on this activity, so
     * it must be a live activity when that callback fires.
     */
    public void setCurrentActivity(SSActivity activity) {
        this.currentActivity = activity;
    }

    public SSActivity getCurrentActivity() {
        return currentActivity;
    }

    public void setPopoverContainerProvider(PopoverContainerProvider popoverContainerProvider) {
        this.popoverContainerProvider = popoverContainerProvider;
    }

    public PopoverContainerProvider getPopoverContainerProvider() {
        return popoverContainerProvider;
    }

    /**
     * Picks the login activity from the stored authentication mode. With no mode, the first-time
     * screen opens. With "password", the later-login screen opens if everything but the password
     * is stored, otherwise the first-time screen. With "passcode", the passcode screen opens if
     * all info is stored, otherwise the first-time screen. Any other mode starts nothing. NEW_TASK
     * is needed to start an activity from the application context, and CLEAR_TASK empties the
     * existing back stack.
     */
    public void showLoginScreen() {

        String auth = SimpleSalonSession.getAuthenticationMode(this);
        Intent intent;
        if (auth == null) {
            intent = new Intent(SimpleSalonApplication.this, LoginFirstTimeActivity.class);
            intent.putExtra("kForcePortrait", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else if (auth.equals("password")) {
            if (SimpleSalonSession.hasAuthenticationInfoExceptPassword(SimpleSalonApplication.this))
                intent = new Intent(SimpleSalonApplication.this, LoginLaterActivity.class);
            else
                intent = new Intent(SimpleSalonApplication.this, LoginFirstTimeActivity.class);

            intent.putExtra("kForcePortrait", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else if (auth.equals("passcode")) {
            if (SimpleSalonSession.hasCompleteAuthenticationInfo(SimpleSalonApplication.this))
                intent = new Intent(SimpleSalonApplication.this, LoginPasscodeActivity.class);
            else
                intent = new Intent(SimpleSalonApplication.this, LoginFirstTimeActivity.class);

            intent.putExtra("kForcePortrait", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    public void logout() {
        // The session is cleared before routing, so showLoginScreen reads the authentication mode
        // as it stands after logout.
        SimpleSalonSession.logOut(this);
        showLoginScreen();
    }

    /**
     * Runs when the process stops. The flag is raised only for a logged-in user, so the next
     * foreground re-authenticates only a session that existed when the app left.
     */
    public void appDidBackground() {
        if (SimpleSalonSession.isLoggedIn(this)) {
            SimpleSalonSession.setCheckSession(this, true);
        } else {
            SimpleSalonSession.setCheckSession(this, false);
        }
    }

    /**
     * Raised on every foreground; nothing in this class clears it.
     */
    public boolean needsMinimumVersionCheck = false;

    public void appDidForeground() {
        needsMinimumVersionCheck = true;

        if (SimpleSalonSession.getCheckSession(this)) {
            if (SimpleSalonSession.isLoggedIn(this)) {
                String username = SimpleSalonSession.getUsername(this);
                String pwd = SimpleSalonSession.getPassword(this);
                // Concatenating with "" always yields a String (a null ID becomes "null"), so cid
                // is never null and the check below effectively gates only on username and
                // password.
                String cid = SimpleSalonSession.getCompanyID(this) + "";

                if (username != null && pwd != null && cid != null) {
                    SimpleSalonMobileAPI api = new SimpleSalonMobileAPI();
                    // Passing this makes the result arrive through the listener methods below.
                    api.AuthenticateUser(this, username, pwd, cid);
                }
            }
        }
    }

    @Override
    public void didLogoutUser() {

    }

    @Override
    public void didReturnNullLogout() {

    }

    @Override
    public void didReturnNullAuth() {
        SimpleSalonSession.setLoggedIn(this, false);
        SimpleSalonSession.logOut(this);
        // The dialog is hosted on currentActivity, and the login screen opens only after the user
        // taps ok.
        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
        builder.setTitle("Simple Salon");
        builder.setMessage("Your session has timed out. Please sign in again.");
        builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showLoginScreen();
            }
        });

        builder.create().show();
    }

    @Override
    public void didReturnAuthUser(SimpleSalonUser user) {
        // Clearing the flag means later foregrounds skip re-authentication until another
        // background raises it again.
        SimpleSalonSession.setCheckSession(this, false);
        Intent intent = new Intent(kAppEnteredForegroundAndAuthenticatedNotice);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    //-----------------------//
    //Firebase messaging
    //------------------------//
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Notifications posted on API 26 and later need a channel ID, and this one is
            // "sw_default".
            NotificationChannel channel = new NotificationChannel("sw_default", "Simple World", importance);
            channel.setDescription("Simple World Channel");
            // Register the channel with the system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);

            // The token lookup sits inside the API 26 check, so on older devices no token is
            // fetched here. It runs only while no token is stored, so a failed attempt is retried
            // on the next launch.
            if( SimpleSalonSession.getDeviceToken(SimpleSalonApplication.context)==null) {
                Log.i("xxx", "no device token logged yet, will try and retrieve an existing value");
                FirebaseInstanceId.getInstance().getInstanceId()
                        .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                            @Override
                            public void onComplete(Task<InstanceIdResult> task) {
                                if (!task.isSuccessful()) {
                                    Log.w("xxx", "did not get device token, exiting");
                                    return;
                                }

                                // The token is saved only when the task carries a result.
                                if (task != null && task.getResult() != null) {
                                    String deviceToken = task.getResult().getToken();

                                    Log.i("xxx", "... found an existing value, will re-save it:");
                                    SimpleSalonSession.setDeviceToken(SimpleSalonApplication.context, deviceToken);
                                }
                            }
                        });
            }
        }
    }


    //----------------------//
    //Activity tracking
    //----------------------//
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {
        // Invoked through SimpleSalonApplication_LifecycleAdapter when the process starts.
        appDidForeground();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onMoveToBackground() {
        // Invoked through SimpleSalonApplication_LifecycleAdapter when the process stops.
        appDidBackground();
    }

}
