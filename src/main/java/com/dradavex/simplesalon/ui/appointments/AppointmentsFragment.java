/*
 * Shows a salon schedule as a grid: a column of time slots next to one scrolling list per column,
 * where a column is a day or, in multi-operator mode, an operator for a single date.
 * refreshAppointments asks SimpleSalonMobileAPI for visits, passing this fragment as the listener,
 * and didReturnAppointments sorts the returned visits and rosters into per-column lists, rebuilds
 * the time slots and notifies the adapters. The parent pager fragment supplies the column count,
 * column width, operator list, current operator and mode, and this class reads them on almost
 * every call. A Handler timer redraws the current-time line every five seconds between resume and
 * pause. Cell taps, long presses and slick accept or reject requests arrive through the listener
 * methods and open activities, dialogs or SlickManager calls.
 */
package com.dradavex.simplesalon.ui.appointments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dradavex.simplesalon.R;
import com.dradavex.simplesalon.api.APIUtils;
import com.dradavex.simplesalon.api.SimpleSalonMobileAPI;
import com.dradavex.simplesalon.api.SlickManager;
import com.dradavex.simplesalon.model.IAppointment;
import com.dradavex.simplesalon.model.IClient;
import com.dradavex.simplesalon.model.IOperator;
import com.dradavex.simplesalon.model.IRoster;
import com.dradavex.simplesalon.model.IRosterType;
import com.dradavex.simplesalon.model.IVisit;
import com.dradavex.simplesalon.session.SimpleSalonSession;
import com.dradavex.simplesalon.ui.appointments.addAppointment.AddAppointmentActivity;
import com.dradavex.simplesalon.ui.appointments.visitDetails.VisitDetailsActivity;
import com.dradavex.simplesalon.ui.appointments.visitDetails.VisitDetailsForm;
import com.dradavex.simplesalon.ui.common.Constants;
import com.dradavex.simplesalon.ui.common.SSFragment;
import com.dradavex.simplesalon.ui.common.UITools;
import com.dradavex.simplesalon.ui.main.MainActivity;
import com.dradavex.simplesalon.ui.main.SimpleSalonApplication;
import com.dradavex.simplesalon.ui.slick.SlickApprovalListener;
import com.dradavex.simplesalon.ui.slick.SlickPopupWindow;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshHorizontalScrollView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * One fragment covers one date window; its column state lives in parallel lists that must stay the
 * same length as getNumDayViews(), which didChangeNumDays restores.
 */
