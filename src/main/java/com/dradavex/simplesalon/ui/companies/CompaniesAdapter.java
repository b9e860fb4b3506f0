/*
 * Shows one row per child company, with a check mark on the stored preferred company and a click
 * handler per row. getView reads the preferred ID from the session on every bind, so the marks
 * always reflect the current stored choice. When no preference is stored, the first row is marked
 * instead. Selection is passed out through companyListener, which the owning fragment assigns
 * after construction and can replace at any time.
 */
package com.dradavex.simplesalon.ui.companies;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradavex.simplesalon.R;
import com.dradavex.simplesalon.model.IChildCompany;
import com.dradavex.simplesalon.session.SimpleSalonSession;

import java.util.ArrayList;
import java.util.List;

//
//   List of child-companies
public class CompaniesAdapter extends ArrayAdapter<IChildCompany> {

    Context context;
    int layoutResourceId;
    LinearLayout companyCellView;
    List<IChildCompany> data = new ArrayList<>();
    CompanyListener companyListener;

    /**
     * context must be an Activity, because getView casts it to inflate rows and read theme
     * attributes.
     */
    public CompaniesAdapter(Context context, int layoutResourceId, List<IChildCompany> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    public View getView(int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            view =  ((Activity)context).getLayoutInflater().inflate(layoutResourceId, viewGroup, false);
        }

        final IChildCompany company = data.get(position);
        String preferredCompanyID = SimpleSalonSession.getPreferredCompanyID(getContext());
        // With no stored preference (null or empty), the first row acts as preferred for display
        // only; nothing is saved. Example: three companies and no preference gives a check mark on
        // row 0 only.
        if ((preferredCompanyID == null || preferredCompanyID.length() == 0) && position == 0) {
            preferredCompanyID = company.CompanyID;
        }

        companyCellView = view.findViewById(R.id.company_cell_view);

        TextView companyNameText = companyCellView.findViewById(R.id.company_name_label);
        companyNameText.setText(company.CompanyName);
        ImageView checkMark = view.findViewById(R.id.companyCheckMark);
        if (preferredCompanyID != null && preferredCompanyID.equals(company.CompanyID) ) {
            checkMark.setAlpha(1.0f);
        }
        else {
            // Alpha zero hides the mark but keeps its space in the row layout.
            checkMark.setAlpha(0.0f);
        }

        // Gives each row the theme's standard touch-feedback background.
        int[] attrs = new int[]{R.attr.selectableItemBackground};
        TypedArray typedArray = ((Activity)context).obtainStyledAttributes(attrs);
        int backgroundResource = typedArray.getResourceId(0, 0);
        companyCellView.setBackgroundResource(backgroundResource);
        // A new listener is set on each bind because rows are recycled; it captures this
        // position's company. companyListener is read at click time, so a listener set after
        // binding still applies.
        companyCellView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View clickedView) {
                if (companyListener != null) {
                    companyListener.didSelectCompany(company);
                }
            }
        });

        return view;
    }
}
