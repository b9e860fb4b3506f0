package com.dradavex.simplesalon.ui.appointments;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dradavex.simplesalon.R;
import com.dradavex.simplesalon.model.IAppointment;
import com.dradavex.simplesalon.model.IVisit;
import com.dradavex.simplesalon.model.IVisitType;
import com.dradavex.simplesalon.ui.common.UITools;

import java.util.List;

/**
 * One column of the book (a day, or an operator in multi-operator mode): one 46dp row per time
 * slot of the fragment, in step with TimeSlotsAdapter. A visit is coloured over every row it
 * covers and labelled on its first row. The context may be the application context.
 */
public class AppointmentsAdapter extends BaseAdapter {

    private Context context;
    private int layoutResourceId;
    private AppointmentsFragment fragment;
    private int day;
    AppointmentListener appointmentListener;

    // Fractional row of the "now" line, -1 for none. timelineDay -2 means every column.
    private float timelinePosition = -1;
    private int timelineDay = -1;
    private int selectedTimeSlotPosition = -1;

    public AppointmentsAdapter(Context context, int layoutResourceId, AppointmentsFragment fragment, int day) {
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.fragment = fragment;
        this.day = day;
    }

    public void setTimeline(float position, int day) {
        this.timelinePosition = position;
        this.timelineDay = day;
    }

    /**
     * Clears the highlight of the tapped empty cell.
     */
    public void clearSelectedTimeSlotPosition() {
        selectedTimeSlotPosition = -1;
    }

    @Override
    public int getCount() {
        return fragment.timeSlots.size();
    }

    @Override
    public Object getItem(int position) {
        return visitForTimeSlot(fragment.timeSlots.get(position));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The visit starting in the slot, else the visit whose duration covers it. Slots are 24-hour
     * "HH:mm".
     */
    private IVisit visitForTimeSlot(String timeSlot) {
        IAppointment data = fragment.loadedData;
        if (data == null) {
            return null;
        }
        List<IVisit> visits = fragment.appointmentsForDay(day);
        IVisit visit = IVisit.getVisitForTimeSlot(timeSlot, visits);
        if (visit == null) {
            visit = IVisit.isVisitDurationInTimeSlot(timeSlot, visits, data.Interval);
        }
        return visit;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(context).inflate(layoutResourceId, parent, false);
        }
        FrameLayout contentLayout = row.findViewById(R.id.appointment_content_layout);
        TextView clientLabel = row.findViewById(R.id.visit_client_label);
        TextView typeLabel = row.findViewById(R.id.visit_type_label);
        View timeline = row.findViewById(R.id.appointment_timeline);

        String timeSlot = fragment.timeSlots.get(position);
        final IVisit visit = visitForTimeSlot(timeSlot);
        int lineWidth = (int) UITools.convertDpToPixel(1, context);
        FrameLayout.LayoutParams contentParams = (FrameLayout.LayoutParams) contentLayout.getLayoutParams();
        int textColor = context.getResources().getColor(R.color.colorText);
        contentLayout.setAlpha(1.0f);

        if (visit == null) {
            clientLabel.setText("");
            typeLabel.setText("");
            contentParams.bottomMargin = lineWidth;
            // The last row is the closing time and is never bookable.
            if (position == selectedTimeSlotPosition) {
                contentLayout.setBackgroundColor(context.getResources().getColor(R.color.selectableCellBackground));
            } else if (position == getCount() - 1 || fragment.isTimeSlotRosteredOff(timeSlot, day)) {
                contentLayout.setBackgroundColor(Color.parseColor("#EEEEEE"));
            } else {
                contentLayout.setBackgroundColor(Color.WHITE);
            }
        } else {
            IAppointment data = fragment.loadedData;
            IVisitType visitType = data.getVisitType(visit.VisitTypeID);
            String typeName = visitType.Name.length() > 0 ? visitType.Name : visit.VisitTypeName;
            // The row line is left out while the next row continues the same visit.
            contentParams.bottomMargin = fragment.doesVisitExtendTimeSlotPosition(visit, position) ? 0 : lineWidth;

            if (visit.IsSlickUnconfirmed) {
                // Unconfirmed online bookings stand out whatever their visit type.
                contentLayout.setBackgroundColor(context.getResources().getColor(R.color.productColor));
                textColor = Color.WHITE;
            } else {
                contentLayout.setBackgroundColor(colorForVisitType(visitType));
            }
            // Labels go on the visit's first row only.
            if (IVisit.getVisitForTimeSlot(timeSlot, fragment.appointmentsForDay(day)) == visit) {
                String clientName = visit.IsTask ? typeName : data.getClient(visit.ClientID).FullName(data.NameDisplay);
                clientLabel.setText(clientName);
                typeLabel.setText(visit.IsTask ? "" : (visit.IsSlickUnconfirmed ? "Online booking: " + typeName : typeName));
            } else {
                clientLabel.setText("");
                typeLabel.setText("");
            }
            // A visit being dragged on from another day is ghosted where it still shows.
            if (isEditedVisit(visit) && fragment.hasEditedAppointmentAcrossDays()) {
                contentLayout.setAlpha(0.4f);
            }
        }
        contentLayout.setLayoutParams(contentParams);
        clientLabel.setTextColor(textColor);
        typeLabel.setTextColor(textColor);

        // The "now" line sits in its row at the fraction of the row that has passed.
        if (timelinePosition >= 0 && (timelineDay == -2 || timelineDay == day) && position == (int) timelinePosition) {
            timeline.setVisibility(View.VISIBLE);
            timeline.setTranslationY((timelinePosition - position) * UITools.convertDpToPixel(46, context));
        } else {
            timeline.setVisibility(View.GONE);
        }

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (appointmentListener == null) {
                    return;
                }
                if (visit != null && visit.IsSlickUnconfirmed) {
                    appointmentListener.didSelectSlickCell(position, day, visit);
                    return;
                }
                // One empty cell is highlighted per page. The listener redraws every column.
                if (visit == null && position < getCount() - 1) {
                    for (AppointmentsAdapter a : fragment.apptAdapters) {
                        a.clearSelectedTimeSlotPosition();
                    }
                    selectedTimeSlotPosition = position;
                }
                appointmentListener.didSelectCell(position, day, visit);
            }
        });
        row.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (appointmentListener == null || visit == null) {
                    return false;
                }
                appointmentListener.didLongSelectCell(position, day, visit);
                return true;
            }
        });
        return row;
    }

    private boolean isEditedVisit(IVisit visit) {
        if (fragment.parentPagerFragment == null || fragment.parentPagerFragment.editedAppointment == null) {
            return false;
        }
        String editedID = fragment.parentPagerFragment.editedAppointment.VisitID;
        return editedID != null && editedID.length() > 0 && editedID.equals(visit.VisitID);
    }

    /**
     * Only a 6-digit colour is used, made opaque with "#FF", as in the drag preview.
     */
    private int colorForVisitType(IVisitType visitType) {
        String colorString = visitType.DisplayColour;
        if (colorString != null && colorString.length() == 6) {
            try {
                return Color.parseColor("#FF" + colorString);
            } catch (IllegalArgumentException e) {
                Log.i("x", "illegal color value: " + colorString);
            }
        }
        return Color.LTGRAY;
    }
}
