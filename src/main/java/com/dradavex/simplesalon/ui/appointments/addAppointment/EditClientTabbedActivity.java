package com.dradavex.simplesalon.ui.appointments.addAppointment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dradavex.simplesalon.R;
import com.dradavex.simplesalon.ui.appointments.visitDetails.VisitDetailsFragment;
import com.dradavex.simplesalon.ui.common.Constants;
import com.dradavex.simplesalon.ui.common.SSActivity;

/**
 * Shows a client's record in three tabs: details (EditClientFragment), visit history
 * (EditClientHistoryFragment) and files (EditClientFilesFragment). Started with the "client" and
 * kInitialVisitID extras, and optionally kInitialTabIndex. Gallery results, which the files tab
 * starts from this activity, are handed back to it; camera results reach the fragments through
 * super.onActivityResult.
 */
public class EditClientTabbedActivity extends SSActivity {

	private static final int TAB_DETAILS = 0;
	private static final int TAB_HISTORY = 1;
	private static final int TAB_FILES = 2;

	// Each fragment sets the title when its view is created, and the pager creates the neighbouring
	// pages too, so the title is set again for the page actually showing.
	private static final String[] TAB_TITLES = new String[] { "Update Client", "History", "Files/Images" };

	private ViewPager pager;
	private Button[] tabButtons;
	private String visitID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.edit_client_tabbed_activity);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		int initialTab = TAB_DETAILS;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			visitID = extras.getString(VisitDetailsFragment.kInitialVisitID);
			initialTab = extras.getInt(VisitDetailsFragment.kInitialTabIndex, TAB_DETAILS);
		}
		if (initialTab < TAB_DETAILS || initialTab > TAB_FILES) {
			initialTab = TAB_DETAILS;
		}

		// tabs
		tabButtons = new Button[] {
			findViewById(R.id.client_tab_details),
			findViewById(R.id.client_tab_history),
			findViewById(R.id.client_tab_files)
		};
		for (int i = 0; i < tabButtons.length; i++) {
			final int tabIndex = i;
			tabButtons[i].setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					pager.setCurrentItem(tabIndex);
				}
			});
		}

		// pager (the fragment manager restores the pages after recreation)
		pager = findViewById(R.id.client_pager);
		pager.setOffscreenPageLimit(2);
		pager.setAdapter(new ClientPagerAdapter(getSupportFragmentManager()));
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				updateTabs(position);
			}
		});
		if (savedInstanceState == null) {
			pager.setCurrentItem(initialTab, false);
		}
		updateTabs(pager.getCurrentItem());
	}

	/**
	 * Highlights the tab of the page showing and sets its title
	 */
	private void updateTabs(int position) {
		for (int i = 0; i < tabButtons.length; i++) {
			boolean selected = (i == position);
			tabButtons[i].setTextColor(ContextCompat.getColor(this, selected ? R.color.productColor : R.color.colorText));
			tabButtons[i].setBackgroundColor(selected ? ContextCompat.getColor(this, R.color.selectableCellBackground) : Color.TRANSPARENT);
		}
		setTitle(TAB_TITLES[position]);
	}

	/**
	 * The live files fragment, whether the pager created it or the fragment manager restored it.
	 */
	private EditClientFilesFragment findFilesFragment() {
		for (Fragment fragment : getSupportFragmentManager().getFragments()) {
			if (fragment instanceof EditClientFilesFragment) {
				return (EditClientFilesFragment) fragment;
			}
		}
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results of requests the fragments started themselves (the camera) are routed by super.
		super.onActivityResult(requestCode, resultCode, data);

		// The files tab starts the gallery from this activity, so hand the image back to it.
		if (requestCode == Constants.RETURN_VALUE_CHOOSE_IMAGE && resultCode == Activity.RESULT_OK) {
			EditClientFilesFragment filesFragment = findFilesFragment();
			if (filesFragment != null) {
				filesFragment.visitID = visitID;
				filesFragment.didSelectGalleryImageData(data);
			}
		}
	}

	@Override
	public boolean onSupportNavigateUp() {
		this.finish();
		return true;
	}

	/**
	 * The three tabs. Each fragment gets a copy of the launch extras as its arguments, where it
	 * reads "client".
	 */
	private class ClientPagerAdapter extends FragmentPagerAdapter {

		ClientPagerAdapter(FragmentManager fm) {
			// only the page showing is resumed, and only its options menu is shown
			super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
			switch (position) {
				case TAB_HISTORY:
					fragment = new EditClientHistoryFragment();
					break;
				case TAB_FILES:
					fragment = new EditClientFilesFragment();
					break;
				default:
					fragment = new EditClientFragment();
					break;
			}
			Bundle extras = getIntent().getExtras();
			fragment.setArguments(extras != null ? new Bundle(extras) : new Bundle());
			return fragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object item = super.instantiateItem(container, position);
			// visitID is not kept across recreation, so set it on new and restored instances
			if (item instanceof EditClientFilesFragment) {
				((EditClientFilesFragment) item).visitID = visitID;
			}
			return item;
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			super.finishUpdate(container);
			// pages whose views were just created have set their own titles
			setTitle(TAB_TITLES[pager.getCurrentItem()]);
		}

		@Override
		public int getCount() {
			return TAB_TITLES.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return TAB_TITLES[position];
		}
	}
}
