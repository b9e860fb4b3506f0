package com.dradavex.simplesalon.ui.appointments.addAppointment;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradavex.simplesalon.R;
import com.dradavex.simplesalon.api.APIUtils;
import com.dradavex.simplesalon.model.IVisitType;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the service search: name, duration and price. The list is the caller's own filtered
 * list, refilled in place, so notifyDataSetChanged is enough to show a new filter.
 */
public class SearchServiceAdapter extends ArrayAdapter<IVisitType> {

    ServiceListener serviceListener;
    Context context;
    int layoutResourceId;
    List<IVisitType> data = new ArrayList<IVisitType>();

    public SearchServiceAdapter(Context context, int layoutResourceId, List<IVisitType> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        // The same list instance as super, not a copy.
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layoutResourceId, parent, false);
        }
        final IVisitType item = data.get(position);

        LinearLayout serviceCellView = convertView.findViewById(R.id.add_service_cell_view);
        TextView nameLabel = serviceCellView.findViewById(R.id.add_service_label);
        nameLabel.setText(item.Name);
        // For example "45 min  $50.00".
        TextView detailLabel = serviceCellView.findViewById(R.id.add_service_detail_label);
        detailLabel.setText(item.Duration + " min  " + APIUtils.toCurrency(item.Price));

        //set background - must do this to tell ripple selector backgrounds to behave properly
        TypedArray a = context.obtainStyledAttributes(new int[]{R.attr.selectableItemBackground});
        serviceCellView.setBackgroundResource(a.getResourceId(0, 0));
        a.recycle();

        // Rebound on every call so a recycled row reports its current service.
        serviceCellView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (serviceListener != null) {
                    serviceListener.didSelectService(item);
                }
            }
        });
        return convertView;
    }
}
