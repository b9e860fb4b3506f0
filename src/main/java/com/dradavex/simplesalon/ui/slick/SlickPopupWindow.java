/*
 * Builds a popup for one online booking: the constructor inflates the given layout, sizes it,
 * fills the client, service, date, operator, fee and reject-reason labels, then wires the three
 * buttons. Each label helper prefers the data set, which may be null, and falls back to the
 * visit's own fields. For the operator name it also tries the web-service cache. The visit and
 * listener are kept in fields for the button handlers, which run only after construction.
 */
package com.dradavex.simplesalon.ui.slick;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dradavex.simplesalon.R;
import com.dradavex.simplesalon.api.APIUtils;
import com.dradavex.simplesalon.api.SSPopupWindow;
import com.dradavex.simplesalon.api.WebServiceCache;
import com.dradavex.simplesalon.model.IAppointment;
import com.dradavex.simplesalon.model.IClient;
import com.dradavex.simplesalon.model.IOperator;
import com.dradavex.simplesalon.model.IVisit;

/**
 * Shows an unconfirmed online booking from its data set. Accept, Reject and View dismiss the popup
 * and pass the visit to the listener. The content view is inflated here, because the caller shows
 * the popup at its content view.
 */
public class SlickPopupWindow extends SSPopupWindow {

    private SlickApprovalListener listener;
    private IVisit visit;

    /**
     * A width of 0 or less gives 90% of the screen width. uidRejectReason is shown when not null.
     */
    public SlickPopupWindow(Context context, SlickApprovalListener listener, int layoutResId, IAppointment dataSet,
                            IVisit visit, String uidRejectReason, int width) {
        super(context);
        this.listener = listener;
        this.visit = visit;

        View view = LayoutInflater.from(context).inflate(layoutResId, null, false);
        setContentView(view);
        if (width <= 0) {
            // For example, a screen 1080 pixels wide gives (int) 972.0, so 972.
            width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.9f);
        }
        setWidth(width);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A tap outside dismisses it.
        setFocusable(true);
        setOutsideTouchable(true);

        ((TextView) view.findViewById(R.id.slick_client_label)).setText(clientName(dataSet));
        ((TextView) view.findViewById(R.id.slick_service_label)).setText(serviceName(dataSet));
        ((TextView) view.findViewById(R.id.slick_date_label)).setText(dateText());
        ((TextView) view.findViewById(R.id.slick_operator_label)).setText(operatorName(dataSet));

        TextView feeLabel = view.findViewById(R.id.slick_fee_label);
        // A fee of "null" as text counts as no fee. A "!" in the description marks a minimum fee.
        if (visit.SlickFeeAmount != null && visit.SlickFeeAmount.length() > 0 && !"null".equals(visit.SlickFeeAmount)) {
            // For example, amount "10.00" with description "Minimum!" gives "Booking fee: 10.00
            // (Minimum)".
            String fee = "Booking fee: " + visit.SlickFeeAmount;
            if (visit.SlickFeeDesc != null && visit.SlickFeeDesc.length() > 0) {
                fee = fee + " (" + visit.SlickFeeDesc.replace("!", "") + ")";
            }
            feeLabel.setText(fee);
        } else {
            feeLabel.setVisibility(View.GONE);
        }

        // With no reason the label is removed from the layout (GONE), so it takes no space.
        TextView reasonLabel = view.findViewById(R.id.slick_reject_reason_label);
        if (uidRejectReason != null) {
            reasonLabel.setText(uidRejectReason);
        } else {
            reasonLabel.setVisibility(View.GONE);
        }

        Button acceptButton = view.findViewById(R.id.slick_accept_button);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed first, so the popup is already gone before the listener acts on the
                // visit.
                dismiss();
                // Passing true asks the listener to confirm before accepting.
                SlickPopupWindow.this.listener.didRequestAcceptVisit(SlickPopupWindow.this.visit, true);
            }
        });
        Button rejectButton = view.findViewById(R.id.slick_reject_button);
        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Passing true asks the listener to confirm before rejecting.
                SlickPopupWindow.this.listener.didRequestRejectVisit(SlickPopupWindow.this.visit, true);
            }
        });
        Button viewButton = view.findViewById(R.id.slick_view_button);
        viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                SlickPopupWindow.this.listener.didRequestViewVisit(SlickPopupWindow.this.visit);
            }
        });
    }

    /**
     * Uses the data set's client name in its display style, trimmed. If that comes out empty, or
     * there is no data set, it falls back to visit.ClientName. It gives "" when that is null too.
     */
    private String clientName(IAppointment dataSet) {
        String name = "";
        if (dataSet != null) {
            IClient client = dataSet.getClient(visit.ClientID);
            name = client.FullName(dataSet.NameDisplay).trim();
        }
        if (name.length() == 0 && visit.ClientName != null) {
            name = visit.ClientName;
        }
        return name;
    }

    /**
     * Returns the data set's service name when it is non-empty, otherwise visit.VisitTypeName,
     * which may itself be null.
     */
    private String serviceName(IAppointment dataSet) {
        if (dataSet != null) {
            String name = dataSet.getVisitType(visit.VisitTypeID).Name;
            if (name != null && name.length() > 0) {
                return name;
            }
        }
        return visit.VisitTypeName;
    }

    /**
     * A parsed visitDate is reformatted and wins over the raw Date text. Time and EndTime are
     * joined as given; for example "09:00" and "09:30" end the text with ", 09:00 - 09:30".
     */
    private String dateText() {
        String date = visit.Date;
        if (visit.visitDate != null) {
            date = APIUtils.dateToHeaderFormat(visit.visitDate);
        }
        return date + ", " + visit.Time + " - " + visit.EndTime;
    }

    /**
     * Looks in the data set first, then in the shared cache. It gives "" when neither knows the
     * operator ID.
     */
    private String operatorName(IAppointment dataSet) {
        IOperator operator = null;
        if (dataSet != null) {
            operator = dataSet.operatorForID(visit.OperatorID);
        }
        if (operator == null) {
            operator = WebServiceCache.sharedInstance.operatorForID(visit.OperatorID);
        }
        return operator != null ? operator.DisplayName : "";
    }
}
