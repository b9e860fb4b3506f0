package com.dradavex.simplesalon.ui.appointments;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * Pages of the appointment book, served by list position. The pager fragment reorders the list
 * after each swipe and sets the adapter again, so nothing is cached by position: every page is
 * added when shown and removed when dropped, and no saved state is carried from one position to
 * another.
 */
public class AppointmentsViewPagerAdapter extends PagerAdapter {

    private FragmentManager fragmentManager;
    private FragmentTransaction currentTransaction;
    /**
     * The pager fragment's own list, not a copy.
     */
    List<AppointmentsFragment> appointmentFragments;

    public AppointmentsViewPagerAdapter(FragmentManager fm, List<AppointmentsFragment> fragments) {
        this.fragmentManager = fm;
        this.appointmentFragments = fragments;
    }

    @Override
    public int getCount() {
        return appointmentFragments.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        AppointmentsFragment fragment = appointmentFragments.get(position);
        // A page still added (its view is rebuilt with the pager's) is only handed back.
        if (!fragment.isAdded()) {
            if (currentTransaction == null) {
                currentTransaction = fragmentManager.beginTransaction();
            }
            currentTransaction.add(container.getId(), fragment);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction();
        }
        currentTransaction.remove((Fragment) object);
    }

    /**
     * Committed at once, so a page removed here can be added again in the next update.
     */
    @Override
    public void finishUpdate(ViewGroup container) {
        if (currentTransaction != null) {
            currentTransaction.commitNowAllowingStateLoss();
            currentTransaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