public class AppointmentsFragment extends SSFragment implements AppointmentListener, SlickApprovalListener,
PullToRefreshHorizontalScrollView.PullToRefreshDelegate {

	/**
	 * Every layout and data method reads this, so it must be set before onCreateView runs.
	 */
	protected AppointmentsPagerFragment parentPagerFragment;

	private View rootView;
	protected FrameLayout appointmentsLayout;
	protected FrameLayout dateHeaderView;
	/**
	 * Labels are placed by hand in a FrameLayout, one per column, in the same order as
	 * apptsListViews.
	 */
	protected List<TextView> dateHeaderLabels = new ArrayList<TextView>();
	protected PullToRefreshHorizontalScrollView scrollView;
	protected LinearLayout scrollViewContentLayout;
	/**
	 * Index i here pairs with index i in apptAdapters and in appointmentsGrid; didChangeNumDays
	 * adds and removes at the end of both lists together to keep them paired.
	 */
	protected List<AppointmentsListView> apptsListViews = new ArrayList<AppointmentsListView>();
	protected AppointmentsListView timeslotsListView;
	protected List<IVisit> appointments = new ArrayList<IVisit>();
	/**
	 * One visit list per column, holding a day's visits or an operator's visits; rosterGrid below
	 * follows the same indexing.
	 */
	protected List<List<IVisit>> appointmentsGrid = new ArrayList<List<IVisit>>();
	protected List<List<IRoster>> rosterGrid = new ArrayList<List<IRoster>>();
	protected List<AppointmentsAdapter> apptAdapters = new ArrayList<AppointmentsAdapter>();
	protected TimeSlotsAdapter timeSlotsAdapter;
	/**
	 * timeSlots ("HH:mm", 24-hour), timeSlots12Hr ("hh:mm AM") and timeSlotDates are filled
	 * together by loadTimeSlots, so one row index works across all three.
	 */
	protected List<String> timeSlots = new ArrayList<String>();
	protected List<String> timeSlots12Hr = new ArrayList<String>();
	protected List<Date> timeSlotDates = new ArrayList<Date>();
	protected IAppointment loadedData;
	protected int initialScrollTopPosition = 0;
	protected int initialScrollTopY = 0;
	protected Date startDisplayDate;
	protected Date endDisplayDate;
	protected Date currentDate;
	/**
	 * Set by the pull gesture and cleared when the request succeeds or fails, so the refresh
	 * indicator is closed and the loading spinner is skipped.
	 */
	protected boolean isPullDownRefresh;
	private SlickPopupWindow slickPopupWindow;
	/**
	 * Kept so that the scroll to a pending visit can report an idle state to the same listener the
	 * lists use.
	 */
	protected AbsListView.OnScrollListener listViewScrollListener;
	Handler timerHandler = new Handler();
	/**
	 * Reschedules itself every 5000 ms; onPause removes it, and onResume removes it before posting
	 * so two copies never run at once.
	 */
	Runnable timerRunnable = new Runnable() {

		@Override
		public void run() {
			if ( timerHandler != null) {
				updateTimer();
				timerHandler.postDelayed(this, 5000);
			}
		}
	};

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(null);
	}

	@Override
	public Context getContext() {
		if (super.getContext() != null) {
			return super.getContext();
		}
		return SimpleSalonApplication.context;
	}

	@Override
	public boolean isReadyForRefresh() {
		return (apptsListViews != null && apptsListViews.size() > 0) && currentScrollY() <= 0;
	}

	@Override
	public boolean isHorizontalScrollAllowed() {
		if (parentPagerFragment.isMultiOperatorModeActive()) {
			return true;
		}
		return false;
	}

	public int getNumDayViews() {
		return parentPagerFragment.getNumDayViews();
	}

	public int getDateIncrement() {
		return parentPagerFragment.getDateIncrement();
	}

	public Date getAppointmentFragmentDate() {
		return currentDate;
	}

	public boolean isCurrent() {
		if (parentPagerFragment != null && parentPagerFragment.getCurrentAppointmentsFragment() == this) {
			return true;
		}
		return false;
	}

	public boolean isAlive() {
		if (parentPagerFragment != null && parentPagerFragment.isAdded() && this.isAdded()) {
			return true;
		}
		return false;
	}

	public void setAppointmentFragmentDate(Date d) {
		setAppointmentFragmentDate(d, getNumDayViews());
	}

	/**
	 * For a week view with numDays 7, the window starts at APIUtils.priorMonday(d) and ends six
	 * days later; for a single day the start and the end are both d. currentDate always keeps d
	 * itself.
	 */
	public void setAppointmentFragmentDate(Date d, int numDays) {
		if (numDays > 1) {
			currentDate = d;
			startDisplayDate = APIUtils.priorMonday(d);
			endDisplayDate = APIUtils.addDays(startDisplayDate, numDays - 1);
		} else {
			currentDate = d;
			startDisplayDate = d;
			endDisplayDate = d;
		}
	}

	public void setParentPagerFragment(AppointmentsPagerFragment fragment) {
		parentPagerFragment = fragment;
	}

	/**
	 * Rebuilds the grids as empty lists for the new column count, then grows or trims the header
	 * labels and day lists from the end. The grids stay empty until the next didReturnAppointments
	 * fills them.
	 */
	public void didChangeNumDays() {
		appointmentsGrid.clear();
		for (int i = 0; i < getNumDayViews(); i++) {
			appointmentsGrid.add(new ArrayList<IVisit>());
		}
		rosterGrid.clear();
		for (int i = 0; i < getNumDayViews(); i++) {
			rosterGrid.add(new ArrayList<IRoster>());
		}
		if (dateHeaderLabels.size() < getNumDayViews()) {
			for (int i = dateHeaderLabels.size(); i < getNumDayViews(); i++) {
				createHeaderLabel();
			}
		} else if (dateHeaderLabels.size() > getNumDayViews()) {
			int numToRemove = dateHeaderLabels.size() - getNumDayViews();
			for (int i = 0; i < numToRemove; i++) {
				TextView v = dateHeaderLabels.get(dateHeaderLabels.size() - 1);
				dateHeaderLabels.remove(v);
				dateHeaderView.removeView(v);
			}
		}
		if (apptsListViews.size() < getNumDayViews()) {
			for (int i = apptsListViews.size(); i < getNumDayViews(); i++) {
				createDayView(i);
			}
		} else if (apptsListViews.size() > getNumDayViews()) {
			int numToRemove = apptsListViews.size() - getNumDayViews();
			for (int i = 0; i < numToRemove; i++) {
				// Removing the adapter in the same step as its list view keeps the two lists
				// index-aligned.
				apptAdapters.remove(apptAdapters.size() - 1);
				AppointmentsListView v = apptsListViews.get(apptsListViews.size() - 1);
				apptsListViews.remove(v);
				scrollViewContentLayout.removeView(v);
			}
		}
		// Reapplies the column width to every list and repositions the header labels for the new
		// count.
		updateLayouts();
	}

	private void createHeaderLabel() {
		Context context = getContext();
		// getContext already falls back to the application context, so this branch only repeats
		// that fallback.
		if (context == null) {
			context = SimpleSalonApplication.context;
		}
		TextView label = new TextView(context);
		label.setTextColor(Color.BLACK);
		label.setTextSize(14.0f);
		label.setGravity(Gravity.CENTER);
		dateHeaderLabels.add(label);
		dateHeaderView.addView(label);
	}

	public void updateLayouts() {
		for (int i = 0; i < apptsListViews.size(); i++) {
			AppointmentsListView lView = apptsListViews.get(i);
			LinearLayout.LayoutParams scParams = new LinearLayout.LayoutParams(parentPagerFragment.getDayViewsWidth(),
					LinearLayout.LayoutParams.MATCH_PARENT);
			scParams.gravity = Gravity.TOP;
			lView.setLayoutParams(scParams);
		}
		updateDateHeader();
	}

	/**
	 * The adapter receives the column index so it can read its own column from appointmentsForDay
	 * and rosterForDay.
	 */
	private void createDayView(int day) {
		AppointmentsAdapter apptsAdapter = new AppointmentsAdapter(getContext(), R.layout.appointment_cell, this, day);
		apptAdapters.add(apptsAdapter);
		AppointmentsListView dayApptsListView = new AppointmentsListView(getContext());
		final ListView fListView = dayApptsListView;
		dayApptsListView.setAdapter(apptsAdapter);
		apptsAdapter.appointmentListener = this;
		apptsListViews.add(dayApptsListView);
		scrollViewContentLayout.addView(dayApptsListView);
		LinearLayout.LayoutParams scParams = new LinearLayout.LayoutParams(parentPagerFragment.getDayViewsWidth(),
				LinearLayout.LayoutParams.MATCH_PARENT);
		scParams.gravity = Gravity.TOP;
		dayApptsListView.setLayoutParams(scParams);
		dayApptsListView.setVerticalScrollBarEnabled(false);
		dayApptsListView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
		// The zero-delay post runs after the list is attached. It restores the saved scroll row
		// and offset when either is nonzero, and otherwise shows the first row.
		dayApptsListView.postDelayed(new Runnable() {
			public void run() {
				if (initialScrollTopPosition == 0 && initialScrollTopY == 0) {
					fListView.setSelection(0);
				} else {
					fListView.setSelectionFromTop(initialScrollTopPosition + 2, initialScrollTopY);
				}
			}
		}, 0);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		// The inflated root is cached. Later calls reuse it and skip all setup, so listeners, day
		// views and timer posts are created only once per instance.
		super.onCreateView(inflater, container, savedInstanceState);

		if (rootView == null) {
			rootView = inflater.inflate(R.layout.appointments, container, false);
			setHasOptionsMenu(true);
			appointmentsLayout = rootView.findViewById(R.id.appointments_layout);
			scrollView = appointmentsLayout
					.findViewById(R.id.refresh_scroll_view);

			scrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<HorizontalScrollView>() {

				@Override
				public void onRefresh(PullToRefreshBase<HorizontalScrollView> refreshView) {
					isPullDownRefresh = true;
					refreshAppointments();
				}
			});
			scrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			scrollView.setPullToRefreshDelegate(this);

			// The header view and scrollViewContentLayout must be found before createHeaderLabel
			// and createDayView, which add children to them.
			dateHeaderView = appointmentsLayout.findViewById(R.id.date_header_view);
			dateHeaderLabels.clear();
			for (int i = 0; i < getNumDayViews(); i++) {
				createHeaderLabel();
			}

			if (currentDate == null) {
				setAppointmentFragmentDate(new Date());
			}
			// Until the first server reply, rows come from the start, end and interval saved in
			// the session by an earlier didReturnAppointments.
			if (timeSlots == null || timeSlots.size() == 0) {
				loadTimeSlots(SimpleSalonSession.getRecentStartTime(getContext()),
						SimpleSalonSession.getRecentEndTime(getContext()), SimpleSalonSession.getRecentInterval(getContext()));
			}
			scrollViewContentLayout = appointmentsLayout.findViewById(R.id.scrollview_layout);


			for (int i = 0; i < getNumDayViews(); i++) {
				createDayView(i);
			}

			timeSlotsAdapter = new TimeSlotsAdapter(getContext(), this);
			timeslotsListView = rootView.findViewById(R.id.timeslot_grid);
			final ListView fTimeSlotsListView = timeslotsListView;
			timeslotsListView.setAdapter(timeSlotsAdapter);


			// Starts the timer on the first creation; onResume also reposts it.
			timerHandler.postDelayed(timerRunnable, 0);

			timeslotsListView.postDelayed(new Runnable() {
				public void run() {
					if (initialScrollTopPosition == 0 && initialScrollTopY == 0) {
						fTimeSlotsListView.setSelection(0);
					} else {
						fTimeSlotsListView.setSelectionFromTop(initialScrollTopPosition + 2, initialScrollTopY);
					}
				}
			}, 0);
			timeslotsListView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
			// The pager attaches its scroll-sync listener here, which reaches the lists through
			// setOnScrollListener.
			parentPagerFragment.assignScrollSyncListenerForAppointmentFragment(this);


			// The grids are built after the day views, one empty list per column, so adapters that
			// read before data arrives get empty columns.
			for (int i = 0; i < getNumDayViews(); i++) {
				appointmentsGrid.add(new ArrayList<IVisit>());
			}
			for (int i = 0; i < getNumDayViews(); i++) {
				rosterGrid.add(new ArrayList<IRoster>());
			}
			updateDateHeader();

		} else {
			// A View can have only one parent, so the cached root is detached from its old
			// container before the framework adds it again.
			if (rootView.getParent() != null) {
				((ViewGroup) rootView.getParent()).removeView(rootView);
			}
		}
		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (timerHandler != null) {
			timerHandler.removeCallbacks(timerRunnable);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// onPause stopped the timer, so the time line starts updating again.
		timerHandler.removeCallbacks(timerRunnable);
		timerHandler.postDelayed(timerRunnable, 0);
	}

	/**
	 * Moves every day list and the time-slot list by the same pixel distance with zero duration,
	 * so the rows stay lined up.
	 */
	public void smoothScrollAllBy(int x) {
		for (AppointmentsListView v : apptsListViews) {
			v.smoothScrollBy(x, 0);
		}
		timeslotsListView.smoothScrollBy(x, 0);
	}

	public void showAppointmentsGrid() {
		Log.i("xxx", "Appointments grid:");
		for (int i = 0; i < getNumDayViews(); i++) {
			Log.i("xxx", "  Day: " + i);
			for (IVisit v : appointmentsGrid.get(i)) {
				Log.i("xxx", "      visit: " + v.toParams());
			}
		}
	}

	/**
	 * Assumes both grids hold at least getNumDayViews() lists, as onCreateView and
	 * didChangeNumDays ensure.
	 */
	public void clearAppointmentsGrid() {
		for (int i = 0; i < getNumDayViews(); i++) {
			appointmentsGrid.get(i).clear();
			rosterGrid.get(i).clear();
		}
	}

	/**
	 * Out-of-range columns get a fresh empty list that is not stored, so callers may read it but
	 * not fill the grid through it.
	 */
	public List<IVisit> appointmentsForDay(int i) {
		if (i >= 0 && i < appointmentsGrid.size()) {
			return appointmentsGrid.get(i);
		}
		return new ArrayList<IVisit>();
	}

	public List<IRoster> rosterForDay(int i) {
		if (i >= 0 && i < rosterGrid.size()) {
			return rosterGrid.get(i);
		}
		return new ArrayList<IRoster>();
	}

	public LinearLayout getScrollContentView() {
		return scrollViewContentLayout;
	}

	public void setCurrentDateAndUpdate(Date date) {
		setAppointmentFragmentDate(date);
		updateDateHeader();
		refreshAppointments();
	}

	/**
	 * Chooses the operator and date before fetching. A pending slick item comes first, then the
	 * first visit of a pending new appointment, and otherwise the saved preferred operator is
	 * used. A pending item counts only if its date already falls inside this fragment's current
	 * window.
	 */
	public void refreshAppointments() {
		if (currentDate == null) {
			setAppointmentFragmentDate(new Date());
		}
		// determine if pending appt request is within date range for fragment
		IVisit centeredVisit = SlickManager.sharedInstance().getPendingCenteredItem();
		if (centeredVisit != null && centeredVisit.OperatorID != null && isDateWithinFragment(centeredVisit.visitDate)) {
			for (IOperator op : parentPagerFragment.operators) {
				if (op.OperatorID.equals(centeredVisit.OperatorID)) {
					parentPagerFragment.currentOperatorID = centeredVisit.OperatorID;
					SimpleSalonSession.setPreferredOperatorID(getContext(), op.OperatorID);
					SimpleSalonSession.setPreferredOperatorName(getContext(), op.DisplayName);
					parentPagerFragment.updateOperatorName(op.DisplayName);
				}
			}
			try {
				// Moves the window to the visit's own date; if its Date string fails to parse, the
				// window stays as it was.
				setAppointmentFragmentDate(APIUtils.dateFromVisitFormat(centeredVisit.Date));
				updateDateHeader();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (SimpleSalonSession.pendingNewAppointmentOption != null) {
			if (SimpleSalonSession.pendingNewAppointmentOption.visitSet.size() > 0) {
				IVisit visit = SimpleSalonSession.pendingNewAppointmentOption.visitSet.get(0);
				if (visit.OperatorID != null && isDateWithinFragment(visit.visitDate)) {
					for (IOperator op : parentPagerFragment.operators) {
						if (op.OperatorID.equals(visit.OperatorID)) {
							parentPagerFragment.currentOperatorID = visit.OperatorID;
							// The break sits inside this check, so in multi-operator mode the loop
							// keeps scanning and the saved preference is left unchanged.
							if (!parentPagerFragment.isMultiOperatorModeActive()) {
								SimpleSalonSession.setPreferredOperatorID(getContext(), op.OperatorID);
								SimpleSalonSession.setPreferredOperatorName(getContext(), op.DisplayName);
								parentPagerFragment.updateOperatorName(op.DisplayName);
								break;
							}
						}
					}
					try {
						setAppointmentFragmentDate(APIUtils.dateFromVisitFormat(visit.Date));
						updateDateHeader();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			parentPagerFragment.currentOperatorID = SimpleSalonSession.getPreferredOperatorID(getParentActivity());
		}
		// The spinner is shown only for the visible fragment and not during a pull refresh.
		if (isCurrent() && isAlive() && !isPullDownRefresh) {
			updateFragmentSpinner(true, "Loading ...");
		}
		if (isAlive()) {
			updateDateHeader();
			SimpleSalonMobileAPI api = new SimpleSalonMobileAPI();
			// Multi-operator mode requests a single date, currentDate, for every operator of the
			// preferred company. Otherwise the request covers startDisplayDate through
			// endDisplayDate for the current operator only.
			if (parentPagerFragment.isMultiOperatorModeActive()) {
				String date = APIUtils.dateToAppointmentFormat(currentDate);
				String companyID = SimpleSalonSession.getPreferredCompanyID(getContext());
				api.getAppointmentsForMultiOperatorDomeUser(getParentActivity(), this, date, date, "", "1", companyID);
			} else {
				String fromDate = APIUtils.dateToAppointmentFormat(startDisplayDate);
				String toDate = APIUtils.dateToAppointmentFormat(endDisplayDate);
				api.getAppointments(getParentActivity(), this, fromDate, toDate, parentPagerFragment.currentOperatorID, "1");
			} 
		}
	}

	public boolean hasEditedAppointmentAcrossDays() {
		if (parentPagerFragment.getCurrentAppointmentsFragment() == this &&
				parentPagerFragment.editedAppointment != null && parentPagerFragment.editedAppointment.didChangeDays) {
			return true;
		}
		return false;
	}

	/**
	 * Places each label by hand in the header FrameLayout. For example, with a column width of 200
	 * and a day-view start X of 60 in phone portrait, the offset is 30 and the labels sit at -30,
	 * 170 and 370, with a header width of 600.
	 */
	public void updateDateHeader() {
		if (!isAlive()) {
			return;
		}
		int columnWidth = parentPagerFragment.getDayViewsWidth();
		int offsetX = 0;
		int cumulativeX = 0;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT &&
				!UITools.isTablet(getParentActivity())) {
			offsetX = parentPagerFragment.getDayViewsStartX() / 2;
		}
		for (int i = 0; i < getNumDayViews(); i++) {
			// Needs at least getNumDayViews() labels; didChangeNumDays keeps that count.
			TextView label = dateHeaderLabels.get(i);
			label.setLayoutParams(new FrameLayout.LayoutParams(columnWidth, FrameLayout.LayoutParams.MATCH_PARENT));
			label.setX(cumulativeX - offsetX);
			label.setLines(2);
			cumulativeX += columnWidth;
		}
		dateHeaderView.getLayoutParams().width = cumulativeX;
		if (startDisplayDate != null) {
			int columnNum = 0;
			for (TextView label : dateHeaderLabels) {
				// With several columns, the labels show operator names in multi-operator mode or
				// dates otherwise. A single column shows the full header date for currentDate.
				if (getNumDayViews() > 1) {
					label.setTextSize(12.0f);
					if (parentPagerFragment.isMultiOperatorModeActive()) {
						if (parentPagerFragment.operators != null && columnNum < parentPagerFragment.operators.size()) {
							label.setText(parentPagerFragment.operators.get(columnNum).DisplayName);
						} else {
							label.setText("");
						}
					} else {
						Date columnDate = APIUtils.addDays(startDisplayDate, columnNum);
						String dateAndDate = APIUtils.dateToLandscapeHeaderFormat(columnDate) + "\n" + APIUtils.dayOfWeekFormat(columnDate);
						SpannableStringBuilder sb = new SpannableStringBuilder(dateAndDate);
						// The bold span starts at the newline after the date text, so only the
						// second line, the weekday, is bold.
						sb.setSpan(new StyleSpan(Typeface.BOLD), APIUtils.dateToLandscapeHeaderFormat(columnDate).length(), dateAndDate.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						label.setText(sb);
					}
					columnNum++;
				} else {
					label.setTextSize(14.0f);
					label.setText(APIUtils.dateToHeaderFormat(currentDate));
				}
			}
		} else {
			for (TextView label : dateHeaderLabels) {
				label.setText("");
			}
		}
	}

	public AppointmentsListView getApptsListView(int column) {
		return apptsListViews.get(column);
	}

	public AppointmentsListView getTimeslotsGridView() {
		return timeslotsListView;
	}

	/**
	 * Single-day and multi-operator fragments compare by calendar day with currentDate. Week views
	 * test the instant against both bounds, inclusive at each end.
	 */
	protected boolean isDateWithinFragment(Date d) {
		if (getNumDayViews() == 1 || parentPagerFragment.isMultiOperatorModeActive()) {
			return APIUtils.isSameDay(d, currentDate);
		}
		if (d.before(startDisplayDate) || d.after(endDisplayDate)) {
			return false;
		}
		return true;
	}

	@Override
	public void didFailWithError() {
		updateFragmentSpinner(false, "");
		if (isPullDownRefresh) {
			isPullDownRefresh = false;
			scrollView.onRefreshComplete();
		}
	}

	/**
	 * Clears the spinner and any pull indicator first, then buckets the reply into columns,
	 * rebuilds the time slots, updates adapters and edit state, and finally scrolls to a pending
	 * visit if one is found.
	 */
	@Override
	public void didReturnAppointments(IAppointment appointment) {
		updateFragmentSpinner(false, "");
		if (isPullDownRefresh) {
			isPullDownRefresh = false;
			scrollView.onRefreshComplete();
		}
		loadedData = appointment;
		this.appointments = appointment.Visits;

		clearAppointmentsGrid();
		if (parentPagerFragment.isMultiOperatorModeActive()) {
			// In multi-operator mode the column is the visit's operator position in
			// parentPagerFragment.operators; with operators A, B, C, a visit for B lands in column
			// 1.
			for (IVisit visit : this.appointments) {
				int colNum = 0;
				for (IOperator operator : parentPagerFragment.operators) {
					if (operator.OperatorID.equals(visit.OperatorID)) {
						break;
					}
					colNum++;
				}
				appointmentsGrid.get(colNum).add(visit);
			}

			for (IRoster roster : loadedData.Rosters) {
				int colNum = 0;
				for (IOperator operator : parentPagerFragment.operators) {
					if (operator.OperatorID.equals(roster.OperatorID)) {
						break;
					}
					colNum++;
				}
				rosterGrid.get(colNum).add(roster);
			}
		} else {
			// In day mode each visit goes to the first column whose date shares its calendar day;
			// visits outside the window are dropped.
			for (IVisit visit : this.appointments) {
				for (int day = 0; day < getNumDayViews(); day++) {
					Date date = APIUtils.addDays(startDisplayDate, day);
					if (APIUtils.isSameDay(date, visit.visitDate)) {
						appointmentsGrid.get(day).add(visit);
						break;
					}
				}
			}

			for (IRoster roster : loadedData.Rosters) {
				for (int day = 0; day < getNumDayViews(); day++) {
					Date date = APIUtils.addDays(startDisplayDate, day);
					// A roster whose Date string fails to parse is skipped for that column.
					try {
						if (APIUtils.isSameDay(date, APIUtils.dateFromVisitFormat(roster.Date))) {
							rosterGrid.get(day).add(roster);
							break;
						}
					} catch (Exception e) {
					}
				}
			}
		}
		// Saving the day's hours lets the next onCreateView draw the same rows before any data
		// arrives.
		SimpleSalonSession.setRecentDayInfo(getContext(), (float) loadedData.StartTime, (float) loadedData.EndTime, loadedData.Interval);
		loadTimeSlots((float) loadedData.StartTime, (float) loadedData.EndTime, loadedData.Interval);

		// Reassigning the listener makes every adapter report cell events to this fragment again.
		for (AppointmentsAdapter a : apptAdapters) {
			a.notifyDataSetChanged();
			a.appointmentListener = this;
		}

		timeSlotsAdapter.notifyDataSetChanged();
		if (parentPagerFragment.dragLocked) {
			parentPagerFragment.dragLocked = false;
			if (parentPagerFragment.editedAppointment != null) {
				IVisit v = new IVisit();
				IVisit.transferVisit(parentPagerFragment.editedAppointment, v);
			}
		}
		// if last edited visit exists in the updated data, point edited appointment variable to the instance 
		if (parentPagerFragment.editedAppointment != null) {
			for (IVisit nextVisit : appointment.Visits) {
				if (nextVisit.VisitID.equals(parentPagerFragment.editedAppointment.VisitID)) {
					parentPagerFragment.editedAppointment = nextVisit;
					break;
				}
			}
		}
		// scroll to the pending centered visit, or the first visit of a pending new appointment
		IVisit visit = SlickManager.sharedInstance().getPendingCenteredItem();
		if (visit == null && SimpleSalonSession.pendingNewAppointmentOption != null &&
				SimpleSalonSession.pendingNewAppointmentOption.visitSet.size() > 0) {
			visit = SimpleSalonSession.pendingNewAppointmentOption.visitSet.get(0);
		}
		// When the pending visit is found, the pending state is cleared first so later refreshes
		// don't scroll again. The scroll waits 600 ms so the rebuilt lists are laid out.
		if (visit != null && isDateWithinFragment(visit.visitDate) && this.appointments != null) {
			for (IVisit v : this.appointments) {
				if (visit.matches(v)) {
					// found visit, scroll to it
					SlickManager.sharedInstance().clearPendingItems();
					SimpleSalonSession.pendingNewAppointmentOption = null;
					// Holds {row, column}, or {-1, -1} when no slot in any column resolves to this
					// visit.
					final int[] rowAndDay = getFirstRowAndDayForVisit(v);

					scrollViewContentLayout.postDelayed(new Runnable() {
						public void run() {							
							for (AppointmentsListView apptsListView : apptsListViews) {
								apptsListView.setSelection(rowAndDay[0]);
								if (listViewScrollListener != null) {
									listViewScrollListener.onScrollStateChanged(apptsListView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
								}
							}
						}
					}, 600);
					timeslotsListView.postDelayed(new Runnable() {
						public void run() {
							timeslotsListView.setSelection(rowAndDay[0]);
						}
					}, 600);
					if (parentPagerFragment.isMultiOperatorModeActive()) {
						scrollView.postDelayed(new Runnable() {
							public void run() {								
								// Multi-operator mode also scrolls sideways to the visit's
								// operator column, at column index times column width.
								scrollView.getRefreshableView().scrollTo(rowAndDay[1] * parentPagerFragment.getDayViewsWidth(), 0);
							}
						}, 600);
					}
					break;
				}
			}
		}
	}

	@Override
	public void didReturnConfirmSlickAppointment() {
		updateFragmentSpinner(false, "");
		refreshAppointments();
		showConfirmSlickAlert();
	}

	@Override
	public void didReturnRejectSlickAppointment() {
		updateFragmentSpinner(false, "");
		refreshAppointments();
		showRejectSlickAlert();
	}

	/**
	 * Builds one row per interval from startTime to endTime, given as fractional hours, and then
	 * appends the closing time as a final row. For 9.5 to 17.25 at 15 minutes this gives 09:30,
	 * 09:45, four rows for each hour from 10 to 16, 17:00, and then 17:15.
	 */
	private void loadTimeSlots(float startTime, float endTime, int interval) {

		timeSlots.clear();
		timeSlots12Hr.clear();
		timeSlotDates.clear();
		int min = 0;
		Calendar c = GregorianCalendar.getInstance();
		int startTimeI = (int) startTime;
		int endTimeI = (int) endTime;
		// The fraction becomes minutes: 9.5 gives 30 and 17.25 gives 15.
		int startMin = Math.round((startTime - (int) startTime) * 60);
		int endMin = Math.round((endTime - (int) endTime) * 60);
		int fixedEndTime = endTimeI;
		// A partial last hour must still be visited by the loop, so the loop's end moves one hour
		// later; with a whole end hour, the loop stops before it.
		if (endMin > 0) {
			fixedEndTime = fixedEndTime + 1;
		}
		for (int i = startTimeI; i < fixedEndTime; i++) {
			String amPm = "PM";
			if (i < 12) {
				amPm = "AM";
			}
			// 12-hour display maps 0 to 12 AM, 12 to 12 PM and 13 to 1 PM.
			int hour12Hr = i % 12;
			if (hour12Hr == 0) {
				hour12Hr = 12;
			}
			int max = 60 / interval;
			if (i == startTimeI) {
				// The first hour starts at the slot holding startMin, which is 30 / 15 = 2 for
				// 9:30. In the partial end hour only the slots before endMin are kept, which is 15
				// / 15 = 1 for 17:15.
				min = (startMin / interval);
			} else {
				min = 0;
				if (i == endTimeI) {
					max = endMin / interval;
				}
			}
			for (int j = min; j < max; j++) {
				String s = String.format("%02d", i) + ":" + String.format("%02d", j * interval);
				timeSlots.add(s);
				String s12Hr = String.format("%02d", hour12Hr) + ":" + String.format("%02d", j * interval) + " " + amPm;
				timeSlots12Hr.add(s12Hr);
				c.set(Calendar.HOUR_OF_DAY, i);
				c.set(Calendar.MINUTE, j * interval);
				// Each date is today's date with the row's hour and minute, which
				// getPositionForCurrentTime compares against now.
				timeSlotDates.add(c.getTime());
			}
		}
		// The closing time is added even though no slot starts there, so it is always the last
		// row; didSelectCell refuses to book on it.
		String finalTime = String.format("%02d", endTimeI) + ":" + String.format("%02d", endMin);
		timeSlots.add(finalTime);
		String amPm = "PM";
		if (endTimeI < 12) {
			amPm = "AM";
		}
		int endHour12Hr = endTimeI % 12;
		if (endHour12Hr == 0) {
			endHour12Hr = 12;
		}
		finalTime = String.format("%02d", endHour12Hr) + ":" + String.format("%02d", endMin) + " " + amPm;
		timeSlots12Hr.add(finalTime);
		c.set(Calendar.HOUR_OF_DAY, endTimeI);
		c.set(Calendar.MINUTE, endMin);
		timeSlotDates.add(c.getTime());
	}

	/**
	 * Expects timeSlot as "HH:mm" in 24-hour time and roster times as "h:mm AM" or "h:mm PM". With
	 * AutomaticRosterOff set, slots are off by default and a covering roster of a type that is not
	 * blocked turns them on. Without it, slots are on by default and a covering blocked roster
	 * turns them off. A roster with an unknown type counts in both modes.
	 */
	protected boolean isTimeSlotRosteredOff(String timeSlot, int columnNum) {
		if (timeSlot == null || loadedData == null ||
				parentPagerFragment == null || parentPagerFragment.owner == null) {
			return false;
		}
		boolean autoAppt = loadedData.AutomaticRosterOff;
		boolean isRosteredOff = !autoAppt;
		List<IRoster> rosterVisitsForDay = rosterForDay(columnNum);
		for (int i = 0; i < rosterVisitsForDay.size(); i++) {
			IRoster roster = rosterVisitsForDay.get(i);
			IRosterType rosterType = loadedData.getRosterType(roster.RosterTypeID);
			if (rosterType == null || (loadedData.AutomaticRosterOff ? !rosterType.IsBlocked : rosterType.IsBlocked)) {
				// Only rosters for this column's operator, or for the current operator outside
				// multi-operator mode, are checked.
				if (parentPagerFragment.isMultiOperatorModeActive()) {

					if (columnNum < parentPagerFragment.operators.size() &&
							parentPagerFragment.operators.get(columnNum).OperatorID.equals(roster.OperatorID)) {

					} else {
						continue;
					}
				} else if (parentPagerFragment.currentOperatorID.equals(roster.OperatorID)) {

				} else {
					continue;
				}
				// PM times get twelve hours added after 12 is mapped to 0. For example, "1:30 PM"
				// with Duration 60 covers minutes 810 to 870, so slot "14:00", minute 840, falls
				// inside it.
				if (roster.Time.contains("PM")) {
					String rosterTime = roster.Time.replaceAll(" ", "").replaceAll("PM", "");
					String[] comps = rosterTime.split(":");
					int hour = Integer.parseInt(comps[0]);
					if (hour == 12) {
						hour = 0;
					}
					int hourToMin = (hour + 12) * 60;
					int rosterStart = hourToMin + Integer.parseInt(comps[1]);
					int rosterEnd = rosterStart + roster.Duration;

					String timeString = timeSlot.replaceAll(" ", "");
					comps = timeString.split(":");
					hour = Integer.parseInt(comps[0]);
					hourToMin = hour * 60;
					int timeSlotInt = hourToMin + Integer.parseInt(comps[1]);
					if (timeSlotInt >= rosterStart && timeSlotInt < rosterEnd) {
						return isRosteredOff;
					}
				} else {
					String rosterTime = roster.Time.replaceAll(" ", "").replaceAll("AM", "");
					String[] comps = rosterTime.split(":");
					int hour = Integer.parseInt(comps[0]);
					// "12:xx AM" maps to the hour after midnight, minute 0 plus xx.
					if (hour == 12) {
						hour = 0;
					}
					int hourToMin = hour * 60;
					int rosterStart = hourToMin + Integer.parseInt(comps[1]);
					int rosterEnd = rosterStart + roster.Duration;
					String timeString = timeSlot.replaceAll(" ", "");
					comps = timeString.split(":");
					hour = Integer.parseInt(comps[0]);
					hourToMin = hour * 60;
					int timeSlotInt = hourToMin + Integer.parseInt(comps[1]);
					if (timeSlotInt >= rosterStart && timeSlotInt < rosterEnd) {
						return isRosteredOff;
					}
				}
			}
		}
		return !isRosteredOff;
	}

	/**
	 * True when the next row shows the same visit, using the visit found for the next slot across
	 * all loaded visits; the last row never extends.
	 */
	protected boolean doesVisitExtendTimeSlotPosition(IVisit visit, int position) {
		if (position < timeSlots.size() - 1) {
			String timeSlot = timeSlots.get(position + 1);
			IVisit v = IVisit.isVisitDurationInTimeSlot(timeSlot, loadedData.Visits, loadedData.Interval);
			if (v != null && visit != null && v.VisitID != null && visit.VisitID != null && v.VisitID.equals(visit.VisitID)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Scans columns left to right and rows top to bottom, so it returns the earliest slot of the
	 * visit in the first column that holds it.
	 */
	protected int[] getFirstRowAndDayForVisit(IVisit mVisit) {
		for (int day = 0; day < getNumDayViews(); day++) {
			List<IVisit> list = appointmentsGrid.get(day);
			for (int i = 0; i < timeSlots.size(); i++) {
				String timeSlot = timeSlots.get(i);
				IVisit v = IVisit.getVisitForTimeSlot(timeSlot, list);
				if (mVisit != null && v != null && mVisit.VisitID != null && v != null &&
						mVisit.VisitID.equals(v.VisitID)) {
					return new int[] { i, day };
				}
			}
		}
		return new int[] { -1, -1 };
	}

	@Override
	public void didSelectCell(int row, int date, IVisit visit) {
		// clear prior row selections, if any
		for (AppointmentsAdapter a : apptAdapters) {
			a.notifyDataSetChanged();
		}
		if (visit == null) {
			// The last row is the closing time, so tapping it does not open the booking screen.
			if (row < timeSlots12Hr.size() - 1) {
				// Multi-operator columns share currentDate, while day columns offset from the
				// window start; the operator still comes from the pager for that column.
				Date dateObj = parentPagerFragment.isMultiOperatorModeActive() ? currentDate : APIUtils.addDays(startDisplayDate, date);
				didRequestAddAppointment(parentPagerFragment.operatorIdForColumn(date), dateObj, timeSlots12Hr.get(row));
			}
		}  else {
			showVisitDetails(visit);
		}
	}

	@Override
	public void didSelectSlickCell(int row, int date, IVisit visit) {
		slickPopupWindow = SlickManager.sharedInstance().didRequestViewSlickAppointmentPopup(this, this, visit, loadedData, null);
	}

	@Override
	public void didLongSelectCell(int row, int date, IVisit visit) {
		if (visit != null) {
			parentPagerFragment.startAppointmentChange(row, date, visit);
		}
	}

	/**
	 * Screen Y of a row's top edge. It uses the measured height of the first row when one exists,
	 * and 46 dp otherwise, then subtracts the current scroll.
	 */
	protected float yForRow(int row) {
		if (apptsListViews.size() > 0) {
			float h = UITools.convertDpToPixel(46, getContext());
			if (apptsListViews.get(0).getChildCount() > 0) {
				float h2  = apptsListViews.get(0).getChildAt(0).getHeight();
				if (h2 > 0) {
					h = h2;
				}
			}
			float y = dateHeaderView.getHeight() +
					UITools.convertDpToPixel(-1, getContext()) + apptsListViews.get(0).getY() + h * row - currentScrollY();
			return y;
		}
		return 0.0f;
	}

	/**
	 * Treats x as the left edge of a dragged cell one column wide and picks the column it overlaps
	 * most. With a start X of 50, width 100 and x = 120, column 0 overlaps by 30 and column 1 by
	 * 70, so 1 is returned. Ties go to the later column.
	 */
	protected int dayIndexForX(float x) {
		float cellW = parentPagerFragment.getDayViewsWidth();
		float cellX1 = parentPagerFragment.getDayViewsStartX();
		float maxX1 = cellX1 + cellW;
		float maxVis = 0;
		int maxVisDate = 0;
		for (int date = 0; date < getNumDayViews(); date++) {
			float vis = 0;
			if (x >= cellX1 && x <= cellX1 + cellW) {
				vis = maxX1 - x;
			} else if (x < cellX1) {
				vis = x + cellW - cellX1;
			}
			if (vis >= maxVis) {
				maxVis = vis;
				maxVisDate = date;
			}
			cellX1 = cellX1 + cellW;
			maxX1 = maxX1 + cellW;
		}
		return maxVisDate;
	}

	/**
	 * Returns the left edge of the column chosen by dayIndexForX.
	 */
	protected float snapX(float x) {
		int dateIndex = dayIndexForX(x);
		float cellW = parentPagerFragment.getDayViewsWidth();
		float cellX1 = parentPagerFragment.getDayViewsStartX();
		return cellX1 + cellW * dateIndex;
	}

	/**
	 * Picks the row top nearest to y, keeping the earlier row on ties; with no time slots it
	 * returns 0.
	 */
	protected float snapY(float y) {
		float closest = Float.MAX_VALUE;
		float res = 0;
		for (int i = 0; i < timeSlots.size(); i++) {
			float rowY = yForRow(i);
			float diff = Math.abs(rowY - y);
			if (diff < closest) {
				closest = diff;
				res = rowY;
			}
		}
		return res;
	}

	/**
	 * Same search as snapY, but returns the row index instead of its Y.
	 */
	protected int positionForY(float y) {
		float closest = Float.MAX_VALUE;
		int res = 0;
		for (int i = 0; i < timeSlots.size(); i++) {
			float rowY = yForRow(i);
			float diff = Math.abs(rowY - y);
			if (diff < closest) {
				closest = diff;
				res = i;
			}
		}
		return res;
	}

	/**
	 * Assumes equal row heights. With the first visible position at 3, rows 100 high and the first
	 * child's top at -40, the result is 40 + 300 = 340.
	 */
	protected float currentScrollY() {
		float scrollY = 0;
		if (apptsListViews.size() > 0) {
			View c = apptsListViews.get(0).getChildAt(0);
			if (c != null) {
				scrollY = -c.getTop() + apptsListViews.get(0).getFirstVisiblePosition() * c.getHeight();
			}
		}
		return scrollY;
	}

	/**
	 * With relative set, the point is first shifted into the parent's coordinates. The margin
	 * widens every side, and a point exactly on the widened bottom edge counts as outside while
	 * one on the right edge counts as inside.
	 */
	protected static boolean isInsideView(View v, float x, float y, boolean relative, float margin){
		if (relative && v.getParent() instanceof View) {
			View p = ((View) v.getParent());
			x = x - p.getX();
			y = y - p.getY();
		}
		if(x < v.getX() - margin || y < v.getY() - margin || x > v.getX() + v.getWidth() + margin || y >= v.getY() + v.getHeight() + margin){
			return false;
		}
		return true;
	}

	/**
	 * Multi-operator mode draws the line with column -2. Day mode passes the index of the column
	 * dated today, or -1 and 0 when no column is today or now lies outside every slot.
	 */
	private void updateTimer() {
		if (parentPagerFragment.isMultiOperatorModeActive()) {
			float pos = getPositionForCurrentTime();
			if (pos >= 0) {
				for (AppointmentsAdapter a : apptAdapters) {					
					a.setTimeline(pos, -2);
					a.notifyDataSetChanged();
				}
			}
		} else {
			Date now = new Date();
			for (int i = 0; i < getNumDayViews(); i++) {
				Date date = APIUtils.addDays(startDisplayDate, i);
				if (APIUtils.isSameDay(date, now)) {
					float pos = getPositionForCurrentTime();
					if (pos >= 0) {
						for (AppointmentsAdapter a : apptAdapters) {
							a.setTimeline(pos, i);
							a.notifyDataSetChanged();
						}
						return;
					}
				}
			}
			for (AppointmentsAdapter a : apptAdapters) {
				a.setTimeline(-1, 0);
				a.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Returns the row index plus the fraction of the interval that has passed. At 10:05 with
	 * 15-minute rows and 10:00 at row 2, that gives 2 + 300000 / 900000, about 2.33. Returns -1
	 * when no data is loaded or now lies in no slot.
	 */
	private float getPositionForCurrentTime() {
		if (loadedData != null) {
			float interval = loadedData.Interval * 60000.0f;
			Date now = new Date();
			for (int i = 0; i < timeSlots.size(); i++) {
				Date date = timeSlotDates.get(i);
				if (now.after(date)) {
					if (now.getTime() - date.getTime() < interval) {						
						return i + (now.getTime() - date.getTime()) / interval;
					}
				}
			}
		}
		return -1;
	}

	@Override
	public void didRequestAcceptVisit(final IVisit visit, boolean showAlert) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle("Accept Appointment");
		// When payment details are required and fees exist, only a message is shown and the visit
		// is not accepted.
		if (loadedData.SlickFeePaymentDetailsRequired && loadedData.hasFees()) {
			showMessage("Payment Details Required", "To accept this appointment, please login to the Simple Salon website and setup your payment information.");
		} else if (showAlert) {
			String message = "Are you sure you would like to accept the appointment?";
			// The literal string "null" is treated like a missing fee.
			if (visit.SlickFeeAmount != null && visit.SlickFeeAmount.length() > 0 && !"null".equals(visit.SlickFeeAmount)) {
				String feeDesc = "";
				// A "!" in the fee description switches to the minimum-fee wording: a description
				// of "10%!" with amount "$5.00" reads "(10% booking fee, minimum fee $5.00)".
				if (visit.SlickFeeDesc.indexOf("!") >= 0) {
					String val = visit.SlickFeeDesc.replace("!", "");
					feeDesc = "(" + val + " booking fee, minimum fee " + visit.SlickFeeAmount + ")";
				} else {
					feeDesc = "(" + visit.SlickFeeDesc + " booking fee)";
				}
				message = message + "\n\nYour credit card will be charged " + visit.SlickFeeAmount + " when you click the OK button.\n" + feeDesc;
			}
			builder.setMessage(message);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The item must be set on SlickManager before acceptSlickItem, which reports
					// back through didReturnConfirmSlickAppointment.
					SlickManager.sharedInstance().setCurrentSlickItem(visit, loadedData);
					SlickManager.sharedInstance().acceptSlickItem(AppointmentsFragment.this);
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
				}
			});
			builder.show();
		} else {
			SlickManager.sharedInstance().setCurrentSlickItem(visit, loadedData);
			SlickManager.sharedInstance().acceptSlickItem(AppointmentsFragment.this);
		}
	}

	@Override
	public void didRequestRejectVisit(final IVisit visit, boolean showAlert) {
		if (showAlert) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle("Reject Appointment");
			builder.setMessage("Are you sure you would like to reject the appointment?");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					// As with accepting, the current item is set first; the outcome returns
					// through didReturnRejectSlickAppointment.
					SlickManager.sharedInstance().setCurrentSlickItem(visit, loadedData);
					SlickManager.sharedInstance().rejectSlickItem(AppointmentsFragment.this);
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
				}
			});
			builder.show();
		} else {
			SlickManager.sharedInstance().setCurrentSlickItem(visit, loadedData);
			SlickManager.sharedInstance().rejectSlickItem(AppointmentsFragment.this);
		}
	}

	/**
	 * Does nothing until the operator list is loaded. Date, time and operator extras are only
	 * added when present.
	 */
	public void didRequestAddAppointment(String operatorId, Date date, String time) {
		if (parentPagerFragment == null || parentPagerFragment.operators == null) {
			return;
		}
		Intent intent = new Intent(getParentActivity(), AddAppointmentActivity.class);
		if (operatorId != null && operatorId.length() > 0) {
			intent.putExtra("operatorID", operatorId);
		}
		if (date != null) {
			intent.putExtra("initialDate", date);
		}
		if (time != null && time.length() > 0) {
			intent.putExtra("initialTime", time);
		}
		ArrayList<IOperator> fullOperatorList = new ArrayList<IOperator>();
		for (IOperator nextOp : parentPagerFragment.operators) {
			// Entries with the ID "kAllOperator" are left out of the list passed to the booking
			// screen.
			if (!"kAllOperator".equals(nextOp.OperatorID)) {
				fullOperatorList.add(nextOp);
			}
		}
		intent.putParcelableArrayListExtra("fullOperatorList", fullOperatorList);
		// Started from the activity, so the result is delivered to the activity under
		// RETURN_VALUE_BOOK_OPTION.
		getActivity().startActivityForResult(intent, Constants.RETURN_VALUE_BOOK_OPTION);
		Handler handler = new Handler();
		// After 500 ms the highlighted empty cell is cleared in every adapter, so it no longer
		// looks selected.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {

				for (AppointmentsAdapter a : apptAdapters) {
					a.clearSelectedTimeSlotPosition();
					a.notifyDataSetChanged();
				}
			}
		}, 500);
	}

	private MainActivity getParentActivity() {
		return (MainActivity) parentPagerFragment.getActivitySafe();
	}

	@Override
	public void didRequestViewVisit(IVisit visit) {
		SlickManager.sharedInstance().viewSlickItem(this);
	}

	protected void ensureDateHeaderAtFront() {
		appointmentsLayout.bringChildToFront(dateHeaderView);
	}

	/**
	 * The listener is stored only inside the loop, so it is kept only when at least one day list
	 * exists.
	 */
	public void setOnScrollListener(AbsListView.OnScrollListener listener) {
		for (AppointmentsListView view : apptsListViews) {
			view.setOnScrollListener(listener);
			listViewScrollListener = listener;
		}
		if (timeslotsListView != null) {
			timeslotsListView.setOnScrollListener(listener);
		}
	}

	@Override
	protected int getRightMenuID() {
		return R.menu.appointments_right_menu;
	}

	@Override
	protected boolean hasTitleAccessoryIcon() {
		return true;
	}

	/**
	 * Tasks are ignored. Other visits open the details screen with their client looked up in the
	 * loaded data, and the result goes to the activity.
	 */
	protected void showVisitDetails(IVisit visit) {
		if (!visit.IsTask) {
			IClient client = loadedData.getClient(visit.ClientID);
			VisitDetailsForm form = new VisitDetailsForm(loadedData, visit, client);
			Intent intent = new Intent(getContext(), VisitDetailsActivity.class);
			intent.putExtra("visitDetailsForm", form);
			getActivity().startActivityForResult(intent, Constants.RETURN_VALUE_VISIT_DETAILS);
		}
	}
}
