/*
 * Builds the visit details list from a VisitDetailsForm: eight fixed rows (service, operator,
 * price, client, flags, mobile, comments, history title), then up to five history rows, then one
 * delete row at the end. getCount and getItemViewType work out each row's kind from its position
 * alone. getView inflates or reuses the layout for that kind, fills it from the form's fields and
 * attaches click handlers that forward taps to visitDetailsListener. The form is read each time a
 * row is bound, so changes to it appear only when rows are bound again.
 */
package com.dradavex.simplesalon.ui.appointments.visitDetails;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradavex.simplesalon.R;
import com.dradavex.simplesalon.api.APIUtils;
import com.dradavex.simplesalon.api.WebServiceCache;
import com.dradavex.simplesalon.model.IOperator;
import com.dradavex.simplesalon.model.IVisitHistory;
import com.dradavex.simplesalon.ui.common.UserSettingsManager;

import java.util.Date;

public class VisitDetailsAdapter extends BaseAdapter {

    /**
     * Row kinds. For rows 0 to 7 the constant equals the row's position, so getItemViewType can
     * return the position itself. kTypeVisitDetailsHistory (8) is also the position of the first
     * history row.
     */
    private static final int kTypeVisitDetailsService = 0;
    private static final int kTypeVisitDetailsOperator = 1;
    private static final int kTypeVisitDetailsPrice = 2;
    private static final int kTypeVisitDetailsClient = 3;
    private static final int kTypeVisitDetailsFlags = 4;
    private static final int kTypeVisitDetailsMobile = 5;
    private static final int kTypeVisitDetailsComments = 6;
    private static final int kTypeVisitDetailsHistoryTitle = 7;
    private static final int kTypeVisitDetailsHistory = 8;
    private static final int kTypeVisitDetailsDelete = 9;


    private LayoutInflater mInflater;
    private VisitDetailsForm form;
    /**
     * Used for drawables, user settings and theme attributes; animateTouchOnRow casts it to
     * Activity, so it must be one.
     */
    Context context;

    /**
     * Receives the edit, delete, SMS and call requests raised by taps; row taps are ignored while
     * it is null.
     */
    VisitDetailsListener visitDetailsListener;

    /**
     * Only replaces the reference; getCount returns 0 until a form with a non-null history list is
     * set.
     */
    public void setForm(VisitDetailsForm form) {
        this.form = form;
    }

