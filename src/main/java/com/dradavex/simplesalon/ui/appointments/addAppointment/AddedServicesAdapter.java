/*
 * Binds each service-and-operator pair to a row that shows the service name, the operator name and
 * a delete button. The adapter keeps the caller's list and reads rows from it by position. A
 * delete tap is passed to addedServiceListener with the row's position and item, and the adapter
 * itself removes nothing.
 */
package com.dradavex.simplesalon.ui.appointments.addAppointment;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradavex.simplesalon.R;
import com.dradavex.simplesalon.model.IVisitTypeAndOperator;

import java.util.ArrayList;
import java.util.List;

public class AddedServicesAdapter extends ArrayAdapter<IVisitTypeAndOperator> {

    /**
     * Set by the owner after construction, and while it is null delete taps do nothing.
     */
    AddedServiceListener addedServiceListener;
    Context context;
    int layoutResourceId;
    List<IVisitTypeAndOperator> data = new ArrayList<IVisitTypeAndOperator>();
    LinearLayout addedServiceCellView;

    public AddedServicesAdapter(Context context, int layoutResourceId, List<IVisitTypeAndOperator> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The cast requires the Context passed in to be an Activity.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(layoutResourceId, parent, false);
        }
        final IVisitTypeAndOperator item = data.get(position);

        // Reassigned on each bind, so this field only ever points at the row bound most recently.
        addedServiceCellView = convertView.findViewById(R.id.added_service_cell_view);
        addedServiceCellView.setBackgroundColor(context.getResources().getColor(R.color.selectableCellBackground));
        TextView serviceNameLabel = addedServiceCellView.findViewById(R.id.added_service_label);
        serviceNameLabel.setText(item.visitTypeName);
        TextView serviceOperatorNameLabel = addedServiceCellView.findViewById(R.id.added_service_operator_label);
        serviceOperatorNameLabel.setText(item.operatorName);
        Button deleteServiceButton = convertView.findViewById(R.id.delete_service_button);
        // Rows are recycled, so the listener is replaced on every bind to capture this call's
        // position and item. A listener left over from an earlier bind would report that row's
        // earlier item.
        deleteServiceButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (addedServiceListener != null) {
                    addedServiceListener.didSelectDeleteAddedService(position, item);
                }
            }
        });


        return convertView;
    }
}
