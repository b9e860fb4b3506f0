/*
 * Turns each visit in a client's history into a list row that shows the visit type with the
 * operator's name, a medium-format date and the comments, and forwards row taps to a
 * ClientHistoryListener. The row count comes from the list handed to the superclass constructor,
 * while rows are read from vhc.VisitHistory. Callers therefore refill that same list in place, as
 * the history fragment does.
 */
package com.dradavex.simplesalon.ui.appointments.addAppointment;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dradavex.simplesalon.R;
import com.dradavex.simplesalon.api.APIUtils;
import com.dradavex.simplesalon.api.WebServiceCache;
import com.dradavex.simplesalon.model.IOperator;
import com.dradavex.simplesalon.model.IVisitHistory;
import com.dradavex.simplesalon.model.IVisitHistoryClient;

public class EditClientHistoryAdapter extends ArrayAdapter<IVisitHistory>{

	IVisitHistoryClient vhc;
	Context context;
	int layoutResourceId;
	/**
	 * Reassigned on every getView call, so it only refers to the row built last.
	 */
	FrameLayout historyCellView;
	ClientHistoryListener clientHistoryListener;
	
	public EditClientHistoryAdapter(Context context, int layoutResourceId, IVisitHistoryClient vhc) {
		super(context, layoutResourceId, vhc.VisitHistory);
		this.layoutResourceId = layoutResourceId;
	    this.context = context;
	    this.vhc = vhc;
	}
	
	/*
	 * Returns the history cell view to display the visit in the list
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

	    View row = convertView;
	    if (row == null) {
	        // The context must be an Activity for this cast and for the one used for the ripple
	        // background.
	        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
	        row = inflater.inflate(layoutResourceId, parent, false);
	    }
	    
	    // current visit
	    final IVisitHistory visitHistory = vhc.VisitHistory.get(position);
     
	    // grab the history layout
        historyCellView = row.findViewById(R.id.visit_history_cell);
		
		// load the operator
		IOperator operator = WebServiceCache.sharedInstance.operatorForID(visitHistory.OperatorID);

		// An operator ID missing from the cache leaves this empty, so the title is just the visit
		// type name.
		String stylist = "";
		if (operator != null) {
			stylist = " with " + operator.DisplayName;
		}

		// visit name and operator
		TextView titleLabel = row.findViewById(R.id.visit_history_item_label);
		titleLabel.setText(visitHistory.VisitTypeName + stylist);

		// date of visit
		TextView dateLabel = row.findViewById(R.id.visit_history_item_date_label);

		// If parsing or formatting the date throws, the raw server string is shown instead.
		try {
			String dateString = APIUtils.dateToMediumFormat(APIUtils.dateFromVisitFormat(visitHistory.Date));
			dateLabel.setText(dateString);
		} catch (Exception e) {
			e.printStackTrace();

			// worse case scenario
			dateLabel.setText(visitHistory.Date);
		}
		
		// visit comments
		TextView commentsLabel = row.findViewById(R.id.visit_history_comments_label);
		if (visitHistory.Comments != null && visitHistory.Comments.length() > 0) {
			commentsLabel.setText(visitHistory.Comments);
		} else {
			commentsLabel.setText("No Comment");
		}
		
		// auto height
	    row.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		
		// set the selectable (ripple) background
		int attrs[] = new int[] { R.attr.selectableItemBackground }; 
		TypedArray styled = ((Activity)context).obtainStyledAttributes(attrs);
		// 0 is the fallback when the theme lacks the attribute; the array is recycled once the ID
		// has been read.
		int resource = styled.getResourceId(0, 0);
		styled.recycle();
		historyCellView.setBackgroundResource(resource);
        
        // set onclick
        historyCellView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (clientHistoryListener != null) {
					// Taps are dropped when no listener has been set.
					clientHistoryListener.didSelectHistoryItem(visitHistory);
				}
			}
		});
		
	    return row;
	}
	
	/**
	 * Replaces the history data and refreshes the list
	 */
	public void updateClientHistory(IVisitHistoryClient vhc) {
		this.vhc = vhc;
		// Assigning vhc does not change the superclass list, so the row count only follows when
		// the new holder shares that list.
		notifyDataSetChanged();
	}
}
