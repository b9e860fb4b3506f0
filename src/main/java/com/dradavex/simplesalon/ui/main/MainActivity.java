package com.dradavex.simplesalon.ui.main;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dradavex.simplesalon.BuildConfig;
import com.dradavex.simplesalon.R;
import com.dradavex.simplesalon.api.SimpleSalonMobileAPI;
import com.dradavex.simplesalon.api.SlickManager;
import com.dradavex.simplesalon.model.IAppointment;
import com.dradavex.simplesalon.model.IClient;
import com.dradavex.simplesalon.model.IVisit;
import com.dradavex.simplesalon.notifications.PushDataManager;
import com.dradavex.simplesalon.notifications.PushNotificationReceiver;
import com.dradavex.simplesalon.session.SimpleSalonSession;
import com.dradavex.simplesalon.ui.appointments.AppointmentsFragment;
import com.dradavex.simplesalon.ui.appointments.AppointmentsPagerFragment;
import com.dradavex.simplesalon.ui.appointments.addAppointment.SearchClientActivity;
import com.dradavex.simplesalon.ui.common.Constants;
import com.dradavex.simplesalon.ui.common.PopoverContainerProvider;
import com.dradavex.simplesalon.ui.common.SSActivity;
import com.dradavex.simplesalon.ui.common.SSFragment;
import com.dradavex.simplesalon.ui.settings.SettingsFragment;

import java.util.Date;

/**
 * Main screen after login: the appointment book or the settings in fragment_container, with the
 * main menu in a drawer. It also acts on a pending online-booking notification and on the results
 * of the screens the book starts.
 */
public class MainActivity extends SSActivity implements PopoverContainerProvider, MenuListener {

    private DrawerLayout drawerLayout;
    private MenuListView menuListView;
    private Toolbar toolbar;
    private ImageView accessoryImageView;

    private AppointmentsPagerFragment pager;
    private SSFragment contentFragment;

