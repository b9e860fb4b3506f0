/*
 * Renders one row per IOperator, showing the display name and a check mark on the preferred
 * operator, and forwards row taps to an OperatorListener. The preferred ID is read from
 * SimpleSalonSession on every getView call. When no preference is stored, the first operator is
 * shown as selected. The listener may be set after construction, because each click reads the
 * field only at tap time.
 */
package com.dradavex.simplesalon.ui.operators;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradavex.simplesalon.R;
import com.dradavex.simplesalon.model.IOperator;
import com.dradavex.simplesalon.session.SimpleSalonSession;

import java.util.ArrayList;
import java.util.List;

public class OperatorsAdapter extends ArrayAdapter<IOperator> {

    Context context;
    /**
     * Holds the same list instance that is passed to the superclass.
     */
    List<IOperator> data = new ArrayList<IOperator>();
    int layoutResourceId;
    boolean hideCheckmarks;
    OperatorListener operatorListener;
    /**
     * Overwritten on every getView, so it refers to the cell of the row bound most recently, not
     * to any particular row.
     */
    LinearLayout operatorCellView;

    public OperatorsAdapter(Context context, int layoutResourceId, List<IOperator> data, boolean hideCheckmarks) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
        this.hideCheckmarks = hideCheckmarks;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A recycled row is reused as it is; only a missing one is inflated, through the context's
        // Activity inflater, so the context must be an Activity.
        if (row == null) {
            Activity activity = (Activity) context;
            LayoutInflater inflater = activity.getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
        }

        IOperator operator = data.get(position);

        String selectedID = SimpleSalonSession.getPreferredOperatorID(getContext());
        // With no stored preference, row 0 takes its own ID as the selection and so shows the
        // check, while other rows compare against the empty value and stay unchecked. For example,
        // with operators A, B and C and no preference, only A is checked.
        if( selectedID==null || selectedID.length()==0 ) {
            if( position==0 ) {
                selectedID = operator.OperatorID;
            }
        }

        operatorCellView = row.findViewById(R.id.operator_cell_view);
        TextView operatorsNameView = operatorCellView.findViewById(R.id.operator_name_label);
        operatorsNameView.setText(operator.DisplayName);

        //show status
        ImageView checkMark = row.findViewById(R.id.operatorCheckMark);
        // The mark is hidden with zero alpha rather than a visibility change, so the row keeps the
        // same layout space either way.
        if( hideCheckmarks || checkMark==null || selectedID==null || !selectedID.equals(operator.OperatorID)) {
            checkMark.setAlpha(0f);
        } else {
            checkMark.setAlpha(1f);
        }

        //set background - must do this to tell ripple selector backgrounds to behave properly
        TypedArray a = ((Activity) context).obtainStyledAttributes(new int[]{R.attr.selectableItemBackground});
        int resource = a.getResourceId(0, 0);
        // Recycling the TypedArray right after reading the single resource ID releases it for
        // reuse.
        a.recycle();
        operatorCellView.setBackgroundResource(resource);

        // A new listener is made on every bind and captures this position's operator, so a
        // recycled row never reports the operator it showed before.
        operatorCellView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if( operatorListener!=null ) {
                    operatorListener.didSelectOperator(operator);
                }
            }
        });

        return row;
    }

    public void setOperatorListener(OperatorListener l) {
        this.operatorListener = l;
    }

}
