/*
 * Shows appointments in a three-page pager. The pages are AppointmentsFragment instances dated
 * previous, current and next, and the middle page is always the one on screen. When the user lands
 * on an edge page, updateAppointmentsAdapter shifts the list by one date step and jumps back to
 * the middle, so paging never runs out. The toolbar title opens an operator dropdown and a
 * calendar dropdown, which report back through didSelectOperator and didSelectDate. A long-pressed
 * appointment can be dragged, resized or moved to another day or operator on a floating overlay
 * view; the result is sent with moveVisit and answered in didReturnMoveVisit or didFailMoveVisit.
 * The pager must be built with createAppointmentPager, which fills the page list that onStart
 * hands to a new adapter before refreshOperators starts the load chain.
 */
package com.dradavex.simplesalon.ui.appointments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.dradavex.simplesalon.R;
import com.dradavex.simplesalon.api.APIUtils;
import com.dradavex.simplesalon.api.SimpleSalonMobileAPI;
import com.dradavex.simplesalon.api.WebServiceCache;
import com.dradavex.simplesalon.model.IClient;
import com.dradavex.simplesalon.model.IOperator;
import com.dradavex.simplesalon.model.IVisit;
import com.dradavex.simplesalon.model.IVisitMoved;
import com.dradavex.simplesalon.model.IVisitType;
import com.dradavex.simplesalon.notifications.PushDataManager;
import com.dradavex.simplesalon.session.SimpleSalonSession;
import com.dradavex.simplesalon.ui.common.CalendarFragment;
import com.dradavex.simplesalon.ui.common.CalendarSelectListener;
import com.dradavex.simplesalon.ui.common.CircleView;
import com.dradavex.simplesalon.ui.common.CustomViewPager;
import com.dradavex.simplesalon.ui.common.FrameDispatchLayout;
import com.dradavex.simplesalon.ui.common.SSFragment;
import com.dradavex.simplesalon.ui.common.UITools;
import com.dradavex.simplesalon.ui.main.MainActivity;
import com.dradavex.simplesalon.ui.operators.OperatorListener;
import com.dradavex.simplesalon.ui.operators.OperatorsDropDownFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Implements the operator and calendar listener interfaces so the two toolbar dropdowns can report
 * a choice back through didSelectOperator and didSelectDate.
 */
public class AppointmentsPagerFragment extends SSFragment implements OperatorListener, CalendarSelectListener {

    /**
     * Activity used by getActivitySafe when the fragment is not attached; set only through
     * setOwner, which createAppointmentPager calls.
     */
    protected MainActivity owner;
    protected Toolbar toolbar;
    protected CustomViewPager appointmentsPager;
    /**
     * Number of day or operator columns on each page: 1 on a portrait phone, 7 for a week view, or
     * operators.size() in multi-operator mode.
     */
    protected int numDayViews = 1;
    /**
     * Days between neighbouring pages: 7 for a week view, otherwise 1. It keeps the three pages
     * one step apart, e.g. 3rd, 10th and 17th.
     */
    protected int dateIncrement = 1;
    /**
     * Requested mode only; isMultiOperatorModeActive also needs landscape or a tablet before it
     * takes effect.
     */
    private boolean isMultiOperatorMode = false;
    private ViewPager.OnPageChangeListener onPageChangeListener;
    /**
     * Set just before a programmatic page change so that the next onPageSelected call is swallowed
     * once and clears it again.
     */
    public boolean listenerLock = false;
    protected String currentOperatorID;
    /**
     * Current arrow angle, always 0 or 180 degrees, used as the start angle of the next rotation.
     */
    private float titleAccessoryRotation = 0;
    /**
     * Pseudo operator offered as "All" at the top of the dropdown in landscape or on tablets;
     * selecting its kAllOperator id switches to multi-operator mode.
     */
    protected IOperator allOperator = new IOperator();
    protected static final String kAllOperator = "kAllOperator";

    /**
     * Container that receives the overlay and the floating edit view while an appointment is being
     * dragged.
     */
    protected FrameDispatchLayout dragLayout;
    /**
     * Transparent touch layer. It has a parent only during an edit, and startAppointmentChange
     * uses that to refuse a second edit.
     */
    protected FrameLayout dragOverlayLayout;
    /**
     * Count of move events since the drag began or since the last page switch; edge paging waits
     * until it passes 5.
     */
    protected int dragEventCount = 0;
    protected View editedAppointmentView;
    /**
     * Working copy of the appointment being edited. A non-empty VisitID means an edit is in
     * progress.
     */
    protected IVisit editedAppointment = new IVisit();
    /**
     * The object that was tapped. didReturnMoveVisit copies the confirmed result back into it.
     */
    protected IVisit editedAppointmentOriginal = null;

    /**
     * Row and column where the edited appointment started, taken from getFirstRowAndDayForVisit.
     */
    protected int editedAppointmentRow;
    protected int editedAppointmentDay;
    /**
     * Base position and height that finger deltas are added to; they are rebased after each snap
     * and after each auto-scroll step.
     */
    protected float editedAppointmentStartX;
    protected float editedAppointmentStartY;
    protected float editedAppointmentStartHeight;
    /**
     * Which part of the floating view is being dragged: nothing, the top handle (changes start
     * time), the bottom handle (changes end time), or the whole body (moves it).
     */
    private static final int kDragTypeNone = 0;
    private static final int kDragTypeTop = 1;
    private static final int kDragTypeBottom = 2;
    private static final int kDragTypeAll = 3;
    protected int dragType = kDragTypeNone;
    /**
     * Extra tolerance passed to isInsideView when hit-testing the round handles, so a touch
     * slightly outside a handle still grabs it.
     */
    private float handleSelectTolerance = 10;

    /**
     * Finger reference point for the current drag. 0,0 means "not taken yet", and the next move
     * event records it.
     */
    protected float lastXTouch;
    protected float lastYTouch;
    /**
     * True after a drag has pushed the pager to another page; further moves are ignored until the
     * finger lifts or touches down again.
     */
    protected boolean dragLocked;

    /**
     * Scroll offset of the current page, recorded each time a page is selected.
     */
    protected float yScrollOnPageStart = 0;

    @Override
    public void onSaveInstanceState(Bundle outState) {
       super.onSaveInstanceState(null);
    }

    /**
     * Falls back to owner when getActivity() returns null, so callers still get an Activity while
     * the fragment is detached, provided setOwner ran.
     */
    public Activity getActivitySafe() {
        if (super.getActivity() != null) {
            return super.getActivity();
        }
        return owner;
    }

    public void setMultiOperatorMode(boolean multiOperatorMode) {
        isMultiOperatorMode = multiOperatorMode;
    }

    /**
     * Effective mode: the flag must be set and the device must be in landscape or be a tablet, so
     * a portrait phone always shows single-operator pages.
     */
    public boolean isMultiOperatorModeActive() {
        return isMultiOperatorMode &&
                (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ||
                        UITools.isTablet(owner));
    }

    protected AppointmentsViewPagerAdapter appointmentsViewPagerAdapter;
    /**
     * May be called before the view exists; onCreateView then installs the stored adapter on the
     * pager itself.
     */
    public void setAppointmentsViewPagerAdapter(AppointmentsViewPagerAdapter appointmentsViewPagerAdapter) {
        this.appointmentsViewPagerAdapter = appointmentsViewPagerAdapter;
        if (this.appointmentsPager != null)
            this.appointmentsPager.setAdapter(appointmentsViewPagerAdapter);
    }
    public void setOwner(MainActivity owner) {
        this.owner = owner;
    }

    /**
     * Index 1 is the page on screen, because the pager is always reset to item 1 after a page
     * swap.
     */
    public AppointmentsFragment getCurrentAppointmentsFragment() {
        return appointmentsViewPagerAdapter.appointmentFragments.get(1);
    }

