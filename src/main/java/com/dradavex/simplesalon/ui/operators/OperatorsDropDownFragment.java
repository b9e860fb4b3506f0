/*
 * Shows a caller-supplied operator list with the same layout and adapter as the preferred-operator
 * screen, without loading anything itself. setOperators must be called before the view is created,
 * because onCreateView builds the adapter from whatever list is held at that moment.
 * setOperatorListener works before or after creation: it stores the listener and also passes it to
 * the adapter if one already exists.
 */
package com.dradavex.simplesalon.ui.operators;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dradavex.simplesalon.R;
import com.dradavex.simplesalon.model.IOperator;
import com.dradavex.simplesalon.ui.common.SSFragment;

import java.util.ArrayList;
import java.util.List;

public class OperatorsDropDownFragment extends SSFragment {

    private OperatorsAdapter adapter;
    private OperatorListener operatorListener;
    private List<IOperator> operators = new ArrayList<>();

    public OperatorsDropDownFragment() {

    }

    public void setOperators(List<IOperator> operators) {
        // Affects only views created afterwards; an adapter that already exists keeps the list it
        // was built with.
        this.operators = operators;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.select_preferred_operator_fragment, container, false);

        adapter = new OperatorsAdapter(getActivity(), R.layout.select_preferred_operator_cell, operators, false);
        ListView listView = v.findViewById(R.id.operators_list);
        listView.setAdapter(adapter);

        // Covers a listener that was set before the view existed, when there was no adapter to
        // receive it.
        adapter.setOperatorListener(this.operatorListener);
        return v;
    }

    public void setOperatorListener(OperatorListener l) {
        this.operatorListener = l;
        if( adapter!=null ) {
            adapter.setOperatorListener(operatorListener);
        }
    }

    @Override
    protected boolean hasTitleAccessoryIcon() {
        return true;
    }

    @Override
    protected int getRightMenuID() {
        return R.menu.appointments_right_menu_noadd;
    }
}
