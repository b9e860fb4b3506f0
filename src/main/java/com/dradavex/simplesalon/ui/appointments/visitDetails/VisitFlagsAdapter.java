/*
 * Binds the form's VisitFlags list to checkbox rows, one row per flag. Each row is checked when
 * form.hasFlagID reports the flag as set. A user toggle is passed to visitFlagListener with the
 * flag's ID and new state. The adapter only reads the form; the listener decides whether and when
 * the form changes, and notifyDataSetChanged redraws rows from it.
 */
package com.dradavex.simplesalon.ui.appointments.visitDetails;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import com.dradavex.simplesalon.R;
import com.dradavex.simplesalon.model.IVisitFlag;

public class VisitFlagsAdapter extends BaseAdapter {


    private static final int TYPE_FLAG = 0;

    private LayoutInflater mInflater;
    Context context;
    private VisitDetailsForm form;
    VisitFlagListener visitFlagListener;
    /**
     * Raised while getView sets a checkbox from the form, so that programmatic change is not
     * reported as a user toggle.
     */
    public boolean checkListenerLock = false;

    public VisitFlagsAdapter(Context context, VisitDetailsForm form) {
        this.mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.form = form;
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null form or a null flag list shows an empty list rather than failing.
        if (this.form == null || this.form.dataSet.VisitFlags == null) {
            return 0;
        } else {
            return  this.form.dataSet.VisitFlags.size();
        }
    }

    @Override
    public Object getItem(int position) {
        // Only called for positions below getCount, so form and VisitFlags are non-null here.
        return this.form.dataSet.VisitFlags.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_FLAG;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView =mInflater.inflate(R.layout.visit_flag_cell, parent, false);
        }

        FrameLayout cell = convertView.findViewById(R.id.visit_flag_cell);
        CheckBox checkBox = cell.findViewById(R.id.visit_flag_checkBox);
        final IVisitFlag flag = (IVisitFlag)this.getItem(position);
        checkBox.setText(flag.Name);

        boolean state = this.form.hasFlagID(flag);
        // A recycled checkbox still carries the previous row's listener until it is replaced
        // below. Without the lock, setChecked would report that old row's flag ID; for example,
        // reusing a row for flag 3 to show flag 5 would send a change for flag 3.
        this.checkListenerLock = true;
        checkBox.setChecked(state);
        this.checkListenerLock = false;

        addTouchAnimation(cell);

        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere on the cell toggles the box, which then fires the
                // checked-change listener with the lock down.
                checkBox.toggle();
            }
        });

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
               if (VisitFlagsAdapter.this.checkListenerLock == false) {
                   VisitFlagsAdapter.this.visitFlagListener.didSetFlagState(flag.VisitFlagID, isChecked);
               }
            }
        });

        // A flag named exactly "Paid" is kept in the list but drawn one pixel high, so it is in
        // effect hidden.
        if ("Paid".equals(flag.Name)) {
            convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,1));
        } else {
            // A recycled Paid row gets its height back.
            convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        return convertView;
    }

    /**
     * Resolves selectableItemBackground from the theme to give the cell a touch ripple; the
     * context must be an Activity for the cast. If the attribute does not resolve, the resource ID
     * is 0 and the background is cleared.
     */
    private void addTouchAnimation(ViewGroup layout) {
        int[] attrs = new int[]{R.attr.selectableItemBackground};
        Activity activity = (Activity)this.context;
        TypedArray typedArray = activity.obtainStyledAttributes(attrs);
        int backgroundResource = typedArray.getResourceId(0, 0);
        typedArray.recycle();
        layout.setBackgroundResource(backgroundResource);
    }

}