    /**
     * Builds the pager and toolbar wiring. The dropdown fragments and the "All" operator are set
     * up only when there is no saved state.
     */
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (savedInstanceState == null) {
            operatorsFragment = new OperatorsDropDownFragment();
            operatorsFragment.setOperatorListener(this);
            allOperator.DisplayName = "All";
            allOperator.OperatorID = kAllOperator;
            calendarFragment = new CalendarFragment();
            calendarFragment.setCalendarSelectListener(this);

        }
        View v = inflater.inflate(R.layout.appointments_pager_fragment, container, false);
        appointmentsPager = v.findViewById(R.id.appointments_view_pager);
        appointmentsPager.setAdapter(appointmentsViewPagerAdapter);
        // Starts on the middle page so the user can swipe one date step in either direction.
        appointmentsPager.setCurrentItem(1);

        // Swiping is turned off in multi-operator mode; the date then changes only through taps on
        // the arrows in the title.
        if (isMultiOperatorModeActive()) {
            appointmentsPager.setPagingEnabled(false);
        }
        onPageChangeListener = new ViewPager.OnPageChangeListener() {

            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            public void onPageScrollStateChanged(int state) {
            // ignore
            }

            public void onPageSelected(int position) {
                // The scroll offset is captured before the lock check, so it is recorded even for
                // programmatic page changes.
                yScrollOnPageStart = getCurrentAppointmentsFragment().currentScrollY();
                if (listenerLock) {
                    listenerLock = false;
                    return;
                }
                onPageSelectedImpl(position);
            }
        };


        appointmentsPager.addOnPageChangeListener(onPageChangeListener);

        toolbar = getActivity().findViewById(R.id.toolbar);
        TextView titleView = toolbar.findViewById(R.id.toolbar_title);

