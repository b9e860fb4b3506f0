/*
 * Fetches the company's operators from the API each time the fragment starts and fills the list
 * when they arrive. onStart asks getOperatorsForCompany with this fragment as the callback target,
 * and didReturnCompanyOperators builds a fresh OperatorsAdapter and attaches the stored listener.
 * Until the first reply, getOperators returns null and no adapter exists, so setOperatorListener
 * only stores the listener.
 */
package com.dradavex.simplesalon.ui.operators;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dradavex.simplesalon.R;
import com.dradavex.simplesalon.api.SimpleSalonMobileAPI;
import com.dradavex.simplesalon.model.IOperator;
import com.dradavex.simplesalon.session.SimpleSalonSession;
import com.dradavex.simplesalon.ui.common.SSFragment;

import java.util.List;

public class OperatorsFragment extends SSFragment {

    private OperatorsAdapter adapter;
    private OperatorListener operatorListener;
    private List<IOperator> operators;

    public OperatorsFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.select_preferred_operator_fragment, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reloads on every start, so returning to this screen refetches the list and replaces the
        // adapter.
        loadOperators();
    }

    public void setOperatorListener(OperatorListener l) {
        this.operatorListener = l;
        if( adapter!=null ) {
            adapter.setOperatorListener(operatorListener);
        }
    }

    private void loadOperators() {
        // Concatenating with "" turns the company ID into the string form that the API call takes.
        String cid = SimpleSalonSession.getSoftCompanyID(getActivity()) + "";
        SimpleSalonMobileAPI api = new SimpleSalonMobileAPI();
        api.getOperatorsForCompany(getActivity(), this, cid);
    }

    public List<IOperator> getOperators() {
        return operators;
    }

    @Override
    public void didReturnCompanyOperators(List<IOperator> operators) {
        this.operators = operators;
        adapter = new OperatorsAdapter(getActivity(), R.layout.select_preferred_operator_cell, operators, false);
        // Relies on getView, so the reply must arrive while the fragment's view exists, because
        // getView returns null once that view is destroyed.
        ListView listView = getView().findViewById(R.id.operators_list);
        listView.setAdapter(adapter);

        // Reattached here because each reply creates a new adapter that has no listener yet.
        adapter.setOperatorListener(operatorListener);
    }

}
