/*
 * Renders each visit service as a row reading "service with operator" beside a delete button that
 * reports the tapped item to the registered listener. The adapter reads the list passed to it,
 * which the fragment supplies as the form's services list, so changes to that list appear after
 * notifyDataSetChanged. The delete button is hidden and disabled while the list holds one entry or
 * fewer, so the last service cannot be removed from this screen.
 */
package com.dradavex.simplesalon.ui.appointments.visitDetails.services;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dradavex.simplesalon.R;
import com.dradavex.simplesalon.model.IVisitTypeAndOperator;

import java.util.ArrayList;
import java.util.List;

public class VisitServicesAdapter extends ArrayAdapter<IVisitTypeAndOperator>

{
    int layoutResourceId;
    Context context;
    List<IVisitTypeAndOperator> data = new ArrayList<>();
    LinearLayout serviceCellView;
    VisitServiceListener visitServiceListener;

    public VisitServicesAdapter(Context context, int layoutResourceId, List<IVisitTypeAndOperator> data)
    {
        super(context, layoutResourceId, data);

        this.layoutResourceId = layoutResourceId;
        this.context = context;
        // The same list given to the superclass, read directly by getView.
        this.data = data;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
    {
        // Recycled rows are reused and only new rows are inflated; the cast requires the context
        // to be an Activity.
        if (convertView == null)
        {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(layoutResourceId, parent, false);
        }

        final IVisitTypeAndOperator service = data.get(position);

        serviceCellView = convertView.findViewById(R.id.visit_service_cell_view);

        // service name
        TextView serviceName = serviceCellView.findViewById(R.id.visit_service_name_label);
        serviceName.setText(service.visitTypeName + " with " + service.operatorName);

        Button deleteButton = convertView.findViewById(R.id.delete_visit_service_button);
        // The click handler is set again on every bind, so a recycled row deletes the item it now
        // shows, not the one it showed before.
        deleteButton.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (visitServiceListener != null)
                            visitServiceListener.didRequestDeleteService(service);
                    }
                }
        );

        // For example, with one service the button is disabled and invisible (alpha 0); with two
        // services both rows show an enabled button.
        if (data.size() <= 1)
        {
            deleteButton.setEnabled(false);
            deleteButton.setAlpha(0f);
        }

        else
        {
            deleteButton.setEnabled(true);
            deleteButton.setAlpha(1f);
        }

        return convertView;
    }

    public void setVisitServiceListener(VisitServiceListener visitServiceListener)
    {
        this.visitServiceListener = visitServiceListener;
    }
}
