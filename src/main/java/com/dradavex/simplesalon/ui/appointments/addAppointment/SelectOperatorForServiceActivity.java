package com.dradavex.simplesalon.ui.appointments.addAppointment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.dradavex.simplesalon.R;
import com.dradavex.simplesalon.model.IOperator;
import com.dradavex.simplesalon.ui.common.SSActivity;
import com.dradavex.simplesalon.ui.operators.OperatorListener;
import com.dradavex.simplesalon.ui.operators.OperatorsAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the operator for a service from the "operators" extra, with "Any Operator" first, and
 * finishes with selectedOperatorID and selectedOperatorDisplayName. Up cancels.
 */
public class SelectOperatorForServiceActivity extends SSActivity implements OperatorListener {

    /**
     * The operator ID AddAppointmentActivity treats as "any operator" when searching.
     */
    private static final String kAnyOperatorID = "ANYOPERATOR";

    private List<IOperator> operators = new ArrayList<IOperator>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_operator_for_service_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Select Operator");

        IOperator anyOperator = new IOperator();
        anyOperator.OperatorID = kAnyOperatorID;
        anyOperator.DisplayName = "Any Operator";
        operators.add(anyOperator);
        ArrayList<IOperator> passedOperators = getIntent().getParcelableArrayListExtra("operators");
        if (passedOperators != null) {
            operators.addAll(passedOperators);
        }

        ListView operatorsListView = findViewById(R.id.select_operator_list);
        // Checkmarks hidden: nothing is preselected here.
        OperatorsAdapter adapter = new OperatorsAdapter(this, R.layout.select_preferred_operator_cell, operators, true);
        adapter.setOperatorListener(this);
        operatorsListView.setAdapter(adapter);
    }

    @Override
    public boolean onSupportNavigateUp() {
        this.finish();
        return true;
    }

    @Override
    public void didSelectOperator(IOperator operator) {
        Intent result = new Intent();
        result.putExtra("selectedOperatorID", operator.OperatorID);
        result.putExtra("selectedOperatorDisplayName", operator.DisplayName);
        setResult(Activity.RESULT_OK, result);
        finish();
    }
}