    /**
     * The inflater comes from the context's layout inflater system service and is reused for every
     * row.
     */
    public VisitDetailsAdapter(Context context, VisitDetailsForm form) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.form = form;
    }

    // Creates a single row appropriate for the position within the list.
    public View getView(final int position, View view, ViewGroup parent) {

        //отображаем кнока удаления в конце
        if (position == getCount() - 1) {
            // The delete row is handled before the type switch. Its listener is attached only when
            // the layout is first inflated, since a reused view of this kind already has one. It
            // reads form.visit when tapped, so it follows a later setForm.
            if (view == null) {
                view = mInflater.inflate(R.layout.visit_details_delete_cell, parent, false);
                ((Button) view.findViewById(R.id.delete_appointment_button)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        visitDetailsListener.didRequestDeleteAppointment(form.visit);
                    }
                });
            }
        } else {
            // type is captured by the row click listener below, so each tap dispatches on the kind
            // the row had when it was last bound.
            final int type = getItemViewType(position);
            switch (type) {
                case kTypeVisitDetailsService:
                    if (view == null) {
                        view = mInflater.inflate(R.layout.visit_details_service_cell, parent, false);
                    }
                    populateServiceRow(view);
                    break;
                case kTypeVisitDetailsOperator:
                    if (view == null) {
                        view = mInflater.inflate(R.layout.visit_details_operator_cell, parent, false);
                    }
                    populateOperatorRow(view);
                    break;
                case kTypeVisitDetailsPrice:
                    if (view == null) {
                        view = mInflater.inflate(R.layout.visit_details_price_cell, parent, false);
                    }

                    populatePriceRow(view);
                    break;
                case kTypeVisitDetailsClient:
                    if (view == null) {
                        view = mInflater.inflate(R.layout.visit_details_client_cell, parent, false);
                    }

                    populateClientRow(view);
                    // Client, flags and comments rows are tappable, so they get the theme's touch
                    // feedback background.
                    animateTouchOnRow(view);

                    break;
                case kTypeVisitDetailsFlags:
                    if (view == null) {
                        view = mInflater.inflate(R.layout.visit_details_flags_cell, parent, false);
                    }

                    populateFlagsRow(view);
                    animateTouchOnRow(view);

                    break;
                case kTypeVisitDetailsMobile:
                    if (view == null) {
                        view = mInflater.inflate(R.layout.visit_details_mobile_cell, parent, false);
                    }

                    // The SMS and call listeners are reattached on every bind and read form.mobile
                    // only when tapped; populateMobileRow then decides whether each button is
                    // usable.
                    Button smsButton = view.findViewById(R.id.visit_details_sms_button);
                    smsButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            visitDetailsListener.didRequestSMS(form.mobile);
                        }
                    });

                    Button phoneButton = view.findViewById(R.id.visit_details_phone_button);
                    phoneButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            visitDetailsListener.didRequestPhoneCall(form.mobile);
                        }
                    });
                    populateMobileRow(view);

                    break;
                case kTypeVisitDetailsComments:
                    if (view == null) {
                        view = mInflater.inflate(R.layout.visit_details_comments_cell, parent, false);
                    }
                    populateCommentsRow(view);
                    animateTouchOnRow(view);
                    break;
                case kTypeVisitDetailsHistoryTitle:
                    if (view == null) {
                        view = mInflater.inflate(R.layout.visit_details_history_title_cell, parent, false);
                    }
                    // The title row has no per-visit content, so it is only inflated.
                    break;
                case kTypeVisitDetailsHistory:
                    if (view == null) {
                        view = mInflater.inflate(R.layout.visit_details_history_cell, parent, false);
                    }

                    // History rows start at position 8, so position 8 shows entry 0, 9 shows entry
                    // 1, and so on; getCount caps these rows at five.
                    IVisitHistory visitHistoryItem = form.history.VisitHistory.get(position - kTypeVisitDetailsHistory);
                    populateHistoryRow(view, visitHistoryItem);
                    break;

            }

            // Every non-delete row gets a listener, replacing any on a reused view, but only
            // service, client, flags and comments rows act on a tap.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (visitDetailsListener != null) {

                        switch (type) {
                            case kTypeVisitDetailsService:
                                // Services can't be edited once the visit is paid; the same flag
                                // hides the arrow in populateServiceRow.
                                if (!form.isPaid)
                                    visitDetailsListener.didRequestEditServices();
                                break;
                            case kTypeVisitDetailsClient:
                                visitDetailsListener.didRequestEditClient();
                                break;
                            case kTypeVisitDetailsFlags:
                                visitDetailsListener.didRequestEditFlags();
                                break;
                            case kTypeVisitDetailsComments:
                                visitDetailsListener.didRequestEditComments();
                                break;
                        }
                    }
                }
            });
        }

        return view;
    }

    /**
     * Resolves the theme's selectableItemBackground attribute to a drawable resource and sets it
     * as the row background, which gives pressed-state feedback. The TypedArray is recycled as
     * soon as the ID has been read.
     */
    private void animateTouchOnRow(View v) {
        int[] attrs = new int[]{R.attr.selectableItemBackground};
        TypedArray ta = ((Activity)context).obtainStyledAttributes(attrs);
        int resourceId = ta.getResourceId(0, 0);
        ta.recycle();
        v.setBackgroundResource(resourceId);
    }

    private void    populateServiceRow(View view) {
        ((TextView) view.findViewById(R.id.visit_service_label)).setText(form.serviceName);

        ImageView arrow = view.findViewById(R.id.visit_services_action_arrow);

        // Paid visits hide the arrow. Visits with more than one service show the filter arrow, and
        // a single service shows a grey add icon. A reused row starts shown and unfiltered.
        arrow.setVisibility(View.VISIBLE);
        arrow.clearColorFilter();
        if (form.isPaid) {
            arrow.setVisibility(View.GONE);
        }
        else if (form.getServices().size() > 1) {
            arrow.setImageDrawable(context.getResources().getDrawable(R.drawable.right_arrow_filter_icon));
        }
        else {
            arrow.setImageDrawable(context.getResources().getDrawable(R.drawable.add_icon_dark_full));
            arrow.setColorFilter(Color.argb(255, 166, 166, 166));
        }
    }
    private void    populateOperatorRow(View view) {
        ((TextView) view.findViewById(R.id.visit_operator_label)).setText(form.operatorName);
    }
    /**
     * price and priceStatus are already formatted by updateFormData, so they are shown as given.
     */
    private void    populatePriceRow(View view) {
        ((TextView) view.findViewById(R.id.visit_price_label)).setText(form.price);
        ((TextView) view.findViewById(R.id.visit_price_status_label)).setText(form.priceStatus);
    }
    /**
     * Shows the client name, plus a cake icon when the form marks today as the birthday; INVISIBLE
     * rather than GONE keeps the icon's space in the layout.
     */
    private void    populateClientRow(View view) {

        ((TextView) view.findViewById(R.id.visit_client_label)).setText(form.clientName);

        ImageView cakeIcon = view.findViewById(R.id.visit_details_birthday_image);
        if (form.isBirthday) {
            cakeIcon.setVisibility(View.VISIBLE);
        }
        else {
            cakeIcon.setVisibility(View.INVISIBLE);
        }
    }

    private void    populateFlagsRow(View view)
    {
        TextView flagsLabel=view.findViewById(R.id.visit_flags_label);

        String flags = form.flags;
        if (flags.length() > 0) {
            // Format the flags string to have the new design for flags

            Spannable word = new SpannableString(flags);
            int red = Color.parseColor("#AF2A2A");

            // form.flags holds each flag letter as " X   ", so every letter has a space before and
            // after it. For " B    A   ", B at index 1 gets a red background over indices 0 to 2
            // and white text at 1, and A at 6 the same over 5 to 7. Each letter becomes its own
            // chip.
            for (int i = 0;i < flags.length(); i++)
            {
                if (flags.charAt(i) != ' ')
                {
                    word.setSpan(new BackgroundColorSpan(red),i - 1, i + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    word.setSpan(new ForegroundColorSpan(Color.WHITE ),i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            flagsLabel.setText(word, TextView.BufferType.SPANNABLE);
        }
        else {
            // An empty string means no flags other than Paid are set, since createFlagUIString
            // leaves Paid out.
            flagsLabel.setText("None");
        }
    }
    private void    populateMobileRow(View view) {
        TextView mobileLabel=view.findViewById(R.id.visit_mobile_label);
        Button smsButton = view.findViewById(R.id.visit_details_sms_button);
        Button phoneButton = view.findViewById(R.id.visit_details_phone_button);

        // With no number, both buttons are disabled and made fully transparent; alpha 0 hides them
        // but keeps their space.
        if (form.mobile == null || form.mobile.length() == 0) {
            mobileLabel.setText("None");
            smsButton.setEnabled(false);
            phoneButton.setEnabled(false);
            smsButton.setAlpha(0f);
            phoneButton.setAlpha(0f);

        }
        else {
            // The two settings are checked independently. The number can be hidden while the SMS
            // button stays enabled, and its listener still passes form.mobile.
            UserSettingsManager userSettingsManager = new UserSettingsManager(context);

            if (userSettingsManager.hideClientPhoneAndEmailFromLoggedInUser()) {
                mobileLabel.setText("None");
                phoneButton.setEnabled(false);
                phoneButton.setAlpha(0f);
            }
            else {
                mobileLabel.setText(form.mobile);
                phoneButton.setEnabled(true);
                phoneButton.setAlpha(1f);
            }

            if (userSettingsManager.allowLoggedInUserToSMS()) {
                smsButton.setEnabled(true);
                smsButton.setAlpha(1f);
            }
            else {
                smsButton.setEnabled(false);
                smsButton.setAlpha(0f);
            }
        }
    }

    /**
     * Starts with the comment stored on the history entry for this visit, if there is one. A
     * non-empty form.comments then replaces it. If neither applies, the label keeps the text it
     * already had.
     */
    private void    populateCommentsRow(View view) {
        TextView commentsLabel = view.findViewById(R.id.visit_comments_label);

        for (IVisitHistory visitHistory : form.history.VisitHistory) {

            if (visitHistory.VisitID.equals(form.visit.VisitID)) {

                // Set the comments
                commentsLabel.setText(visitHistory.Comments);
                break;
            }
        }



        if (form.comments != null && form.comments.length() > 0) {
            commentsLabel.setText(form.comments);
        }

    }

    private void   populateHistoryRow(View view, IVisitHistory visitHistory) {
        // The operator is looked up in the shared WebServiceCache; when it is found, " with " and
        // its display name are appended to the service type name.
        IOperator operator = WebServiceCache.sharedInstance.operatorForID(visitHistory.OperatorID);
        String operatorString = "";
        if (operator != null) {
            operatorString = " with " + operator.DisplayName;
        }

        TextView visitHistoryItemLabel = view.findViewById(R.id.visit_history_item_label);
        visitHistoryItemLabel.setText(visitHistory.VisitTypeName + operatorString);

        TextView visitHistoryItemDateLabel = view.findViewById(R.id.visit_history_item_date_label);

        // If the stored date doesn't parse, the raw string is shown instead of the medium date
        // format.
        try {
            Date date = APIUtils.dateFromVisitFormat(visitHistory.Date);
            visitHistoryItemDateLabel.setText(APIUtils.dateToMediumFormat(date));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            visitHistoryItemDateLabel.setText(visitHistory.Date);
        }

        final TextView commentLabel = view.findViewById(R.id.visit_history_comments_label);



        // Null or empty comments show "No Comment".
        if (visitHistory.Comments != null && visitHistory.Comments.length() > 0) {
            commentLabel.setText( visitHistory.Comments);
        }
        else {
            commentLabel.setText("No Comment");
        }

        // Sets a wrap-content height on the row's current layout params object.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

    }

    /**
     * Example with 3 history entries (count 12): positions 0 to 7 return their own index, 8 to 10
     * return 8, and 11 returns 9 for delete.
     */
    @Override
    public int getItemViewType(int position) {

        if (position == getCount() - 1)
            return kTypeVisitDetailsDelete;

        if (position < kTypeVisitDetailsHistory)
            return position;

        return kTypeVisitDetailsHistory;
    }

    /**
     * Ten kinds, matching constants 0 to 9; views are reused only between rows of the same kind.
     */
    @Override
    public int getViewTypeCount() {
        return 10;
    }

    // Return the size of the dataset.
    public int getCount() {
        // With no form or history list there are no rows at all, not even the fixed rows or
        // delete.
        if (form == null || form.history == null || form.history.VisitHistory == null) {
            return 0;
        }

        // Eight fixed rows, at most five history rows and one delete row: 3 entries give 12 rows,
        // 9 entries give 14.
        return kTypeVisitDetailsHistory + Math.min(5, form.history.VisitHistory.size()) + 1;
    }

    // Return the data item at position.
    public Object getItem(int position) {
        // Positions from 8 map to history index position - 8; fixed rows have no backing item.
        if (position >= kTypeVisitDetailsHistory) {
            return form.history.VisitHistory.get(position - kTypeVisitDetailsHistory);
        }
        else {
            return null;
        }
    }

    // Will return the position.
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns false because isEnabled turns off the history and delete rows.
     */
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Only the eight fixed rows, positions 0 to 7, report as enabled.
     */
    public boolean isEnabled(int position) {
        return (position < kTypeVisitDetailsHistory);
    }

}