    /**
     * The book shows on phones and tablets alike, so the dialog theme is never used here.
     */
    @Override
    public void applyDeviceTheme() {
        setTheme(R.style.AppTheme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The pager and its pages cannot be rebuilt by the fragment manager (their owner and page
        // list are set only by createAppointmentPager), so no saved fragment state is restored.
        super.onCreate(null);

        setContentView(R.layout.main_activity);

        toolbar = findViewById(R.id.toolbar);
        accessoryImageView = toolbar.findViewById(R.id.toolbar_accessory_icon);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(new DrawerArrowDrawable(toolbar.getContext()));

        drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                if (isAppointmentsShown()) {
                    pager.hideAllDropdowns();
                }
                if (contentFragment != null) {
                    contentFragment.didOpenDrawer();
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                if (contentFragment != null) {
                    contentFragment.didCloseDrawer();
                }
            }
        });

        menuListView = findViewById(R.id.menu_list_view);
        menuListView.setMenuListener(this);

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.registerReceiver(slickBadgeReceiver, new IntentFilter(SlickManager.kSlickUpdateBadgeNotification));
        broadcastManager.registerReceiver(foregroundReceiver, new IntentFilter(SimpleSalonApplication.kAppEnteredForegroundAndAuthenticatedNotice));

        showAppointments(null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // FragmentPopoverActivity clears the provider when it closes, so it is set again here.
        ((SimpleSalonApplication) getApplication()).setPopoverContainerProvider(this);

        SlickManager.sharedInstance().requestSlickAppointmentsIfNecessary(this);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.unregisterReceiver(slickBadgeReceiver);
        broadcastManager.unregisterReceiver(foregroundReceiver);

        SimpleSalonApplication app = (SimpleSalonApplication) getApplication();
        if (app.getPopoverContainerProvider() == this) {
            app.setPopoverContainerProvider(null);
        }
        super.onDestroy();
    }

    /**
     * The manifest keeps this activity across rotation. The book's column count depends on the
     * orientation, so it is rebuilt on the date it showed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (pager != null && pager == contentFragment && pager.isAdded()) {
            showAppointments(pager.getCurrentDate());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the drawer button is handled here. Other items go on to the shown fragment.
        if (item.getItemId() == android.R.id.home) {
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
            }
            else {
                drawerLayout.openDrawer(GravityCompat.START);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        super.onBackPressed();
    }

    /**
     * A booking made in AddAppointmentActivity moves the book to its date. A visit deleted or
     * changed in VisitDetailsActivity refreshes the book. On tablets those screens are dialogs,
     * and this activity is only paused, so nothing else would reload the book.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == Constants.RETURN_VALUE_BOOK_OPTION && "true".equals(data.getStringExtra("didBookAppointment"))) {
            // The pages centre the booked visit themselves when it falls inside them.
            Date bookedDate = null;
            if (SimpleSalonSession.pendingNewAppointmentOption != null && SimpleSalonSession.pendingNewAppointmentOption.visitSet.size() > 0) {
                bookedDate = SimpleSalonSession.pendingNewAppointmentOption.visitSet.get(0).visitDate;
            }
            forceAppointmentsView(bookedDate);
        }
        else if (requestCode == Constants.RETURN_VALUE_VISIT_DETAILS && "true".equals(data.getStringExtra("requiresRefresh"))) {
            if (isAppointmentsShown()) {
                pager.refreshAllAppointments();
            }
        }
    }

    //region == Content
    //==========================================================================================

    /**
     * True when the book is on screen and its operators have loaded, so its pages can refresh.
     */
    private boolean isAppointmentsShown() {
        return pager != null && pager == contentFragment && pager.isAdded() && pager.getOperators() != null;
    }

    /**
     * Builds a new book on the given date, null meaning today. Multi-operator mode is kept when the
     * book it replaces was in it.
     */
    private void showAppointments(Date date) {
        boolean multiOperator = isAppointmentsShown() && pager.isMultiOperatorModeActive();
        AppointmentsPagerFragment newPager = AppointmentsPagerFragment.createAppointmentPager(this, date, multiOperator, multiOperator ? pager.getOperators() : null);
        pager = newPager;
        showContentFragment(newPager);
    }

    private void showContentFragment(SSFragment fragment) {
        // The drop-downs of the book are on the back stack; they go with the fragment replaced.
        FragmentManager fm = getSupportFragmentManager();
        if (!fm.isStateSaved()) {
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        // A fragment without the accessory icon removes it from the toolbar, and fragments find
        // it on the toolbar, so it is put back before each new one.
        if (accessoryImageView.getParent() == null) {
            toolbar.addView(accessoryImageView);
        }

        contentFragment = fragment;
        fm.beginTransaction().replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
    }

    /**
     * Shows the book on the given date and closes the menu. A null date keeps the date on screen,
     * or today for a new book. A book already on screen reloads at once, which matters when this
     * activity sits paused under a popover.
     */
    public void forceAppointmentsView(Date date) {
        drawerLayout.closeDrawer(GravityCompat.START);

        if (isAppointmentsShown()) {
            if (date == null) {
                date = pager.getCurrentDate();
            }
            pager.hideAllDropdowns();
            pager.setCurrentDate(date);
        }
        else {
            showAppointments(date);
        }
    }

    @Override
    public SSFragment getContentFragmentForName(String fragmentClassName) {
        if (SettingsFragment.class.getName().equals(fragmentClassName)) {
            return new SettingsFragment();
        }
        return null;
    }

    //==========================================================================================
    //endregion

    //region == Online bookings
    //==========================================================================================

    /**
     * Acts on the online booking a notification left in PushDataManager, in place of the refresh
     * the book asked for. The action is cleared first, because the reload below comes back through
     * refreshAllAppointments. A book that is not ready yet calls this again once its operators
     * have loaded.
     */
    public void handleIncomingNotification() {
        PushDataManager pushDataManager = PushDataManager.sharedInstance;
        if (!pushDataManager.hasPendingAction() || !isAppointmentsShown()) {
            return;
        }

        String action = pushDataManager.getPendingAction();
        final IVisit visit = pushDataManager.getPendingOnlineBookingAsVisit();
        boolean requiresPrompt = pushDataManager.getRequiresPrompt();
        pushDataManager.clearPendingAction();

        // A rejected booking disappears, so it is not centred; a centred item is cleared only once
        // the book finds it, and the pages need its date to look for it.
        if (!PushNotificationReceiver.kActionRejectOnlineBooking.equals(action) && visit.visitDate != null) {
            SlickManager.sharedInstance().setPendingCenteredItem(visit);
        }
        forceAppointmentsView(visit.visitDate);

        // The page on screen reports the result: it refreshes and shows the alert.
        final AppointmentsFragment fragment = pager.getCurrentAppointmentsFragment();
        final SlickManager slickManager = SlickManager.sharedInstance();

        if (PushNotificationReceiver.kActionRejectOnlineBooking.equals(action)) {
            slickManager.setCurrentSlickItem(visit, null);
            slickManager.rejectSlickItem(fragment);
        }
        else if (PushNotificationReceiver.kActionAcceptOnlineBooking.equals(action) ||
                PushNotificationReceiver.kActionAcceptWithPromptOnlineBooking.equals(action)) {
            if (requiresPrompt) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Accept Appointment");
                builder.setMessage("Are you sure you would like to accept the appointment?");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        slickManager.setCurrentSlickItem(visit, null);
                        slickManager.acceptSlickItem(fragment);
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
            }
            else {
                slickManager.setCurrentSlickItem(visit, null);
                slickManager.acceptSlickItem(fragment);
            }
        }
        // kActionViewOnlineBooking: centring the booking in the book is all it does.
    }

    /**
     * Fetches the bookings waiting for approval; the answer arrives in
     * didReturnUnapprovedSlickAppointments.
     */
    private void requestOnlineBookings() {
        updateSpinner(true, "Loading ...");
        String simpleSalonAPIToken = getResources().getString(R.string.simple_salon_api_token);
        SimpleSalonMobileAPI api = new SimpleSalonMobileAPI();
        api.getSlickUnapprovedAppointments(this, this, SimpleSalonSession.getUsername(this), SimpleSalonSession.getPassword(this),
                SimpleSalonSession.getCompanyID(this), simpleSalonAPIToken, "1", "true");
    }

    /**
     * Lists the bookings; the one picked opens in the book.
     */
    @Override
    public void didReturnUnapprovedSlickAppointments(final IAppointment appointments) {
        updateSpinner(false, "");

        if (appointments == null || appointments.Visits == null || appointments.Visits.size() == 0) {
            showMessage("Online Bookings", "There are no online bookings waiting for approval.");
            return;
        }

        String[] rows = new String[appointments.Visits.size()];
        for (int i = 0; i < rows.length; i++) {
            IVisit v = appointments.Visits.get(i);
            IClient client = appointments.getClient(v.ClientID);
            rows[i] = v.Date + " " + v.Time + (client != null ? "  " + client.DisplayName : "");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Online Bookings");
        builder.setItems(rows, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showOnlineBooking(appointments.Visits.get(which), appointments);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * With the book on screen, SlickPopupWindow opens on its current page to approve, reject or
     * view the booking. Otherwise the book opens on the booking's date, centred on it, and tapping
     * its cell opens the same popup.
     */
    private void showOnlineBooking(IVisit visit, IAppointment appointments) {
        if (isAppointmentsShown() && pager.getCurrentAppointmentsFragment().getView() != null) {
            AppointmentsFragment fragment = pager.getCurrentAppointmentsFragment();
            SlickManager.sharedInstance().didRequestViewSlickAppointmentPopup(fragment, fragment, visit, appointments, null);
        }
        else {
            if (visit.visitDate != null) {
                SlickManager.sharedInstance().setPendingCenteredItem(visit);
            }
            forceAppointmentsView(visit.visitDate);
        }
    }

    /**
     * SlickManager announces each new fetch; the menu's Online Bookings row shows the count.
     */
    private BroadcastReceiver slickBadgeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ((MainMenuAdapter) menuListView.getAdapter()).notifyDataSetChanged();
        }
    };

    /**
     * After a successful re-authentication on return to the foreground, the book reloads.
     */
    private BroadcastReceiver foregroundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isAppointmentsShown()) {
                pager.refreshAllAppointments();
            }
        }
    };

    //==========================================================================================
    //endregion

    //region == Menu
    //==========================================================================================

    @Override
    public void didSelectMenuItem(MainMenuItem mainMenuItem) {
        drawerLayout.closeDrawer(GravityCompat.START);

        switch (mainMenuItem.itemID) {
            case MenuListView.kNavItemAppointments:
                // A book replaced by Settings comes back on the date it showed.
                if (contentFragment != pager) {
                    showAppointments(pager != null ? pager.getCurrentDate() : null);
                }
                break;
            case MenuListView.kNavItemSlick:
                requestOnlineBookings();
                break;
            case MenuListView.kNavItemClientSearch:
                Intent intent = new Intent(this, SearchClientActivity.class);
                intent.putExtra("companyID", SimpleSalonSession.getSoftCompanyID(this));
                intent.putExtra("isFromMenu", true);
                startActivity(intent);
                break;
            case MenuListView.kNavItemSettings:
                if (!(contentFragment instanceof SettingsFragment)) {
                    showContentFragment(new SettingsFragment());
                }
                break;
            case MenuListView.kNavItemAbout:
                showMessage(getString(R.string.app_name), "Version " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")");
                break;
            case MenuListView.kNavItemLogout:
                // Clears the session and opens the login screen in a new task.
                ((SimpleSalonApplication) getApplication()).logout();
                break;
            default:
                break;
        }
    }

    //==========================================================================================
    //endregion
}