        final ImageView accessoryImage = toolbar.findViewById(R.id.toolbar_accessory_icon);
        // Touches do nothing until the operator list has loaded. Returning false leaves the event
        // unconsumed.
        titleView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (!isAdded()) {
                    return false;
                }
                if (operators == null || operators.size() == 0) {
                    return false;
                }
                // In multi-operator mode, taps near the title's edges page to the previous or next date
                if (isMultiOperatorModeActive()) {
                    // Taps within 24dp of the left or right edge hit the arrow glyphs drawn by
                    // setMultiOperatorTitle. They page to item 0 or 2 and run the page logic after
                    // 100 ms, because the lock swallows the normal callback.
                    if (event.getX() < UITools.convertDpToPixel(24, getContext())) {
                        setCurrentItemWithListenerDelay(0, true, 100);
                    } else if (event.getX() > v.getWidth() - UITools.convertDpToPixel(24, getContext())) {
                        setCurrentItemWithListenerDelay(2, true, 100);
                    } else {
                        // A tap in the middle of the title leaves multi-operator mode and redraws
                        // the current date as single-operator pages.
                        setMultiOperatorMode(false);
                        owner.invalidateOptionsMenu();
                        updateUI(getCurrentDate());
                    }
                    return false;
                }
                toggleOperatorView();
                return false;
            }
        });
        if (accessoryImage != null) {
            // The arrow icon opens the operator dropdown only in single-operator mode; in
            // multi-operator mode it has no action.
            accessoryImage.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (!isMultiOperatorModeActive()) {
                        toggleOperatorView();
                    }
                    return false;
                }
            });
        }

        // Inflated without a parent; it joins dragLayout only in startAppointmentChange, and its
        // touch listener drives all drag handling.
        dragOverlayLayout = inflater.inflate(R.layout.appointments_drag_view, null, false).findViewById(R.id.appointments_drag_view);
        View.OnTouchListener listener = createTouchListener();
        dragOverlayLayout.setOnTouchListener(listener);

        dragLayout = v.findViewById(R.id.drag_layout);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Sets the title once the activity exists, because updateHeaderTitle reaches the activity
        // through getActivity().
        updateHeaderTitle();
    }

    @Override
    protected boolean hasTitleAccessoryIcon() {
        // The dropdown arrow is shown only in single-operator mode; in multi-operator mode the
        // title shows date arrows instead.
        return !isMultiOperatorModeActive();
    }

    /**
     * In multi-operator mode the title shows the current date between arrows. Otherwise it shows
     * the stored preferred operator name, or a prompt when none is saved.
     */
    private void updateHeaderTitle() {
        if (isMultiOperatorModeActive()) {
            setMultiOperatorTitle();
        } else {
            getActivity().setTitle("");
            if (SimpleSalonSession.getPreferredOperatorName(getContext()) != null) {
                titleView.setText(SimpleSalonSession.getPreferredOperatorName(getContext()));
            } else {
                titleView.setText("Select Preferred Operator");
            }
        }
    }

    /**
     * Asks every page in the local list to redo its layout, e.g. after the column count changed.
     */
    public void updateLayouts() {
        for (AppointmentsFragment f : appointmentsFragments) {
            f.updateLayouts();
        }
    }

    /**
     * Works out the column count and date step from the current mode and orientation, then
     * re-dates all three pages. Example: landscape single mode with requestedDate the 10th gives
     * pages dated the 3rd, 10th and 17th.
     */
    public void updateUI(Date requestedDate) {

        if (isMultiOperatorModeActive()) {
            setMultiOperatorTitle();
            // One column per operator, and neighbouring pages one day apart.
            numDayViews = operators.size();
            dateIncrement = 1;
        } else {
            getActivitySafe().setTitle("");
            if (SimpleSalonSession.getPreferredOperatorName(getContext()) != null) {
                titleView.setText(SimpleSalonSession.getPreferredOperatorName(getContext()));
            } else {
                titleView.setText("Select Preferred Operator");
            }
            int orientation = getResources().getConfiguration().orientation;
            if ((orientation != Configuration.ORIENTATION_LANDSCAPE) && !UITools.isTablet(getActivitySafe())) {
                numDayViews = 1;
                dateIncrement = 1;
            } else {
                numDayViews = 7;
                dateIncrement = 7;
            }
        }
        if (requestedDate == null) {
            // A null date keeps the date of the middle page in the local list.
            requestedDate = appointmentsFragments.get(1).currentDate;
        }
        AppointmentsFragment f1 = appointmentsViewPagerAdapter.appointmentFragments.get(1);
        AppointmentsFragment f0 = appointmentsViewPagerAdapter.appointmentFragments.get(0);
        AppointmentsFragment f2 = appointmentsViewPagerAdapter.appointmentFragments.get(2);

        // Each page is told that the column count changed before it is given its new date and
        // reloads.
        f1.didChangeNumDays();
        f1.setCurrentDateAndUpdate(requestedDate);
        f0.didChangeNumDays();
        f0.setCurrentDateAndUpdate(APIUtils.addDays(requestedDate, -dateIncrement));
        f2.didChangeNumDays();
        f2.setCurrentDateAndUpdate(APIUtils.addDays(requestedDate, dateIncrement));

    }

    // A requested date that matches the currently displayed date is not kept.
    protected Date requestedRefreshDate = null;
    /**
     * A null date on either side makes isSameDate false, so the argument is stored as given, null
     * included.
     */
    public void setRequestedRefreshDate(Date requestedRefreshDate) {
        Date currentDate = getCurrentDate();
        boolean isSameDate = currentDate != null && requestedRefreshDate != null && APIUtils.isSameDay(currentDate, requestedRefreshDate);
        if (isSameDate) {
            this.requestedRefreshDate = null;
        } else {
            this.requestedRefreshDate = requestedRefreshDate;
        }
    }

    /**
     * Ordered pages [previous, current, next]. Assigned only in createAppointmentPager and
     * reshuffled by updateAppointmentsAdapter.
     */
    private List<AppointmentsFragment> appointmentsFragments;
    /**
     * A new adapter is built over the page list on every start, and the pager is set back to the
     * middle page.
     */
    public void onStart() {
        super.onStart();

        FragmentManager fm = getChildFragmentManager();
        setAppointmentsViewPagerAdapter(new AppointmentsViewPagerAdapter(fm, appointmentsFragments));
        appointmentsPager.setCurrentItem(1);



        updateLayouts();
        // If a specific date was requested, it is loaded onto the current (middle) fragment and its neighbours
        if (requestedRefreshDate != null) {
            AppointmentsFragment f1 = appointmentsViewPagerAdapter.appointmentFragments.get(1);
            AppointmentsFragment f0 = appointmentsViewPagerAdapter.appointmentFragments.get(0);
            AppointmentsFragment f2 = appointmentsViewPagerAdapter.appointmentFragments.get(2);

            f1.setAppointmentFragmentDate(requestedRefreshDate);
            f0.setAppointmentFragmentDate(APIUtils.addDays(requestedRefreshDate, -dateIncrement));
            f2.setAppointmentFragmentDate(APIUtils.addDays(requestedRefreshDate, dateIncrement));
            // Cleared so the requested date is applied only once.
            requestedRefreshDate = null;
        }

        refreshOperators();

    }

    public void onAttach(Context context) {
        super.onAttach(context);
    }



    /**
     * Leaving the screen drops any drag in progress, so no floating view or overlay survives a
     * restart.
     */
    public void onStop() {
        super.onStop();
        clearEditing();
    }

    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Asynchronous; this fragment is passed as the receiver, and the list arrives in
     * didReturnCompanyOperators.
     */
    public void refreshOperators() {
        String softCompanyID = SimpleSalonSession.getSoftCompanyID(getActivitySafe());
        new SimpleSalonMobileAPI().getOperatorsForCompany(getActivitySafe(), this, softCompanyID);
    }

    /**
     * Operators shown as columns in multi-operator mode; null until the first response, which the
     * title touch handler checks.
     */
    protected ArrayList<IOperator> operators;
    /**
     * The same operators as shown in the dropdown, with the "All" entry first in landscape or on
     * tablets.
     */
    protected List<IOperator> dropDownOperators;
    public List<IOperator> getOperators() {
        return operators;
    }


    /**
     * In multi-operator mode a column index picks the operator at that position, e.g. column 2 of
     * three operators is the third one. Columns past the list, and every column in single mode,
     * use currentOperatorID.
     */
    public String operatorIdForColumn(int column) {
        if (isMultiOperatorModeActive()) {
            if (column < operators.size()) {
                return operators.get(column).OperatorID;
            } else {
                return currentOperatorID;
            }
        } else {
            return currentOperatorID;
        }
    }
    /**
     * Shifts the page list when an edge page was selected, then redraws the date title in
     * multi-operator mode.
     */
    protected void onPageSelectedImpl(int position) {
        updateAppointmentsAdapter(position);
        if (isMultiOperatorModeActive()) {
            setMultiOperatorTitle();
        }
    }

    /**
     * Moves the pager while suppressing one onPageSelected call. With delay 0 or more, the page
     * logic runs after that many milliseconds on the Handler of the calling thread. A negative
     * delay skips it, which updateAppointmentsAdapter uses to recentre without starting another
     * shift.
     */
    public void setCurrentItemWithListenerDelay(final int item, boolean smoothScroll, int delay) {
        if (appointmentsPager == null)
            return;
        listenerLock = true;
        appointmentsPager.setCurrentItem(item, smoothScroll);
        if (delay >= 0) {
            final int finalItem = item;
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    onPageSelectedImpl(finalItem);
                }
            }, delay);
        }
    }

    @Override
    protected int getRightMenuID() {
        return R.menu.appointments_right_menu;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            case R.id.action_calendar:
                toggleCalendar();
                break;
            case R.id.action_add_appointment:
                // Starts a new appointment on the date of the page on screen, with no preset time
                // or column.
                getCurrentAppointmentsFragment().didRequestAddAppointment(null, getCurrentAppointmentsFragment().currentDate, null);
                break;

            default:
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Left gutter of 84dp before the first day column; also the x origin used when placing the
     * floating edit view.
     */
    public int getDayViewsStartX() {
        return (int)UITools.convertDpToPixel(84, getContext());
    }
    /**
     * Splits the screen width beyond the gutter across at most 7 columns. Example: 1080 px wide at
     * density 2.625 gives a 220 px gutter, and (1080 - 220) / 7 = 122 px per column. Ten operator
     * columns still divide by 7.
     */
    public int getDayViewsWidth() {
        // number of columns visible at one time will be min (7, numDayViews)
        int requiredWidth = 0;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivitySafe().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        requiredWidth = (screenWidth - getDayViewsStartX())/ Math.min(7, getNumDayViews());

        return requiredWidth;
    }

    public int getNumDayViews() {
        return numDayViews;
    }
    public int getDateIncrement() { return dateIncrement; }

    /**
     * Clears the fill-after rotation so the arrow shows at 0 degrees, and resets the stored angle
     * to match.
     */
    private void removeArrowAnimation() {
        final ImageView accessoryImage = toolbar.findViewById(R.id.toolbar_accessory_icon);
        if (accessoryImage != null) {
            accessoryImage.clearAnimation();
        }
        titleAccessoryRotation = 0;
    }

    /**
     * Turns the arrow half a turn over 500 ms, from 0 to 180 or from 180 back to 0. Fill-after
     * keeps the end angle showing.
     */
    private void rotateArrowAnimated() {
        final ImageView accessoryImage = toolbar.findViewById(R.id.toolbar_accessory_icon);
        if (accessoryImage != null) {
            AnimationSet animSet = new AnimationSet(true);
            animSet.setInterpolator(new DecelerateInterpolator());
            animSet.setFillAfter(true);
            animSet.setFillEnabled(true);
            Animation animation = new RotateAnimation(titleAccessoryRotation, (titleAccessoryRotation+180)%360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(500);
            animation.setFillAfter( true );
            animSet.addAnimation(animation);
            accessoryImage.startAnimation(animSet);
            titleAccessoryRotation = (titleAccessoryRotation+180)%360;
        }
    }

    private CalendarFragment calendarFragment;
    /**
     * Closes the calendar if it is open; otherwise opens it, first replacing the operator dropdown
     * if that is open. It then highlights the date of the page on screen. Any exception is
     * swallowed.
     */
    private void toggleCalendar() {
        try {
            if (calendarFragment.isAdded()) {
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_top, R.anim.slide_out_top);
                fragmentTransaction.remove(calendarFragment);
                fragmentTransaction.commitAllowingStateLoss();
            } else {
                if (operatorsFragment.isAdded()) {
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction().remove(operatorsFragment);
                    fragmentTransaction.setCustomAnimations(R.anim.slide_in_top, R.anim.slide_out_top);
                    fragmentTransaction.add(R.id.fragment_container, calendarFragment);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commitAllowingStateLoss();
                    // The operator dropdown was closed by this swap, so the arrow is reset to
                    // match.
                    removeArrowAnimation();
                } else {
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.slide_in_top, R.anim.slide_out_top);
                    fragmentTransaction.add(R.id.fragment_container, calendarFragment);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commitAllowingStateLoss();
                }
                AppointmentsFragment fragment = getCurrentAppointmentsFragment();
                calendarFragment.setHighlightedDate(fragment.currentDate);
            }
        } catch (Exception e) {
        }
    }
    /**
     * Closes both dropdowns without animation, hides the spinners of this fragment and every page,
     * and resets the arrow.
     */
    public void hideAllDropdowns() {
        updateFragmentSpinner(false, "");
        if (appointmentsViewPagerAdapter != null) {
            for (AppointmentsFragment f : appointmentsViewPagerAdapter.appointmentFragments) {
                f.updateFragmentSpinner(false, "");
            }
        }

        removeArrowAnimation();
        if (calendarFragment != null && calendarFragment.isAdded()) {
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            fragmentTransaction.remove(calendarFragment);
            fragmentTransaction.commitAllowingStateLoss();
        }
        if (operatorsFragment != null && operatorsFragment.isAdded()) {
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            fragmentTransaction.remove(operatorsFragment);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }
    private OperatorsDropDownFragment operatorsFragment;
    /**
     * Opens or closes the operator dropdown, replacing the calendar if that is open. The arrow
     * turns in every branch, so its angle follows the open or closed state.
     */
    private void toggleOperatorView() {
        if (operatorsFragment.isAdded()) {
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_top, R.anim.slide_out_top);
            fragmentTransaction.remove(operatorsFragment);
            fragmentTransaction.commitAllowingStateLoss();
        } else if (calendarFragment.isAdded()) {
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            fragmentTransaction.remove(calendarFragment);
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_top, R.anim.slide_out_top);
            fragmentTransaction.add(R.id.fragment_container, operatorsFragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_top, R.anim.slide_out_top);
            fragmentTransaction.add(R.id.fragment_container, operatorsFragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commitAllowingStateLoss();
        }
        rotateArrowAnimated();
    }

    protected void updateOperatorName(String name) {
        TextView titleView = toolbar.findViewById(R.id.toolbar_title);
        titleView.setText(name);
    }

    /**
     * Shows the current date between left and right triangle glyphs; the title touch handler
     * treats taps near those edges as previous and next.
     */
    protected void setMultiOperatorTitle() {
        setCenteredTitle("\u25C0       " + APIUtils.dateToHeaderFormat(getCurrentDate()) + "       \u25B6");
    }

    /**
     * "All" switches to multi-operator mode and rebuilds the pages around the current date. Any
     * other operator becomes the preferred operator, re-registers push notifications and updates
     * the title. While an appointment is being edited, that choice also moves the appointment to
     * the operator.
     */
    public void didSelectOperator(IOperator operator) {
        if (operator.OperatorID.equals(kAllOperator)) {
            setMultiOperatorMode(true);
            setMultiOperatorTitle();
            getActivity().invalidateOptionsMenu();
            if (operatorsFragment.isAdded()) {
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_top, R.anim.slide_out_top);
                fragmentTransaction.remove(operatorsFragment);
                fragmentTransaction.commitAllowingStateLoss();
            }
            updateUI(getCurrentDate());
        } else {
            currentOperatorID = operator.OperatorID;
                SimpleSalonSession.setPreferredOperatorID(getActivitySafe(), operator.OperatorID);
                SimpleSalonSession.setPreferredOperatorName(getActivitySafe(), operator.DisplayName);
                new SimpleSalonMobileAPI().registerForPushNotifications(getActivitySafe());
                TextView titleView = toolbar.findViewById(R.id.toolbar_title);
                titleView.setText(SimpleSalonSession.getPreferredOperatorName(getContext()));

                rotateArrowAnimated();

            if (operatorsFragment.isAdded()) {
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_top, R.anim.slide_out_top);
                fragmentTransaction.remove(operatorsFragment);
                fragmentTransaction.commitAllowingStateLoss();
            }

            // A non-empty VisitID means startAppointmentChange copied an appointment into the
            // working copy, so the choice reassigns it instead of reloading.
            if (editedAppointment.VisitID.length() > 0) {
                editedAppointment.OperatorID = operator.OperatorID;
                editedAppointment.didChangeOperator = true;
                new SimpleSalonMobileAPI().moveVisit(getActivitySafe(), this, editedAppointment);
            } else {
                refreshAllAppointments();
            }
        }
    }

    /**
     * Passes the values straight to GregorianCalendar, whose month field counts from 0 (January is
     * 0).
     */
    public void didSelectDate(int year, int monthOfYear, int dayOfMonth) {
        if (calendarFragment.isAdded()) {
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_top, R.anim.slide_out_top);
            fragmentTransaction.remove(calendarFragment);
            fragmentTransaction.commitAllowingStateLoss();
        }
        GregorianCalendar cal = new GregorianCalendar(year, monthOfYear, dayOfMonth);
        Date date = cal.getTime();
        // The working copy's date is always overwritten, but it is only flagged as changed when an
        // appointment is actually being edited.
        editedAppointment.Date = APIUtils.stringFromVisitDate(date);
        if (editedAppointment.VisitID.length() > 0) {
            editedAppointment.didChangeDays = true;
        }
        setCurrentDate(date);
    }


    /**
     * Returns the middle page's date, or null until an adapter with all three pages exists.
     */
    public Date getCurrentDate() {
        if (appointmentsViewPagerAdapter != null && appointmentsViewPagerAdapter.appointmentFragments != null && appointmentsViewPagerAdapter.appointmentFragments.size() >= 3)
            return appointmentsViewPagerAdapter.appointmentFragments.get(1).currentDate;
        else
            return null;
    }

    /**
     * Re-dates the middle page and places its neighbours one date step either side. Example: the
     * 10th with step 7 gives the 3rd and the 17th.
     */
    public void setCurrentDate(Date date) {
        if (appointmentsViewPagerAdapter != null && appointmentsViewPagerAdapter.appointmentFragments != null) {
            AppointmentsFragment f1 = appointmentsViewPagerAdapter.appointmentFragments.get(1);
            AppointmentsFragment f0 = appointmentsViewPagerAdapter.appointmentFragments.get(0);
            AppointmentsFragment f2 = appointmentsViewPagerAdapter.appointmentFragments.get(2);

            f1.setCurrentDateAndUpdate(date);
            f0.setCurrentDateAndUpdate(APIUtils.addDays(date, -dateIncrement));
            f2.setCurrentDateAndUpdate(APIUtils.addDays(date, dateIncrement));
            if (isMultiOperatorModeActive()) {
                setMultiOperatorTitle();
            }
        }
    }


    /**
     * Drops the floating view and overlay. Each removal is wrapped so that a view which is already
     * gone does not stop the reset. The new working copy ends the editing state that
     * didSelectOperator checks.
     */
    protected void endDraggingSession() {
        dragType = kDragTypeNone;
        try {
            dragLayout.removeView(dragOverlayLayout);
        } catch (Exception e) {
        }
        try {
            dragLayout.removeView(editedAppointmentView);
        } catch (Exception e) {
        }
        editedAppointmentView = null;
        editedAppointment = new IVisit();
    }

    /**
     * Listener for the overlay, which covers the page during an edit. It returns true for every
     * event, so touches do not reach the pages underneath.
     */
    protected View.OnTouchListener createTouchListener()
    {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int eventaction = event.getAction();

                final AppointmentsFragment fragment = getCurrentAppointmentsFragment();
                float newX,newY;
                float yVelocity = 0;

                // The mask strips the pointer index, so secondary-pointer actions fall to the
                // default case.
                switch (eventaction & MotionEvent.ACTION_MASK) {

                    case MotionEvent.ACTION_CANCEL:
                        dragLocked = false;
                        lastXTouch = 0;
                        lastYTouch = 0;
                        // falls through: a cancel is handled like a new touch
                    case MotionEvent.ACTION_DOWN:
                    {

                        dragLocked = false;
                        // Hit-tests in order: top handle, bottom handle, then body. A touch
                        // outside all three ends the edit, so tapping elsewhere cancels it.
                        if (editedAppointmentView != null) {
                            FrameLayout topRL = editedAppointmentView.findViewById(R.id.appointment_editing_rl);
                            CircleView topCircle = topRL.findViewById(R.id.top_handle);
                            CircleView bottomCircle = topRL.findViewById(R.id.bottom_handle);

                            if (AppointmentsFragment.isInsideView(topCircle, event.getX(), event.getY(), true, handleSelectTolerance)) {
                                dragType = kDragTypeTop;
                            } else if (AppointmentsFragment.isInsideView(bottomCircle, event.getX(), event.getY(), true, handleSelectTolerance)) {
                                dragType = kDragTypeBottom;
                            } else if (AppointmentsFragment.isInsideView(editedAppointmentView, event.getX(), event.getY(), false, 0)) {
                                dragType = kDragTypeAll;
                            } else {
                                endDraggingSession();
                            }
                        } else {
                            dragType = kDragTypeNone;
                            lastXTouch = 0;
                            lastYTouch = 0;
                        }
                        // The reference point is cleared on every down so the first move records a
                        // fresh one.
                        lastXTouch = 0;
                        lastYTouch = 0;
                    }
                    break;

                    // Lifting the finger commits the change. endAppointmentChange zeroes the
                    // reference point, so the fall-through move handling only re-takes the point
                    // and hit-tests again.
                    case MotionEvent.ACTION_UP:
                        if (dragLocked) {
                            dragLocked = false;
                            endAppointmentChange();
                        } else if (editedAppointmentView != null) {
                            endAppointmentChange();
                        }
                        // falls through to the move handling
                    case MotionEvent.ACTION_MOVE:
                        // After a page switch, or once the edit has ended, moves are ignored.
                        if (dragLocked || editedAppointmentView == null) {
                            break;
                        } else if (lastXTouch == 0 && lastYTouch == 0) {
                            lastXTouch = event.getX();
                            lastYTouch = event.getY();

                            FrameLayout topRL = editedAppointmentView.findViewById(R.id.appointment_editing_rl);
                            CircleView topCircle = topRL.findViewById(R.id.top_handle);
                            CircleView bottomCircle = topRL.findViewById(R.id.bottom_handle);

                            if (AppointmentsFragment.isInsideView(topCircle, event.getX(), event.getY(), true, handleSelectTolerance)) {
                                dragType = kDragTypeTop;
                            } else if (AppointmentsFragment.isInsideView(bottomCircle, event.getX(), event.getY(), true, handleSelectTolerance)) {
                                dragType = kDragTypeBottom;
                            } else if (AppointmentsFragment.isInsideView(editedAppointmentView, event.getX(), event.getY(), false, 0)) {
                                dragType = kDragTypeAll;
                            }
                            break;
                        }

                        // Finger deltas are added to the view's start position. Example: start x
                        // 220 and a 150 px drag left give newX 70.
                        float dx = (event.getX() - lastXTouch);
                        float dy = (event.getY() - lastYTouch);
                        newX = dx + editedAppointmentStartX;
                        newY = dy + editedAppointmentStartY;
                        // After more than 5 moves, dragging over half the view past the left edge
                        // takes the appointment to the previous date step and pages left. Example:
                        // a 122 px wide view switches once newX < -61. The drag then locks until
                        // the finger lifts.
                        if (dragEventCount > 5 && newX < -(editedAppointmentView.getWidth()/2)) {
                            Date newDate = APIUtils.addDays(fragment.currentDate, -dateIncrement);
                            editedAppointment.Date = APIUtils.stringFromVisitDate(newDate);
                            editedAppointment.didChangeDays = true;
                            dragLocked = true;
                            dragEventCount = 0;
                            setCurrentItemWithListenerDelay(0, true, 300);
                        } else if (dragEventCount > 5 && newX > fragment.appointmentsLayout.getWidth() - editedAppointmentView.getWidth() / 2) {
                            Date newDate = APIUtils.addDays(fragment.currentDate, dateIncrement);
                            editedAppointment.Date = APIUtils.stringFromVisitDate(newDate);
                            editedAppointment.didChangeDays = true;
                            dragLocked = true;
                            dragEventCount = 0;
                            setCurrentItemWithListenerDelay(2, true, 300);
                        }

                        dragEventCount++;

                        // Auto-scroll step in pixels per move event while a handle or the body is
                        // held at an edge.
                        int speed = 15;
                        switch (dragType) {
                            case kDragTypeTop:
                                // Above the content top, the page scrolls up by at most 15 px or
                                // the remaining scroll, and the view grows by the same amount.
                                // Otherwise height is startHeight - dy with Y following the
                                // finger; e.g. start 184 and dy -46 give 230.
                                newY = editedAppointmentStartY + dy;
                                if (newY < fragment.getScrollContentView().getY()) {
                                    // shift up
                                    int amountShifted = (int)Math.min(speed, fragment.currentScrollY());
                                    fragment.smoothScrollAllBy(-amountShifted);
                                    editedAppointmentStartHeight = editedAppointmentStartHeight + amountShifted;
                                    editedAppointmentView.getLayoutParams().height = editedAppointmentView.getHeight() + amountShifted;
                                    editedAppointmentView.requestLayout();
                                    break;
                                } else {
                                    // Keep within minimum bounds
                                    if (editedAppointmentStartHeight - dy <= UITools.convertDpToPixel(46, getContext())) {
                                        break;
                                    }
                                    editedAppointmentView.getLayoutParams().height = (int)(editedAppointmentStartHeight - dy);
                                    editedAppointmentView.requestLayout();
                                    editedAppointmentView.setY(newY);
                                }
                                break;

                            case kDragTypeBottom:
                                // Bottom edge position. Near the bottom of the content, the page
                                // scrolls down 15 px and the view moves up 15 px while growing 15
                                // px, so its top stays on the same slot.
                                newY = editedAppointmentStartY + editedAppointmentStartHeight + dy;
                                if (newY > fragment.getScrollContentView().getY() + fragment.getScrollContentView().getHeight() - 46) {
                                    // shift down
                                    fragment.smoothScrollAllBy(speed);
                                    editedAppointmentStartY = editedAppointmentStartY - speed;
                                    editedAppointmentStartHeight = editedAppointmentStartHeight + speed;
                                    editedAppointmentView.setY(editedAppointmentView.getY() - speed);
                                    editedAppointmentView.getLayoutParams().height = editedAppointmentView.getHeight() + speed;
                                    editedAppointmentView.requestLayout();
                                    break;
                                } else {
                                    // Height follows the finger, with one 46dp slot as the
                                    // minimum. Example: start height 184 and dy 30 give 214.
                                    int newHeight = (int)(newY - editedAppointmentStartY);
                                    // Keep within minimum bounds
                                    newHeight = Math.max((int)UITools.convertDpToPixel(46, getContext()), newHeight);

                                    editedAppointmentView.getLayoutParams().height = newHeight;
                                    editedAppointmentView.requestLayout();
                                }
                                break;

                            case kDragTypeAll:
                                // Clamps the body inside the scroll content vertically. It scrolls
                                // up only when there is scroll left and scrolls down at the
                                // bottom; yVelocity stays 0 in between, so the scroll call then
                                // does nothing.
                                if (newY <= fragment.getScrollContentView().getY()) {
                                    if (fragment.currentScrollY() > 0) {
                                        yVelocity = -1;
                                    }
                                    newY = fragment.getScrollContentView().getY();
                                } else if (newY + editedAppointmentView.getHeight() > fragment.getScrollContentView().getY() + fragment.getScrollContentView().getHeight()) {
                                    yVelocity = 1;
                                    newY = fragment.getScrollContentView().getY() + fragment.getScrollContentView().getHeight() - editedAppointmentView.getHeight();
                                }

                                editedAppointmentView.setY(newY);
                                editedAppointmentView.setX(newX);
                                fragment.smoothScrollAllBy((int) (yVelocity*speed));
                                break;

                            case kDragTypeNone:
                                // No drag type
                                break;
                        }

                        break;

                    default:
                        break;
                }
                return true;
            }
        };
    }

    /**
     * Snaps the floating view to the grid, turns its position into start time, end time, duration,
     * day and operator, and sends a move request only if something changed.
     */
    protected void endAppointmentChange() {
        dragLayout.setPeerFrameLayout(null);

        final AppointmentsFragment fragment = getCurrentAppointmentsFragment();
        fragment.ensureDateHeaderAtFront();
        // Without a page or loaded data, rows cannot be mapped to times, so the edit is abandoned.
        if (fragment == null || fragment.loadedData == null) {
            endDraggingSession();
            return;
        }
        if (editedAppointmentView == null) {
            return;
        }

        if (dragType == kDragTypeTop) {
            // Snaps the top edge and changes the height by the same offset so the bottom stays
            // put. Example: Y 103 snaps to 92, dy -11, and height 184 becomes 195.
            float newY = fragment.snapY(editedAppointmentView.getY());
            float dy = newY - editedAppointmentView.getY();
            editedAppointmentView.setY(newY);
            float newHeight = editedAppointmentView.getLayoutParams().height - dy;

            editedAppointmentView.getLayoutParams().height = (int) newHeight;
            editedAppointmentView.requestLayout();
            editedAppointmentStartHeight = newHeight;
            editedAppointmentStartY = newY;
        } else if (dragType == kDragTypeBottom) {
            // Snaps the bottom edge and changes the height by the snap offset; the top is not
            // moved.
            float newY = fragment.snapY(editedAppointmentView.getY() + editedAppointmentView.getHeight());
            float dy = newY - (editedAppointmentView.getY() + editedAppointmentView.getHeight());
            float newHeight = editedAppointmentView.getLayoutParams().height + dy;

            editedAppointmentView.getLayoutParams().height = (int) newHeight;
            editedAppointmentView.requestLayout();
            editedAppointmentStartHeight = newHeight;
        } else {
            // A whole-body drag snaps both x and y; the new position becomes the base for any
            // further drag.
            float newY = fragment.snapY(editedAppointmentView.getY());
            float newX = fragment.snapX(editedAppointmentView.getX());
            editedAppointmentView.setY(newY);
            editedAppointmentView.setX(newX);
            editedAppointmentView.requestLayout();
            editedAppointmentStartY = newY;
            editedAppointmentStartX = newX;
            editedAppointmentStartHeight = editedAppointmentView.getHeight();
        }
        // Zeroed so the next move, including the one reached by falling through from the finger
        // lift, takes a fresh reference point.
        lastXTouch = 0;
        lastYTouch = 0;

        int firstRow = fragment.positionForY(editedAppointmentView.getY());
        int lastRow = fragment.positionForY(editedAppointmentView.getY() + editedAppointmentView.getHeight());
        // Duration is the number of rows spanned times the slot interval. Example: rows 4 to 7
        // with Interval 15 give 45, in the units of Interval.
        int duration = (lastRow - firstRow) * fragment.loadedData.Interval;

        String firstVisitTime = fragment.timeSlots.get(firstRow);
        String lastVisitTime = fragment.timeSlots.get(lastRow);
        editedAppointment.Time = IVisit.toServerTimeSlot(firstVisitTime);
        editedAppointment.EndTime = IVisit.toServerTimeSlot(lastVisitTime);
        editedAppointment.Duration = duration;

        // In multi-operator mode the column picks the operator. Otherwise it is a day offset from
        // startDisplayDate, e.g. column 2 of a week starting Monday is Wednesday.
        int dayColumn = fragment.dayIndexForX(editedAppointmentView.getX());

        Date appointmentDate;

        if (isMultiOperatorModeActive()) {
            appointmentDate = fragment.currentDate;
            if (dayColumn < operators.size()) {
                IOperator op = operators.get(dayColumn);
                if (!op.OperatorID.equals(editedAppointment.OperatorID)) {
                    editedAppointment.OperatorID = op.OperatorID;
                    editedAppointment.didChangeOperator = true;
                }
            }
        } else {
            appointmentDate = APIUtils.addDays(fragment.startDisplayDate, dayColumn);
        }

        // The day is flagged as changed only when the original date is known and differs.
        if (editedAppointment.visitDate != null && !APIUtils.isSameDay(appointmentDate, editedAppointment.visitDate)) {
            editedAppointment.Date = APIUtils.stringFromVisitDate(appointmentDate);
            editedAppointment.didChangeDays = true;
        }

        // Sent when the day, the time or the operator changed; otherwise no request is sent.
        if (editedAppointment.updateDateValues() || editedAppointment.didChangeOperator) {
            if (!editedAppointment.didChangeDays) {
                // not shown when the visit moves to another day
                fragment.updateFragmentSpinner(true, "Moving Visit");
            }
            // The answer arrives in didReturnMoveVisit or didFailMoveVisit.
            new SimpleSalonMobileAPI().moveVisit(getActivitySafe(), this, editedAppointment);
        } else {
            Log.i("x", "Nothing changed, so no api call made");
        }
    }


    /**
     * Runs the main logic of selecting & moving an appointment.
     * Sets edit mode, and augments fields.
     * @param row
     * @param day
     * @param editedAppointmentOriginal   The appointment data currently associated with the tapped view
     */
    protected void startAppointmentChange(int row, int day, final IVisit editedAppointmentOriginal) {

        // An overlay that already has a parent means an edit is in progress, so a second start is
        // ignored.
        if (dragOverlayLayout.getParent() != null) {
            return;
        }

        editedAppointmentView = getActivitySafe().getLayoutInflater().inflate(R.layout.appointment_editing, null, false);
        FrameLayout previewFrameLayout = editedAppointmentView.findViewById(R.id.appointment_editing_rl);
        FrameLayout contentLayout = previewFrameLayout.findViewById(R.id.appointment_content_layout);
        CircleView topCircle = previewFrameLayout.findViewById(R.id.top_handle);
        CircleView bottomCircle = previewFrameLayout.findViewById(R.id.bottom_handle);
        TextView visitTypeLabel = previewFrameLayout.findViewById(R.id.visit_type_label);
        TextView visitClientLabel = previewFrameLayout.findViewById(R.id.visit_client_label);

        AppointmentsFragment fragment = getCurrentAppointmentsFragment();
        IVisitType visitType = fragment.loadedData.getVisitType(editedAppointmentOriginal.VisitTypeID);
        IClient client = fragment.loadedData.getClient(editedAppointmentOriginal.ClientID);

        String colorString = visitType.DisplayColour;

        // Only a six-character colour is applied, with an opaque FF alpha prefix added; a value
        // that fails to parse is logged and the default background stays.
        if (colorString != null && colorString.length() == 6) {
            try {
                int backgroundColor = Color.parseColor("#FF" + colorString);
                contentLayout.setBackgroundColor(backgroundColor);
                topCircle.setCircleColor(backgroundColor);
                bottomCircle.setCircleColor(backgroundColor);
            } catch (IllegalArgumentException e) {
                Log.i("x", "illegal color value: " + colorString);
            }
        }

        // Tasks show the visit type name as the main label and leave the type label blank.
        String clientName = editedAppointmentOriginal.IsTask?visitType.Name:client.FullName(fragment.loadedData.NameDisplay);
        visitClientLabel.setText(clientName);
        visitTypeLabel.setText(editedAppointmentOriginal.IsTask?"":visitType.Name);

        // Must come before reading getLayoutParams below: a view inflated without a parent has no
        // layout params until it is added.
        dragLayout.addView(dragOverlayLayout);
        dragLayout.addView(editedAppointmentView);
        dragLayout.setPeerFrameLayout(dragOverlayLayout);
        int viewHeight = editedAppointmentOriginal.Duration;
        // Height is whole slots times 46dp. Example: Duration 60 and Interval 15 give 4 slots; the
        // integer division turns 50/15 into 3 slots.
        viewHeight = viewHeight/fragment.loadedData.Interval * (int)UITools.convertDpToPixel(46, getContext());
        ViewGroup.LayoutParams layoutParams = editedAppointmentView.getLayoutParams();
        layoutParams.height = viewHeight;
        layoutParams.width = getDayViewsWidth();
        editedAppointmentView.requestLayout();
        int resultArray[] = fragment.getFirstRowAndDayForVisit(editedAppointmentOriginal);
        editedAppointmentRow = resultArray[0];
        editedAppointmentDay = resultArray[1];
        // Places the view over its column and row so it starts exactly on top of the appointment
        // cell.
        editedAppointmentStartX = getDayViewsStartX() + editedAppointmentDay * getDayViewsWidth();
        editedAppointmentStartY = fragment.yForRow(editedAppointmentRow);

        // The view is not laid out yet, so its height is the one just set.
        editedAppointmentStartHeight = viewHeight;
        editedAppointmentView.setX(editedAppointmentStartX);
        editedAppointmentView.setY(editedAppointmentStartY);

        Animation shakeAnim = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
        editedAppointmentView.startAnimation(shakeAnim);
        // The working copy takes the tapped appointment's values, and the original is kept so the
        // confirmed result can be written back into it.
        IVisit.transferVisit(editedAppointmentOriginal, editedAppointment);
        this.editedAppointmentOriginal = editedAppointmentOriginal;
        fragment.ensureDateHeaderAtFront();
    }

    /**
     * Resets all editing and touch monitoring values.
     * Removes overlay from Fragment view
     */
    private void clearEditing() {
        // Resets the touch state and removes both views when the fragment stops.
        dragLocked = false;
        lastXTouch = 0;
        lastYTouch = 0;
        dragType = kDragTypeNone;
        if (editedAppointmentView != null) {
            dragLayout.removeView(editedAppointmentView);
            editedAppointmentView = null;
        }
        dragLayout.removeView(dragOverlayLayout);
        // A fresh IVisit has no VisitID, so a later operator or date choice moves nothing.
        editedAppointment = new IVisit();
    }

    /**
     * A pending push action is handed to the activity instead of refreshing the pages.
     */
    public void refreshAllAppointments() {
        if (PushDataManager.sharedInstance.hasPendingAction()) {
            owner.handleIncomingNotification();
        } else {
            for (AppointmentsFragment f : appointmentsViewPagerAdapter.appointmentFragments) {
                f.refreshAppointments();
            }
        }
    }

    /**
     * Copies the scroll position of the page on screen (first visible row and its top offset) into
     * a new page, so it opens at the same scroll point. It returns early when no list or row
     * exists.
     */
    public void assignInitialScrollValues(AppointmentsFragment fragment) {
        if (getCurrentAppointmentsFragment() == null || getCurrentAppointmentsFragment().apptsListViews.size() <= 0) {
            return;
        }
        final AppointmentsListView listView = getCurrentAppointmentsFragment().apptsListViews.get(0);
        if (listView == null || listView.getChildAt(0) == null) {
            return;
        }
        fragment.initialScrollTopPosition = listView.getFirstVisiblePosition();
        if (listView.getChildAt(0) != null) {
            fragment.initialScrollTopY = listView.getChildAt(0).getTop();
        } else {
            fragment.initialScrollTopY = 0;
        }
    }

    public void clearAllSpinners() {
        for (AppointmentsFragment f : appointmentsViewPagerAdapter.appointmentFragments) {
            f.updateFragmentSpinner(false, "");
        }
    }


    /**
     * Static, so it is shared by every pager instance. Only the page being touch-scrolled may push
     * its scroll to the others, which stops the synced scrolls from echoing back.
     */
    protected static AppointmentsFragment allowedScrollTrigger;
    protected AbsListView allowedInternalScrollTrigger;
    /**
     * Keeps all pages and all columns within a page scrolled together.
     */
    public void assignScrollSyncListenerForAppointmentFragment(final AppointmentsFragment appointmentsFragment) {
        appointmentsFragment.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // A touch scroll marks this page and the list view being dragged as the scroll
                // source.
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    allowedScrollTrigger = appointmentsFragment;
                    allowedInternalScrollTrigger = view;
                } else if (scrollState == SCROLL_STATE_IDLE) {
                    // When scrolling stops, each other page first jumps to the same row, then is
                    // slid to the exact pixel offset in a posted runnable that runs after the
                    // current message.
                    final View firstChild = view.getChildAt(0);
                    for (final AppointmentsFragment fOtherFragment : appointmentsViewPagerAdapter.appointmentFragments) {
                        if (fOtherFragment == appointmentsFragment) {
                            continue;
                        }
                        if (allowedScrollTrigger == appointmentsFragment) {
                            // First set the positions without an animation
                            for (AppointmentsListView lv : fOtherFragment.apptsListViews) {
                                lv.setSelection(appointmentsFragment.apptsListViews.get(0).getFirstVisiblePosition());
                            }
                            if (fOtherFragment.getTimeslotsGridView() != null) {
                                fOtherFragment.getTimeslotsGridView().setSelection(appointmentsFragment.getTimeslotsGridView().getFirstVisiblePosition());
                            }

                        }
                        // Then smoothly slide the scrollview to the proper y
                        if (fOtherFragment.getScrollContentView() != null) {
                            fOtherFragment.getScrollContentView().postDelayed(new Runnable() {
                                public void run() {
                                    if (allowedScrollTrigger == appointmentsFragment && firstChild != null) {
                                        for (AppointmentsListView lv : fOtherFragment.apptsListViews) {
                                            lv.smoothScrollToPositionFromTop(appointmentsFragment.apptsListViews.get(0).getFirstVisiblePosition(), firstChild.getTop());
                                        }
                                        if (fOtherFragment.getTimeslotsGridView() != null) {
                                            fOtherFragment.getTimeslotsGridView().smoothScrollToPositionFromTop(appointmentsFragment.getTimeslotsGridView().getFirstVisiblePosition(), firstChild.getTop());
                                        }
                                    }
                                }
                            }, 0);
                        }
                    }
                }

            }

            // While this page is the source, its other list views and the time grid follow the
            // view being scrolled. If the touched view is not one of the list views, the list
            // views follow the time grid instead.
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                if (allowedScrollTrigger == appointmentsFragment) {
                    if (allowedInternalScrollTrigger == view) {
                        int index = appointmentsFragment.apptsListViews.indexOf(view);
                        if (index >= 0) {
                            View v = appointmentsFragment.apptsListViews.get(index).getChildAt(0);
                            for (AppointmentsListView lv : appointmentsFragment.apptsListViews) {
                                if (lv != view) {
                                    lv.setSelectionFromTop(view.getFirstVisiblePosition(), v.getTop());
                                }
                            }
                            if (appointmentsFragment.apptsListViews.size() > 0) {
                                appointmentsFragment.getTimeslotsGridView().setSelectionFromTop(appointmentsFragment.apptsListViews.get(index).getFirstVisiblePosition(), v.getTop());
                            }
                        } else {
                            View v = appointmentsFragment.getTimeslotsGridView().getChildAt(0);
                            for (AppointmentsListView lv : appointmentsFragment.apptsListViews) {
                                lv.setSelectionFromTop(appointmentsFragment.getTimeslotsGridView().getFirstVisiblePosition(), v.getTop());

                            }
                        }
                    }
                }
            }
        });
    }


    /*
    *
    * Networking Receivers
    *
    * */
    public void didReturnMoveVisit(IVisitMoved movedVisitResult) {
        // Copies the confirmed values back into the tapped appointment object. A day or operator
        // change needs a full reload because the appointment leaves this column or page; otherwise
        // redrawing the current page's adapters is enough.
        clearAllSpinners();
        IVisit.transferVisit(editedAppointment, editedAppointmentOriginal);
        if (editedAppointment.didChangeDays || editedAppointment.didChangeOperator) {
            // Force a refresh, in either case
            editedAppointment.didChangeDays = false;
            editedAppointment.didChangeOperator = false;
            endDraggingSession();
            refreshAllAppointments();
        } else {
            endDraggingSession();
            for (AppointmentsAdapter adapter : getCurrentAppointmentsFragment().apptAdapters) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The tapped appointment was not updated, so redrawing shows it unchanged. The floating view
     * shakes and stays, so the edit session continues.
     */
    public void didFailMoveVisit(String errorMsg) {
        clearAllSpinners();
        if (editedAppointmentView != null) {
            Animation shakeAnim = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
            editedAppointmentView.startAnimation(shakeAnim);
                for (AppointmentsAdapter adapter : getCurrentAppointmentsFragment().apptAdapters) {
                    adapter.notifyDataSetChanged();
                }

            // Messages of one character or less are not shown, and a leading '|' is removed first.
            if (errorMsg != null && errorMsg.length() > 1) {
                if (errorMsg.charAt(0) == '|') {
                    // A leading '|' is stripped before the message is shown
                    errorMsg = errorMsg.substring(1);
                    showMessage("", errorMsg);
                } else {
                    showMessage("", errorMsg);
                }
            }
        }
    }

    /**
     * Both lists get every company operator in order; landscape and tablets also get the "All"
     * entry first in the dropdown. The operators are cached, the title is refreshed, and the pages
     * reload.
     */
    public void didReturnCompanyOperators(List<IOperator> companyOperators) {
        operators = new ArrayList<IOperator>();
        dropDownOperators = new ArrayList<IOperator>();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ||
                UITools.isTablet(getActivitySafe())) {
            dropDownOperators.add(allOperator);
        }
        if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ||
            UITools.isTablet(getActivitySafe())
         ) {
            for (IOperator op: companyOperators) {
                operators.add(op);
                dropDownOperators.add(op);
            }
        } else {
            operators.addAll(companyOperators);
            dropDownOperators.addAll(companyOperators);
        }
        operatorsFragment.setOperators(dropDownOperators);
        for (IOperator op: companyOperators) {
            WebServiceCache.sharedInstance.addOperatorToCache(op);
        }

        updateHeaderTitle();

        refreshAllAppointments();
    }

    /**
     * Reaching page 0 adds a page one date step earlier at the front and drops the last; reaching
     * the last page does the opposite. The pager then jumps back to the middle. Example with step
     * 7: pages 10, 17, 24, swiping to 10 gives 3, 10, 17.
     */
    public void updateAppointmentsAdapter(int pageNumber) {
        if (pageNumber == 0) {
            AppointmentsFragment lastAppointment = appointmentsFragments.get(0);
            Date dateToSet = APIUtils.addDays(lastAppointment.getAppointmentFragmentDate(), -getDateIncrement());
            AppointmentsFragment fragment = new AppointmentsFragment();
            fragment.setParentPagerFragment(this);
            fragment.setAppointmentFragmentDate(dateToSet);
            Bundle myArgs = owner.getIntent().getExtras();
            fragment.setArguments(myArgs);
            // The new page starts at the current page's scroll point before it is inserted.
            assignInitialScrollValues(fragment);
            appointmentsFragments.add(0, fragment);
            AppointmentsFragment lastFragment = appointmentsFragments.remove(appointmentsFragments.size() - 1);
            // The dropped page loses its parent and scroll listener, so it no longer takes part in
            // scroll sync.
            lastFragment.setParentPagerFragment(null);
            lastFragment.setOnScrollListener(null);


            setAppointmentsViewPagerAdapter(appointmentsViewPagerAdapter);
            // Recentres with a negative delay; the lock swallows the resulting selection, so no
            // second shift starts.
            setCurrentItemWithListenerDelay(1, false, -1);
            appointmentsFragments.get(1).refreshAppointments();
        } else if (pageNumber == appointmentsFragments.size() - 1){
            AppointmentsFragment lastAppointment = appointmentsFragments.get(pageNumber);
            Date dateToSet = APIUtils.addDays(lastAppointment.getAppointmentFragmentDate(), getDateIncrement());
            AppointmentsFragment fragment = new AppointmentsFragment();
            fragment.setParentPagerFragment(this);
            fragment.setAppointmentFragmentDate(dateToSet);
            Bundle myArgs = owner.getIntent().getExtras();
            fragment.setArguments(myArgs);
            assignInitialScrollValues(fragment);
            AppointmentsFragment lastFragment = appointmentsFragments.remove(0);
            lastFragment.setParentPagerFragment(null);
            lastFragment.setOnScrollListener(null);
            appointmentsFragments.add(fragment);
            setAppointmentsViewPagerAdapter(appointmentsViewPagerAdapter);
            setCurrentItemWithListenerDelay(1, false, -1);
            appointmentsFragments.get(1).refreshAppointments();
        }
    }



    /**************************
     *                        *
     *   Construction Methods *
     *                        *
     **************************/
    public static AppointmentsPagerFragment createAppointmentPager(MainActivity owner, Date requestedDate, boolean inMultiOperatorMode, List<IOperator> operators) {
        if (owner.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT &&
                !UITools.isTablet(owner)) {
            return createAppointmentPager(owner, requestedDate, false, 1, 1);
        } else if (inMultiOperatorMode) {
            return createAppointmentPager(owner, requestedDate, true, operators.size(), 1);
        } else {
            return createAppointmentPager(owner, requestedDate, false, 7, 7);
        }
    }

    /**
     * Builds the pager and its three pages dated one step apart around requestedDate, which
     * defaults to now. The column count and step are stored both in fields and in the arguments
     * bundle.
     */
    public static AppointmentsPagerFragment createAppointmentPager(MainActivity owner, Date requestedDate, boolean inMultiOperatorMode, int numDays, int dateIncrement) {
        if (requestedDate == null) {
            requestedDate = new Date();
        }
        AppointmentsPagerFragment fragment = new AppointmentsPagerFragment();
        fragment.numDayViews = numDays;
        fragment.dateIncrement = dateIncrement;
        fragment.isMultiOperatorMode = inMultiOperatorMode;
        Bundle myArgs = new Bundle();
        myArgs.putInt("kNumDayViews", numDays);
        myArgs.putInt("kDateIncrement", dateIncrement);
        fragment.setArguments(myArgs);

        AppointmentsFragment fragment1 = new AppointmentsFragment();
        fragment1.setParentPagerFragment(fragment);
        fragment1.setAppointmentFragmentDate(requestedDate, numDays);

        AppointmentsFragment fragment2 = new AppointmentsFragment();
        fragment2.setParentPagerFragment(fragment);
        fragment2.setAppointmentFragmentDate(APIUtils.addDays(requestedDate, dateIncrement), numDays);

        AppointmentsFragment fragment0 = new AppointmentsFragment();
        fragment0.setParentPagerFragment(fragment);
        fragment0.setAppointmentFragmentDate(APIUtils.addDays(requestedDate, -dateIncrement), numDays);

        fragment.appointmentsFragments = new ArrayList<>();

        fragment.appointmentsFragments.add(fragment0);
        fragment.appointmentsFragments.add(fragment1);
        fragment.appointmentsFragments.add(fragment2);

        fragment.setOwner(owner);

        return fragment;
    }



}
