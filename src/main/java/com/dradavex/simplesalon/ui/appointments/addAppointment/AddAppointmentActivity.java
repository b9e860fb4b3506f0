/*
 * Runs a screen for finding and booking salon appointments: the user picks a company (only when
 * isDomeUser is true), a client, one or more service and operator pairs, a day and a time-of-day
 * filter, then either searches for options or books at once. onCreate wires the views and reads
 * intent extras through unpackSearchParameters, picked clients and services come back through
 * onActivityResult, and API replies arrive through the didReturn and didBook callbacks. Those
 * callbacks update operators, the option groups and two visit-type caches, and updateOptionsLayout
 * redraws the option cards. selectedDate and selectedTime hold filter tags or raw values, and
 * refreshFilters must run after each change so the filter rows match them. When the intent
 * supplies an operator, a date and a time together, the screen opens client search first, checks
 * whether the slot is free once a service is added, and switches the button to instant booking;
 * changing the day, time or company leaves that mode.
 */
package com.dradavex.simplesalon.ui.appointments.addAppointment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.dradavex.simplesalon.R;
import com.dradavex.simplesalon.api.APIUtils;
import com.dradavex.simplesalon.api.SimpleSalonMobileAPI;
import com.dradavex.simplesalon.model.IAppointmentOption;
import com.dradavex.simplesalon.model.IAppointmentOptionsGroup;
import com.dradavex.simplesalon.model.IAppointmentOptionsResult;
import com.dradavex.simplesalon.model.IChildCompany;
import com.dradavex.simplesalon.model.IOperator;
import com.dradavex.simplesalon.model.IVisit;
import com.dradavex.simplesalon.model.IVisitCacheEntry;
import com.dradavex.simplesalon.model.IVisitParentCacheEntry;
import com.dradavex.simplesalon.model.IVisitTypeAndOperator;
import com.dradavex.simplesalon.session.SimpleSalonSession;
import com.dradavex.simplesalon.ui.appointments.addAppointment.options.OptionsLayout;
import com.dradavex.simplesalon.ui.appointments.addAppointment.options.OptionsListener;
import com.dradavex.simplesalon.ui.common.Constants;
import com.dradavex.simplesalon.ui.common.SSActivity;
import com.dradavex.simplesalon.ui.common.UITools;
import com.dradavex.simplesalon.ui.main.SimpleSalonApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddAppointmentActivity extends SSActivity  implements AddedServiceListener, OptionsListener {

	/**
	 * Container around the added-services list; updateAddedServicesList sets its height from the
	 * number of services.
	 */
	private LinearLayout addedServicesLayout;
	private ListView addedServicesListView;
	/**
	 * Built over visitTypesAndOperators itself, so changing that list and calling
	 * notifyDataSetChanged is how rows are added or removed.
	 */
	private AddedServicesAdapter addedServicesAdapter;

	private LinearLayout mainContentLayout;

	/**
	 * Working operator list: it shrinks to the one operator named by the intent, is sent to
	 * AddServiceActivity, sets how many options an ANYOPERATOR search asks for, and supplies
	 * operator names for option groups.
	 */
	private ArrayList<IOperator> operators = new ArrayList<>();

	/**
	 * Every operator of the current company, replaced first from the intent and later by
	 * didReturnCompanyOperators; cancelInstantBook copies it back into operators to undo
	 * narrowing.
	 */
	private List<IOperator> fullOperatorList = new ArrayList<>();

	/**
	 * Time filter tags stored in selectedTime and used as row tags in the time drawer; the "any"
	 * tag is sent to the API as an empty time.
	 */
	public static final String TimeFilter_any = "any";
	public static final String TimeFilter_morning = "morning";
	public static final String TimeFilter_lunchtime = "lunchtime";
	public static final String TimeFilter_afternoon = "afternoon";
	public static final String TimeFilter_evening = "evening";

	private String selectedClientID;
	private String selectedClientDisplayName;

	/**
	 * Overwritten in onCreate from the session's company; changed only by picking another company
	 * in the drawer.
	 */
	private String selectedCompanyID = "";
	private String selectedCompanyName = "";

	private List<IChildCompany> companies = new ArrayList<>();

	/**
	 * Services the user added, each pairing an operator with a visit type; shared with
	 * addedServicesAdapter and used for a new search.
	 */
	private List<IVisitTypeAndOperator> visitTypesAndOperators = new ArrayList<>();

	/**
	 * selectedDate holds one of these two tags or a yyyy-MM-dd string; every request converts a
	 * tag to a real date in visit format before sending it.
	 */
	public static final String DayFilter_today = "today";
	public static final String DayFilter_tomorrow = "tomorrow";
	private String selectedDate = DayFilter_today;
	private String selectedTime = TimeFilter_any;

	private LinearLayout findOptionsLayout;
	private Button findOptionsButton;
	private LinearLayout noOptionsLayout;

	/**
	 * Option groups built from search replies, matched by signature; a new search clears them,
	 * while load-more appends to them.
	 */
	private IAppointmentOptionsResult appointmentOptionsResult = new IAppointmentOptionsResult();

	/**
	 * Option cards now inside mainContentLayout, each followed by a spacer view, kept so the next
	 * redraw can remove both.
	 */
	private List<OptionsLayout> optionsLayouts = new ArrayList<>();

	/**
	 * Both drawer adapters are created on first use and then reused through setData.
	 */
	private FilterItemAdapter childCompaniesFilterItemAdapter = null;
	private FilterItemAdapter timesFilterItemAdapter = null;

	/**
	 * True only when the intent gave an operator, a date and a time; it makes onStart open client
	 * search and makes a picked service trigger a slot check.
	 */
	private boolean isPrepopulated = false;
	private boolean hasLoadedFirst;
	private DatePickerDialog datePickerDialog;
	/**
	 * Set when a slot check reports the slot free; the main button then books instantBookVisits
	 * directly instead of searching.
	 */
	private boolean isInstantBook = false;
	/**
	 * Ensures the automatic jump to client search happens once, not on every onStart.
	 */
	private boolean hasDivertedToClientScreen = false;
	
	private String selectedDateVisitFormat = "";

	/**
	 * Visits returned by the last successful slot check, used as the visit set of an instant
	 * booking.
	 */
	private List<IVisit> instantBookVisits = new ArrayList<>();

	/**
	 * Visit type ID to display name, filled from returned visits and used to fill blank names.
	 */
	protected Map<String, IVisitCacheEntry> visitDetailsCache = new HashMap<>();
	
	/**
	 * Requested visit type ID to the visit type IDs that replies returned in its place;
	 * optionSignature reads it when grouping options.
	 */
	protected Map<String, IVisitParentCacheEntry> parentVisitCache = new HashMap<>();

	protected CheckBox sendSmsEmailCheckBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_appointment);
		
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		actionBar.setTitle("Add Appointment");
		// Runs with the default filters (today, any) and an empty company list; the later calls
		// redraw it once real data exists.
		refreshFilters();
		LinearLayout lytBack = findViewById(R.id.lytBack);
		// Back area inside the drawer only closes the right drawer if it is open.
		lytBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrawerLayout drawer = v.getRootView().findViewById(R.id.drawerLayout);
                if (drawer.isDrawerOpen(Gravity.RIGHT)){
                    drawer.closeDrawer(Gravity.RIGHT);
                }
            }
        });
		
		mainContentLayout = findViewById(R.id.mainContentLayout);

		LinearLayout lytLineChildCompanies = findViewById(R.id.lytLineChildCompanies);
		View lytChildCompaniesSeparator = findViewById(R.id.lytChildCompaniesSeparator);

		if (!SimpleSalonSession.isDomeUser(AddAppointmentActivity.this)){
			lytLineChildCompanies.setVisibility(View.GONE);
			lytChildCompaniesSeparator.setVisibility(View.GONE);
		}
		
		LinearLayout lytLineClient = findViewById(R.id.lytLineClient);
		// Opens client search for the current company; the pick returns through onActivityResult
		// with RETURN_VALUE_SELECT_CLIENT.
		lytLineClient.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AddAppointmentActivity.this, SearchClientActivity.class);
				intent.putExtra("companyID", selectedCompanyID);
				intent.putExtra("isFromMenu", false);
				startActivityForResult(intent, Constants.RETURN_VALUE_SELECT_CLIENT);
			}
		});

		LinearLayout lytLineServices = findViewById(R.id.lytLineServices);

		// Passes the current operators, possibly narrowed to one, to the service picker; the
		// result returns with RETURN_VALUE_SELECT_SERVICE.
		lytLineServices.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AddAppointmentActivity.this, AddServiceActivity.class);
				intent.putExtra("companyID", selectedCompanyID);
				intent.putParcelableArrayListExtra("operators", operators);
				startActivityForResult(intent, Constants.RETURN_VALUE_SELECT_SERVICE);
			}
		});

		// The right drawer holds four panels; this shows only the companies panel, and a second
		// tap while the drawer is open just closes it.
		lytLineChildCompanies.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrawerLayout drawer = v.getRootView().findViewById(R.id.drawerLayout);
                if (drawer.isDrawerOpen(Gravity.RIGHT)){
                    drawer.closeDrawer(Gravity.RIGHT);
                }else{
                    RelativeLayout lytChildCompanies = v.getRootView().findViewById(R.id.lytChildCompanies);
                    RelativeLayout lytOperators = v.getRootView().findViewById(R.id.lytOperators);
                    RelativeLayout lytTimes = v.getRootView().findViewById(R.id.lytTimes);
                    RelativeLayout lytServices = v.getRootView().findViewById(R.id.lytServices);
                    lytChildCompanies.setVisibility(View.VISIBLE);
                    lytOperators.setVisibility(View.GONE);
                    lytTimes.setVisibility(View.GONE);
                    lytServices.setVisibility(View.GONE);
                    drawer.openDrawer(Gravity.RIGHT);

                    TextView txtTitle = v.getRootView().findViewById(R.id.txtTitle);
                    txtTitle.setText("Companies");
                }
            }
        });
		Calendar cal = Calendar.getInstance();


		// The picked day is stored as a tag when it is today or tomorrow, otherwise as yyyy-MM-dd,
		// which the later button then shows.
		datePickerDialog =  new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth){

				String previousDate = selectedDate;

				//store the values selected into a Calendar instance
				Calendar cal = Calendar.getInstance();
				cal.set(year, monthOfYear, dayOfMonth);

				// Locale.US keeps the digits ASCII whatever the device locale.
				selectedDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.getTime());
				if (APIUtils.isToday(cal.getTime())){
					selectedDate=DayFilter_today;
				}else if (APIUtils.isTomorrow(cal.getTime())){
					selectedDate=DayFilter_tomorrow;
				}



				refreshFilters();
				// A changed day makes any free-slot result stale, so instant or prepopulated mode
				// is dropped; picking the same day again keeps it.
				if ((isInstantBook || isPrepopulated) && !selectedDate.equals(previousDate)){
					cancelInstantBook();
				}

			}

		}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH));

		DatePicker dp = datePickerDialog.getDatePicker();
		// The minimum sits one second before now so today stays selectable, and the maximum is 120
		// days ahead; cal is changed only after the dialog has read its start date.
		dp.setMinDate(cal.getTimeInMillis()-1000);
		cal.add(Calendar.DATE,120);
		dp.setMaxDate(cal.getTimeInMillis());


		Button btnDayLater = findViewById(R.id.btnDayLater);
		btnDayLater.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				datePickerDialog.show();
			}
		});

		LinearLayout lytLineTime = findViewById(R.id.lytLineTime);
		lytLineTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DrawerLayout drawer = v.getRootView().findViewById(R.id.drawerLayout);
                if (drawer.isDrawerOpen(Gravity.RIGHT)){
                    drawer.closeDrawer(Gravity.RIGHT);
                }else {
                    RelativeLayout lytChildCompanies = v.getRootView().findViewById(R.id.lytChildCompanies);
                    RelativeLayout lytOperators = v.getRootView().findViewById(R.id.lytOperators);
                    RelativeLayout lytTimes = v.getRootView().findViewById(R.id.lytTimes);
                    RelativeLayout lytServices = v.getRootView().findViewById(R.id.lytServices);

                    lytChildCompanies.setVisibility(View.GONE);
                    lytOperators.setVisibility(View.GONE);
                    lytTimes.setVisibility(View.VISIBLE);
                    lytServices.setVisibility(View.GONE);
                    drawer.openDrawer(Gravity.RIGHT);

                    TextView txtTitle = v.getRootView().findViewById(R.id.txtTitle);
                    txtTitle.setText(getString(R.string.time));
                }
            }
        });



		addedServicesLayout = findViewById(R.id.added_services_list_layout);

		addedServicesListView = findViewById(R.id.added_services_list);

		addedServicesAdapter = new AddedServicesAdapter(this, R.layout.added_service_cell_view, visitTypesAndOperators);
		addedServicesAdapter.addedServiceListener = this;
		addedServicesListView.setAdapter(addedServicesAdapter);

		findOptionsLayout = findViewById(R.id.lytFindOptions);
		findOptionsButton = findViewById(R.id.find_options_button);
		// In instant-book mode the button books; otherwise it runs a new search over the added
		// services.
		findOptionsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isInstantBook){
					requestInstantBook();
				}else{
					requestFindOptions(null, null, false);
				}

			}
		});

		noOptionsLayout = findViewById(R.id.lytNoApptOpts);
		noOptionsLayout.setVisibility(View.GONE);

		// Replaces the empty defaults before any company-dependent request is made.
		selectedCompanyID = SimpleSalonSession.getSoftCompanyID(this);
		selectedCompanyName = SimpleSalonSession.getSoftCompanyName(this);

		// Starts the chain loadChildCompanies, then didReturnChildCompanies, then
		// loadOperatorsForChildCompany, then didReturnCompanyOperators.
		if (SimpleSalonSession.isDomeUser(this)){
			loadChildCompanies();
		}

		// With no services yet this sizes the list and its container to zero height.
		updateAddedServicesList();

        LinearLayout lytLineSmsEmail = findViewById(R.id.lytLineSmsEmail);
		sendSmsEmailCheckBox = lytLineSmsEmail.findViewById(R.id.sendSmsEmailCheckBox);
		// Must come before unpackSearchParameters, which searches and copies this list.
		fullOperatorList = getIntent().getParcelableArrayListExtra("fullOperatorList");
		unpackSearchParameters();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The flag is set before the activity starts, so returning from client search does not
		// open it again.
		if (isPrepopulated && !hasDivertedToClientScreen){
			hasDivertedToClientScreen = true;
			Intent intent = new Intent(AddAppointmentActivity.this, SearchClientActivity.class);
			intent.putExtra("companyID", selectedCompanyID);
			intent.putExtra("isFromMenu", false);
			startActivityForResult(intent, Constants.RETURN_VALUE_SELECT_CLIENT);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}



	/**
	 * Reads the optional operatorID, initialDate and initialTime extras and counts how many took
	 * effect; only all three make the screen prepopulated, with the button reading Book.
	 */
	public void unpackSearchParameters(){
		Bundle b = getIntent().getExtras();
		String searchOperatorID = null;
		Date searchInitialDate = null;
		String searchInitialTime = null;

		if (b != null){
			searchOperatorID = b.getString("operatorID");
			searchInitialDate = (Date)b.get("initialDate");
			searchInitialTime = b.getString("initialTime");
		}

		isPrepopulated = false;

		boolean hasSpecifiedOperatorID = false;

		int countPrefilled = 0;


		operators.clear();
		// Takes only the first operator with a matching ID; an unknown ID leaves the full list in
		// place and does not count.
		if (searchOperatorID != null && searchOperatorID.length() > 0){
			for (IOperator operator : fullOperatorList){
				if (operator.OperatorID.equals(searchOperatorID)){
					operators.add(operator);
					hasSpecifiedOperatorID = true;
					countPrefilled+=1;
					break;
				}
			}
		}
		if (!hasSpecifiedOperatorID){
			operators.addAll(fullOperatorList);
		}

		if (searchInitialTime != null && searchInitialTime.length() > 0){
			selectedTime = searchInitialTime;
			countPrefilled+=1;
		}

		if (searchInitialDate != null){
			// A date that falls today or tomorrow becomes the matching tag so the right day button
			// is highlighted.
			selectedDate = APIUtils.dateToAppointmentFormat(searchInitialDate);
			selectedDateVisitFormat = APIUtils.stringFromVisitDate(searchInitialDate);
			if (APIUtils.isToday(searchInitialDate)){
				selectedDate = DayFilter_today;
			}else if (APIUtils.isTomorrow(searchInitialDate)){
				selectedDate = DayFilter_tomorrow;
			}
			countPrefilled+=1;

		}

		// For example, an operator and a date but no time give a count of 2, so the screen stays
		// in normal search mode.
		if (countPrefilled == 3){
			isPrepopulated = true;
			findOptionsButton.setText("Book");
		}

		refreshFilters();
	}

	private void loadChildCompanies(){
		SimpleSalonMobileAPI api = new SimpleSalonMobileAPI();
		api.getChildCompanies(this, AddAppointmentActivity.this);
	}

	private void loadOperatorsForChildCompany(String companyID) {
		SimpleSalonMobileAPI api = new SimpleSalonMobileAPI();
		api.getOperatorsForCompany(this, this, companyID);
	}

	/**
	 * Redraws the company, client, day and time rows from the current fields and rebuilds both
	 * drawer lists, which also re-attaches their click listeners.
	 */
	public void refreshFilters(){

		TextView txtChildCompanies = findViewById(R.id.txtChildCompanies);
		txtChildCompanies.setText(selectedCompanyName);
		loadCCs(companies);
		
		TextView txtClient = findViewById(R.id.txtClient);
		if (selectedClientDisplayName == null) {
			txtClient.setText("None");
		} else{
			txtClient.setText(selectedClientDisplayName);
		}
		
		Button btnSetDayToday = findViewById(R.id.btnDayToday);
		Button btnSetDayTomorrow = findViewById(R.id.btnDayTomorrow);
		Button btnDayLater = findViewById(R.id.btnDayLater);
		// Every day button is reset to the unselected style first, so only the one matching
		// selectedDate ends up highlighted.
		setBackgroundButton(btnSetDayToday, ContextCompat.getDrawable(this, R.drawable.day_filter_outline));
		btnSetDayToday.setTextColor(ContextCompat.getColor(this, R.color.colorText));
		setBackgroundButton(btnSetDayTomorrow, ContextCompat.getDrawable(this, R.drawable.day_filter_outline));
		btnSetDayTomorrow.setTextColor(ContextCompat.getColor(this, R.color.colorText));
		setBackgroundButton(btnDayLater, ContextCompat.getDrawable(this, R.drawable.day_filter_outline));
		btnDayLater.setTextColor(ContextCompat.getColor(this, R.color.colorText));
		btnDayLater.setText(getString(R.string.day_later));
		// An empty date is shown the same as today.
		if (selectedDate.isEmpty() || selectedDate.equals(DayFilter_today)){
			setBackgroundButton(btnSetDayToday, ContextCompat.getDrawable(this, R.drawable.day_filter_outline_selected));
			btnSetDayToday.setTextColor(Color.WHITE);
		}else{
			if (selectedDate.equals(DayFilter_tomorrow)){
				setBackgroundButton(btnSetDayTomorrow, ContextCompat.getDrawable(this, R.drawable.day_filter_outline_selected));
				btnSetDayTomorrow.setTextColor(Color.WHITE);

			}else{
				if (!selectedDate.isEmpty()){
					setBackgroundButton(btnDayLater, ContextCompat.getDrawable(this, R.drawable.day_filter_outline_selected));
					btnDayLater.setTextColor(Color.WHITE);
					btnDayLater.setText(selectedDate);
				}
			}
		}

		TextView txtTime = findViewById(R.id.txtTime);

		// A time that matches no tag, such as a custom initialTime extra, is shown as given.
		if (selectedTime.equals(TimeFilter_any) || selectedTime.isEmpty()){
			txtTime.setText(R.string.any);
		}else{

			if (TimeFilter_morning.equals(selectedTime)) {
				txtTime.setText(R.string.time_morning);
			} else if (TimeFilter_lunchtime.equals(selectedTime)) {
				txtTime.setText(R.string.time_lunchtime);
			} else if (TimeFilter_afternoon.equals(selectedTime)) {
				txtTime.setText(R.string.time_afternoon);
			} else if (TimeFilter_evening.equals(selectedTime)) {
				txtTime.setText(R.string.time_evening);
			} else {
				txtTime.setText(selectedTime);
			}
		}

		loadTimes();
	}

	@SuppressWarnings("deprecation")
	public void setBackgroundButton(Button b, Drawable db){
		int sdk = Build.VERSION.SDK_INT;
		if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
			b.setBackgroundDrawable(db);
		} else {
			setBackgroundNew(sdk, b, db);
		}
	}
	
	@SuppressLint("NewApi")
	public void setBackgroundNew(int sdk, Button b, Drawable db){
		if(sdk >= Build.VERSION_CODES.JELLY_BEAN)
			b.setBackground(db);
	}

	/**
	 * Has the View-taking signature of a click handler; the tag change and the cancel rule match
	 * onDateSet.
	 */
	public void setDayToday(View view){
		String previousDate = selectedDate;
		selectedDate = DayFilter_today;
		refreshFilters();
		if ((isInstantBook || isPrepopulated) && !selectedDate.equals(previousDate)){
			cancelInstantBook();
		}
	}

	public void setDayTomorrow(View view){
		String previousDate = selectedDate;
		selectedDate = DayFilter_tomorrow;
		refreshFilters();
		if ((isInstantBook || isPrepopulated) && !selectedDate.equals(previousDate)){
			cancelInstantBook();
		}
	}

	/**
	 * Builds one filter item per company, marked selected by a case-insensitive match on
	 * selectedCompanyID.
	 */
	public void loadCCs(final List<IChildCompany> childCompanies){
    	final ListView lv = findViewById(R.id.lstSearchChildCompanies);
		final FilterItemInfo[] fv = new FilterItemInfo[childCompanies.size()];
		for (int i=0;i<childCompanies.size();i++){
			boolean selected = childCompanies.get(i).CompanyID.equalsIgnoreCase(selectedCompanyID);
			fv[i] = new FilterItemInfo(childCompanies.get(i).CompanyID, childCompanies.get(i).CompanyName, selected);
		}
		if (childCompaniesFilterItemAdapter == null){
			childCompaniesFilterItemAdapter = new FilterItemAdapter(this, fv);
			lv.setAdapter(childCompaniesFilterItemAdapter);
		}else{
			childCompaniesFilterItemAdapter.setData(fv);
			childCompaniesFilterItemAdapter.notifyDataSetChanged();
		}
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> l, View v, int position, long id) {
				DrawerLayout drawer = v.getRootView().findViewById(R.id.drawerLayout);
				if (drawer.isDrawerOpen(Gravity.RIGHT)){
					drawer.closeDrawer(Gravity.RIGHT);
				}
				// Picking the current company does nothing; a different company resets the client,
				// services, option cards and instant booking, then loads that company's operators.
				if (!selectedCompanyID.equals(childCompanies.get(position).CompanyID)){
					selectedCompanyID = childCompanies.get(position).CompanyID;
					selectedCompanyName = childCompanies.get(position).CompanyName;
					for (FilterItemInfo fi : fv){
						fi.selected = false;
					}
					fv[position].selected = true;
					cancelInstantBook();
					selectedClientID = null;
					selectedClientDisplayName = null;
					visitTypesAndOperators.clear();
					updateAddedServicesList();
					appointmentOptionsResult.clear();
					updateOptionsLayout();
					loadOperatorsForChildCompany(selectedCompanyID);
				}
			}
		});
	}
	
	/**
	 * The five tags and their localized titles are paired by index; the selected row is found by
	 * comparing tags, not titles.
	 */
	public void loadTimes(){
		final ListView lv = findViewById(R.id.lstSearchTimes);
		final String[] filterTags = {TimeFilter_any, TimeFilter_morning, TimeFilter_lunchtime, TimeFilter_afternoon, TimeFilter_evening};
		final String[] filterTitles = {getString(R.string.any), 
				getString(R.string.time_morning), 
				getString(R.string.time_lunchtime), 
				getString(R.string.time_afternoon), 
				getString(R.string.time_evening)};

		final FilterItemInfo[] fv = new FilterItemInfo[filterTitles.length];
		for (int i=0;i<filterTitles.length;i++){
			fv[i] = new FilterItemInfo(filterTags[i], filterTitles[i], selectedTime.equals(filterTags[i]));
		}
		if (timesFilterItemAdapter == null){
			timesFilterItemAdapter = new FilterItemAdapter(this, fv);
			lv.setAdapter(timesFilterItemAdapter);
		}else{
			timesFilterItemAdapter.setData(fv);
			timesFilterItemAdapter.notifyDataSetChanged();
		}
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> l, View v, int position, long id) {
				String previousTime = selectedTime;
				// The chosen time is read from the tag on the row's txtFilterItem view, not from
				// position.
				selectedTime = v.findViewById(R.id.txtFilterItem).getTag().toString();
				ImageView img = v.findViewById(R.id.imgFilterTick);
				Boolean imageVisible = img.getVisibility() == View.VISIBLE;
				// The tick is toggled at once, and refreshFilters then rebuilds the list from
				// selectedTime anyway.
				if (imageVisible){
					img.setVisibility(View.INVISIBLE);
				}else{
					img.setVisibility(View.VISIBLE);
				}
				refreshFilters();
				DrawerLayout drawer = v.getRootView().findViewById(R.id.drawerLayout);
				if (drawer.isDrawerOpen(Gravity.RIGHT)){
					drawer.closeDrawer(Gravity.RIGHT);
				}
				if ((isInstantBook || isPrepopulated) && !selectedTime.equals(previousTime)){
					cancelInstantBook();
				}
			}
		});
	}

	protected void addServiceAndOperator(String operatorID, String operatorName,
			String visitTypeID, String visitCategoryID, String visitTypeName) {
		// visitTypeID fills both the visit type slot and the last slot, the one that option groups
		// fill with RequestedVisitTypeID.
		IVisitTypeAndOperator pair = new IVisitTypeAndOperator(operatorID, operatorName, visitTypeID, visitTypeName, visitTypeID);
		visitTypesAndOperators.add(pair);
		updateAddedServicesList();
	}

	/**
	 * Returns to search mode and restores the full operator list that prepopulated mode may have
	 * narrowed; instantBookVisits is left for the next slot check to clear.
	 */
	private void cancelInstantBook() {
		isInstantBook = false;
		isPrepopulated = false;
		operators.clear();
		operators.addAll(fullOperatorList);
		findOptionsButton.setText("Find Options");
		findOptionsButton.setBackgroundColor(getResources().getColor(R.color.productColor));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A missing or empty client ID leaves the previous client selected.
		if (requestCode == Constants.RETURN_VALUE_SELECT_CLIENT) {
			if (resultCode == Activity.RESULT_OK) {
				String clientID = intent.getStringExtra("selectedClientID");
				String clientDisplayName = intent.getStringExtra("selectedClientDisplayName");
				if (clientID != null && clientID.length() > 0){
					selectedClientID = clientID;
					selectedClientDisplayName = clientDisplayName;
				}
			}
		}else if (requestCode == Constants.RETURN_VALUE_SELECT_SERVICE) {
			// Adding a service voids an earlier free-slot result, and in prepopulated mode it asks
			// again whether the slot is free; the reply comes to didReturnAppointmentSlotFree.
			if (resultCode == Activity.RESULT_OK) {
				String operatorID = intent.getStringExtra("selectedOperatorID");
				String operatorName = intent.getStringExtra("selectedOperatorName");
				String visitTypeID = intent.getStringExtra("selectedServiceVisitTypeID");
				String categoryID = intent.getStringExtra("selectedServiceVisitCategoryID");
				String visitTypeName = intent.getStringExtra("selectedServiceName");
				addServiceAndOperator(operatorID, operatorName, visitTypeID, categoryID, visitTypeName);
				isInstantBook = false;
				if (isPrepopulated){
					String dateValue = selectedDate;
					// Converts the day tag into a real date in visit format, as the other requests
					// do.
					if (DayFilter_today.equals(dateValue)){
						dateValue = APIUtils.stringFromVisitDate(new Date());
					}else if (DayFilter_tomorrow.equals(dateValue)){
						dateValue = APIUtils.stringFromVisitDate(APIUtils.addDays(new Date(),1));
					}
					updateSpinner(true, "");
					SimpleSalonMobileAPI api = new SimpleSalonMobileAPI();
					api.IsAppointmentSlotFree(this, this, dateValue, selectedTime, visitTypesAndOperators, selectedCompanyID);
				}
			}
		}
		// Runs for every request and result code, cancellations included, so the client row always
		// shows the current state.
		refreshFilters();
	}
	
	/**
	 * Sizes the list at 57dp per added service; for 2 services the list is (int)px(57)*2 high and
	 * the container px(1+114), the extra 1dp appearing only when the list has rows.
	 */
	private void updateAddedServicesList() {
		addedServicesAdapter.notifyDataSetChanged();
		LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, (int)UITools.convertDpToPixel(57f, this) * visitTypesAndOperators.size());
		addedServicesListView.setLayoutParams(parms );
		int paddingTop = visitTypesAndOperators.size() > 0 ? 1 : 0;
		parms = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, (int)UITools.convertDpToPixel(paddingTop + (57f * visitTypesAndOperators.size()), this));
		addedServicesLayout.setLayoutParams(parms );

	}

	protected void requestInstantBook() {
		// Needs a client and at least one service before booking.
		if (selectedClientID == null || selectedClientID.length() <= 0){
			showMessage("", "Please select a client for your search.");
		}else{
			if (visitTypesAndOperators.size() > 0){
				updateSpinner(true, "");
				// Lowercased and stripped of spaces, so only the "any" tag is turned into an empty
				// time.
				String useTime = selectedTime.toLowerCase().replaceAll(" ", "");
				if (useTime.equals(TimeFilter_any)) {
					useTime = "";
				}
				String dateValue = selectedDate;
				if (DayFilter_today.equals(dateValue)){
					dateValue = APIUtils.stringFromVisitDate(new Date());
				}else if (DayFilter_tomorrow.equals(dateValue)){
					dateValue = APIUtils.stringFromVisitDate(APIUtils.addDays(new Date(),1));
				}
				IAppointmentOption appointmentOption = new IAppointmentOption();
				appointmentOption.date = dateValue;
				appointmentOption.timeFrom = useTime;
				appointmentOption.visitSet.addAll(instantBookVisits);
				// Stored in the session before the request; didFailBookAppointment clears it
				// again.
				SimpleSalonSession.pendingNewAppointmentOption = appointmentOption;
				SimpleSalonMobileAPI api = new SimpleSalonMobileAPI();
				api.BookAppointment(this, this, appointmentOption, selectedClientID, selectedCompanyID,sendSmsEmailCheckBox.isChecked());
			}else{
				showMessage("", "Please select services to search for.");
			}
		}
	}

	/**
	 * A null searchTime means a new search: results are cleared and the operator list sets the
	 * count. A non-null searchTime is a load-more for one group, using its nextTime and its own
	 * pairs, and replies are appended.
	 */
	protected void requestFindOptions(String searchTime, List<IVisitTypeAndOperator> typesAndOperators, boolean isLoadMore) {
		List<IVisitTypeAndOperator> useTypesAndOperators;
		if (typesAndOperators == null){
			useTypesAndOperators = visitTypesAndOperators;
		}else{
			useTypesAndOperators = typesAndOperators;
		}
		

		String useTime = selectedTime;
		// Known tags are sent in normalized form and "any" as empty; any other value, such as a
		// custom initial time, is sent unchanged.
		String normalizedTime = useTime.toLowerCase().replaceAll(" ", "");
		if (normalizedTime.equals(TimeFilter_any)) {
			useTime = "";
		} else if (TimeFilter_morning.equals(normalizedTime) || TimeFilter_afternoon.equals(normalizedTime) || TimeFilter_evening.equals(normalizedTime)){
			useTime = normalizedTime;
		}else{
			if (TimeFilter_lunchtime.equals(normalizedTime)) {
				useTime = "lunchtime";
			}
		}

		String useDate = selectedDate;
		if (DayFilter_today.equals(useDate) == true) {
			useDate = APIUtils.stringFromVisitDate(new Date());
		} else if (DayFilter_tomorrow.equals(useDate) == true) {
			useDate = APIUtils.stringFromVisitDate(APIUtils.addDays(new Date(),1));
		}
		
		if (selectedClientID == null || selectedClientID.length() <= 0){
			showMessage("", "Please select a client for your search.");
		}else{
			if (useTypesAndOperators.size() > 0){
				updateSpinner(true, "");
				// Asks for 5 options, or 3 per operator when some service allows ANYOPERATOR; 4
				// operators give max(5, 12) = 12, and 1 operator gives 5.
				int numAppointmentsRequired = 5;
				if (searchTime == null){
					appointmentOptionsResult.clear();
					boolean hasAnyOperator = false;
					for (IVisitTypeAndOperator vt : useTypesAndOperators){
						if (vt.operatorID.equals("ANYOPERATOR")){
							hasAnyOperator = true;
							break;
						}
					}
					if (hasAnyOperator){
						numAppointmentsRequired = Math.max(5, operators.size() * 3);
					}
				}else{
					// Load-more starts from the group's nextTime and ignores the time filter.
					useTime = searchTime;
				}
				SimpleSalonMobileAPI api = new SimpleSalonMobileAPI();
				api.GetAppointmentOptions(this, this, useDate, useTime, numAppointmentsRequired, selectedClientID, useTypesAndOperators, selectedCompanyID, isLoadMore);
			}else{
				showMessage("", "Please select services to search for.");
			}
		}
	}

	private void updateOptionsLayout() {
		// Removing at the same index twice drops the card and then the spacer that moves into its
		// place.
		for (OptionsLayout ol : optionsLayouts){
			// each options layout is followed by its spacer view
			int position = mainContentLayout.indexOfChild(ol);
			mainContentLayout.removeViewAt(position);
			mainContentLayout.removeViewAt(position);
		}
		optionsLayouts.clear();
		if (appointmentOptionsResult.optionsGroups.size() > 0){
			noOptionsLayout.setVisibility(View.GONE);
			float totalProjectedHeight = 0;
			int spaceBetweenCells = (int)UITools.convertDpToPixel(24f, this);
			for (IAppointmentOptionsGroup appointmentOptionsGroup : appointmentOptionsResult.optionsGroups){
				// Each card is appended at the end of mainContentLayout and gets its group and
				// listener before updateSizeParameters reports its height.
				OptionsLayout optionsLayout = (OptionsLayout) LayoutInflater.from(SimpleSalonApplication.context).inflate(R.layout.options_layout, null, false);
				mainContentLayout.addView(optionsLayout);
				optionsLayouts.add(optionsLayout);

				optionsLayout.initializeUI();
				optionsLayout.setOptionsGroup(appointmentOptionsGroup);

				optionsLayout.setOptionsListener(this);
				int projectedHeight = optionsLayout.updateSizeParameters();

				View space = new View(this);
				ViewGroup.LayoutParams parms = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, spaceBetweenCells);
				space.setLayoutParams(parms);
				mainContentLayout.addView(space);
				totalProjectedHeight += projectedHeight;
			}
			FrameLayout.LayoutParams mainParms = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, (int)totalProjectedHeight);

		}else{
			// With no groups, the no-options panel is shown instead.
			noOptionsLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void didSelectDeleteAddedService(int position,
			IVisitTypeAndOperator typeAndOperator) {
		// Removes the first element equal to typeAndOperator; position is not used.
		visitTypesAndOperators.remove(typeAndOperator);
		updateAddedServicesList();
	}

	@Override
	public void didRequestBookOption(IAppointmentOption appointmentOption) {
		// Books the option chosen on a card, with the same session handoff as requestInstantBook.
		updateSpinner(true, "");
		SimpleSalonSession.pendingNewAppointmentOption = appointmentOption;
		SimpleSalonMobileAPI api = new SimpleSalonMobileAPI();
		api.BookAppointment(this, this, appointmentOption, selectedClientID, selectedCompanyID,sendSmsEmailCheckBox.isChecked());
	}

	@Override
	public void didRequestLoadMore(IAppointmentOptionsGroup appointmentOptionsGroup) {
		// Asks for more options for this group only, starting at its nextTime.
		requestFindOptions(appointmentOptionsGroup.nextTime, appointmentOptionsGroup.visitTypeAndOperatorPairs, true);
	}

	@Override
	public void didReturnChildCompanies(List<IChildCompany> childCompanies) {
		// The company list is drawn by the refreshFilters call in didReturnCompanyOperators, which
		// this request chain reaches.
		companies = childCompanies;
		loadOperatorsForChildCompany(selectedCompanyID);
	}

	@Override
	public void didReturnCompanyOperators(List<IOperator> operators) {
		// Replaces both operator lists, so any narrowing to one operator from the intent is lost.
		this.operators.clear();
		this.operators.addAll(operators);
		fullOperatorList.clear();
		fullOperatorList.addAll(operators);
		refreshFilters();
	}

	@Override
	public void didBookAppointment() {

		// Posted to the main looper so the view and finish calls run on the UI thread whatever
		// thread delivers the callback.
		Handler uiHandler = new Handler(SimpleSalonApplication.context.getMainLooper());
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				updateSpinner(false, "");
				Intent returnIntent = new Intent();
				// Tells the calling screen a booking was made before this one closes.
				returnIntent.putExtra("didBookAppointment","true");
				setResult(RESULT_OK,returnIntent);
				finish();
			}
		});
	}

	@Override
	public void didFailBookAppointment() {
		updateSpinner(false, "");
		showMessage("Error", "There was an unexpected error booking this appointment. Please try again.");
		SimpleSalonSession.pendingNewAppointmentOption = null;
	}

	@Override
	public void didReturnAppointmentSlotFree(boolean isFree, List<IVisit> visits) {
		updateSpinner(false, "");
		instantBookVisits.clear();
		if (isFree){
			findOptionsButton.setText("Book");
			isInstantBook = true;
			instantBookVisits.addAll(visits);
		}else{
			cancelInstantBook();
		}
	}

	@Override
	public void didReturnAppointmentOptions(JSONObject returnObject) {
		updateSpinner(false, "");
		if (returnObject == null){
			Log.e("x", "no appointment options");
			appointmentOptionsResult.clear();
			updateOptionsLayout();
		}else{
			try {
				JSONObject innerResult = returnObject.getJSONObject("d");
				if (innerResult != null && innerResult instanceof JSONObject){
					boolean success = innerResult.getBoolean("Success");
					if (success == true) {
						JSONArray dataArray = innerResult.getJSONArray("Options");
						for (int i=0;i<dataArray.length();i++) {
							JSONObject jsonOption = dataArray.getJSONObject(i);
							JSONArray jsonVisitSet = jsonOption.getJSONArray("VisitList");
							IAppointmentOption appointmentOption = new IAppointmentOption();
							appointmentOption.timeFrom = jsonOption.getString("Time");
							appointmentOption.timeEnd = jsonOption.getString("EndTime");
							appointmentOption.duration = jsonOption.getInt("Duration");
							appointmentOption.date = jsonOption.getString("Date");
							for (int j=0;j<jsonVisitSet.length();j++) {
								JSONObject jsonVisitSetItem = jsonVisitSet.getJSONObject(j);
								IVisit visit = new IVisit(jsonVisitSetItem);
								appointmentOption.visitSet.add(visit);
								// Each visit teaches the caches its type's name and, when the
								// server returned a type other than the one requested, the link
								// from requested type to returned type.
								if (visit.VisitTypeName.length() != 0){
									addServiceNameToCache(visit.VisitTypeID, visit.VisitTypeName);
								}
								if (!visit.VisitTypeID.equals(visit.RequestedVisitTypeID)){
									addChildVisitTypeIDToParent(visit.VisitTypeID, visit.RequestedVisitTypeID);
								}
							}
							// An option with no signature is dropped.
							String signature = appointmentOption.optionSignature(parentVisitCache);
							if (signature != null){
								IAppointmentOptionsGroup opGroup = null;
								for (IAppointmentOptionsGroup og : appointmentOptionsResult.optionsGroups){
									if (og.signature.equals(signature)){
										opGroup = og;
										break;
									}
								}
								// A new group's pairs take operator names from operators and
								// service names from the added services, so a group is labelled
								// once, by its first option.
								if (opGroup == null){
									opGroup = new IAppointmentOptionsGroup();
									opGroup.expanded = true;
									opGroup.signature = signature;
									for (IVisit visit : appointmentOption.visitSet){
										IVisitTypeAndOperator pair = new IVisitTypeAndOperator(visit.OperatorID, "", visit.VisitTypeID, "",visit.RequestedVisitTypeID);
										for (IOperator operator : operators){
											if (operator.OperatorID.equals(visit.OperatorID)){
												pair.operatorName = operator.DisplayName;
												break;
											}
										}
										for (IVisitTypeAndOperator optionPair : visitTypesAndOperators){
											boolean pairFound = false;
											// An exact visit type match takes the added service's
											// name; a match on the requested type uses the visit's
											// own name, or the cached one when that is blank.
											if (visit.VisitTypeID.equals(optionPair.visitTypeID)){
												pairFound = true;
												pair.visitTypeName = optionPair.visitTypeName;
											}else{
												if (visit.RequestedVisitTypeID.equals(optionPair.visitTypeID)){
													pairFound = true;
													if (visit.VisitTypeName.length() == 0){
														visit.VisitTypeName = cachedServiceNameForVisitTypeID(visit.VisitTypeID);
														pair.visitTypeName = visit.VisitTypeName;
													}else{
														pair.visitTypeName = visit.VisitTypeName;
													}
												}
											}
											if (pairFound){
												break;
											}
										}
										opGroup.visitTypeAndOperatorPairs.add(pair);
									}
									appointmentOptionsResult.optionsGroups.add(opGroup);
								}
								opGroup.addOption(appointmentOption);
								// MoreAvailable and NextTime come from the whole reply, so each
								// group that got an option in it receives the same values.
								opGroup.moreAvailable = innerResult.getBoolean("MoreAvailable");
								opGroup.nextTime = innerResult.getString("NextTime");
							}

						}
					}else{
						Log.e("x", "unsuccessful get appointment options");
						appointmentOptionsResult.clear();
						updateOptionsLayout();
						return;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("x", "exception unpacking results");
				appointmentOptionsResult.clear();
				updateOptionsLayout();
				return;
			}
			hasLoadedFirst = true;
			updateOptionsLayout();
		}
		
	}

	/**
	 * Returns an empty string for an unknown visit type.
	 */
	private String cachedServiceNameForVisitTypeID(String visitTypeID){
		IVisitCacheEntry entry = visitDetailsCache.get(visitTypeID);
		if (entry != null){
			return entry.name;
		}
		return "";
	}

	@SuppressWarnings("unused")
	private List<String> cachedChildServicesForVisitTypeID(String visitTypeID){
		IVisitParentCacheEntry entry = parentVisitCache.get(visitTypeID);
		if (entry != null){
			return entry.childVisitTypeIDs;
		}
		return new ArrayList<>();
	}

	/**
	 * Later names overwrite earlier ones for the same visit type.
	 */
	private void addServiceNameToCache(String visitTypeID, String name){
		IVisitCacheEntry entry = visitDetailsCache.get(visitTypeID);
		if (entry == null){
			entry = new IVisitCacheEntry(name);
			visitDetailsCache.put(visitTypeID, entry);
		}else{
			entry.name = name;
		}
	}
	
	/**
	 * Keeps each child once per parent; for a new parent the child is added at creation, and the
	 * contains check then skips a second add.
	 */
	private void addChildVisitTypeIDToParent(String childVisitTypeID, String parentVisitTypeID){
		IVisitParentCacheEntry entry = parentVisitCache.get(parentVisitTypeID);
		if (entry == null){
			entry = new IVisitParentCacheEntry();
			entry.childVisitTypeIDs.add(childVisitTypeID);
			parentVisitCache.put(parentVisitTypeID, entry);
		}
		if (!entry.childVisitTypeIDs.contains(childVisitTypeID)){
			entry.childVisitTypeIDs.add(childVisitTypeID);
		}
	}
	

}
