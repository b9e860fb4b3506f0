/*
 * Builds the settings screen as a list of map items in a CustomAdapter: a preferred-location
 * section shown only when isDomeUser holds, the preferred operator, the passcode row, and a "LOGIN
 * WITH" section appended once a four-character PIN is stored. Each selectable item carries a
 * settingType string under valueKey, and didSelectItem branches on it to open a picker or the
 * passcode screen, or to store a new authentication mode. The item maps are kept in fields and
 * rewritten in place by the update methods, each ending with notifyDataSetChanged. onResume
 * refreshes them after returning from those screens, and it relies on the fields that onCreateView
 * assigns.
 */
package com.dradavex.simplesalon.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dradavex.simplesalon.R;
import com.dradavex.simplesalon.session.SimpleSalonSession;
import com.dradavex.simplesalon.ui.common.Constants;
import com.dradavex.simplesalon.ui.common.CustomAdapter;
import com.dradavex.simplesalon.ui.common.CustomAdapterListener;
import com.dradavex.simplesalon.ui.common.SSFragment;
import com.dradavex.simplesalon.ui.companies.SelectPreferredCompanyActivity;
import com.dradavex.simplesalon.ui.operators.SelectPreferredOperatorActivity;
import com.dradavex.simplesalon.ui.security.SecurityPINActivity;

import java.util.Map;

public class SettingsFragment extends SSFragment implements CustomAdapterListener {

    /**
     * These values are stored under valueKey to mark which row was tapped and are matched with
     * equals, so only the string value matters.
     */
    public static String settingType_company = "settingType_company";
    public static String settingType_operator = "settingType_operator";
    public static String settingType_pin = "settingType_pin";
    public static String settingType_password = "settingType_password";
    public static String settingType_passcode = "settingType_passcode";

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.settings_fragment, container, false);

        setCenteredTitle(getString(R.string.settings));

        // This holds the company name read at creation; updatePreferredCompany rewrites it on each
        // resume.
        settingsCompanyItem = CustomAdapter.itemWithName(SimpleSalonSession.getPreferredCompanyName(getContext()));
        settingsCompanyItem.put(CustomAdapter.valueKey, settingType_company);

        settingsOperatorItem = CustomAdapter.itemWithName(SimpleSalonSession.getPreferredOperatorName(getContext()));
        settingsOperatorItem.put(CustomAdapter.valueKey, settingType_operator);

        settingsPinItem = CustomAdapter.itemWithName("Setup 4-digit passcode");
        settingsPinItem.put(CustomAdapter.valueKey, settingType_pin);

        // Ordinary rows use the item-cell layout and headers use the section layout.
        settingsAdapter = new CustomAdapter(getActivity(), R.layout.settings_item_cell, R.layout.settings_section);

        // The order of these add calls is the row order, and the location section is left out
        // entirely for other users.
        if (SimpleSalonSession.isDomeUser(getContext())) {
            settingsAdapter.addSectionHeaderItem(CustomAdapter.itemWithName("PREFERRED LOCATION"));
            settingsAdapter.addItem(settingsCompanyItem);
        }
        settingsAdapter.addSectionHeaderItem(CustomAdapter.itemWithName("PREFERRED OPERATOR"));
        settingsAdapter.addItem(settingsOperatorItem);
        settingsAdapter.addSectionHeaderItem(CustomAdapter.itemWithName("SECURITY"));
        settingsAdapter.addItem(settingsPinItem);

        // The login-method items are only created here; updateLoginMethod adds them to the list
        // once a four-character PIN is stored.
        loginMethodHeader = CustomAdapter.itemWithName("LOGIN WITH");

        loginMethodPassword = CustomAdapter.itemWithName("Password");
        loginMethodPassword.put(CustomAdapter.valueKey, settingType_password);

        loginMethodPasscode = CustomAdapter.itemWithName("Passcode");
        loginMethodPasscode.put(CustomAdapter.valueKey, settingType_passcode);

        settingsAdapter.setCustomAdapterListener(this);

        ListView selectionListView = rootView.findViewById(R.id.settings_list);
        selectionListView.setAdapter(settingsAdapter);

        // The initial rows get the passcode label and login selection from stored state before the
        // list is first shown.
        updatePINCommand();
        updateLoginMethod();

        return rootView;
    }

    CustomAdapter settingsAdapter;

    @Override
    public void onResume() {
        super.onResume();

        // This picks up a company, operator or passcode chosen on another screen; for example, a
        // newly saved PIN turns the row label to "Change" and makes the login section appear.
        updatePreferredCompany();
        updatePreferredOperator();
        updatePINCommand();
        updateLoginMethod();
    }

    Map<String, Object> settingsCompanyItem;
    Map<String, Object> settingsOperatorItem;
    Map<String, Object> settingsPinItem;
    Map<String, Object> loginMethodHeader;
    Map<String, Object> loginMethodPassword;
    Map<String, Object> loginMethodPasscode;

    @Override
    public void didSelectItem(final Map<String, Object> item) {
        // Null items, items whose value is missing or not a String, and unknown values all fall
        // through with nothing done.
        if (item == null) {
            return;
        }

        Object value = item.get(CustomAdapter.valueKey);
        if (value == null || !(value instanceof String)) {
            return;
        }

        String settingType = (String) value;

        if (settingType.equals(settingType_company)) {
            Intent intent = new Intent(getActivity(), SelectPreferredCompanyActivity.class);
            intent.putExtra("kActivityExitType", Constants.kActivityExitTypeBack);
            startActivity(intent);
        } else if (settingType.equals(settingType_operator)) {
            Intent intent = new Intent(getActivity(), SelectPreferredOperatorActivity.class);
            intent.putExtra("kActivityExitType", Constants.kActivityExitTypeBack);
            startActivity(intent);
        } else if (settingType.equals(settingType_pin)) {
            Intent intent = new Intent(getActivity(), SecurityPINActivity.class);
            // The extras reach SecurityPINFragment as its arguments, since the activity passes
            // them on.
            intent.putExtra("kForcePortrait", true);
            startActivity(intent);
        } else if (settingType.equals(settingType_password)) {
            // Choosing a login row only stores the mode and moves the selection mark; nothing else
            // is checked here.
            SimpleSalonSession.setAuthenticationMode(getContext(), "password");
            updateLoginMethod();
        } else if (settingType.equals(settingType_passcode)) {
            SimpleSalonSession.setAuthenticationMode(getContext(), "passcode");
            updateLoginMethod();
        }
    }

    public void updatePreferredCompany() {
        // The location row is only in the list for these users, so no one else gets an update.
        if (SimpleSalonSession.isDomeUser(getContext())) {
            String companyName = SimpleSalonSession.getPreferredCompanyName(getContext());
            settingsCompanyItem.remove(CustomAdapter.nameKey);
            settingsCompanyItem.put(CustomAdapter.nameKey, companyName);
            settingsAdapter.notifyDataSetChanged();
        }
    }

    public void updatePreferredOperator() {
        String operatorName = SimpleSalonSession.getPreferredOperatorName(getContext());
        settingsOperatorItem.remove(CustomAdapter.nameKey);
        settingsOperatorItem.put(CustomAdapter.nameKey, operatorName);
        settingsAdapter.notifyDataSetChanged();
    }

    public void updatePINCommand() {
        settingsPinItem.remove(CustomAdapter.nameKey);
        // This uses the same four-character rule as SecurityPINActivity to choose between the
        // "Change" and "Setup" labels.
        if (SimpleSalonSession.getPIN(getContext()) != null && SimpleSalonSession.getPIN(getContext()).length() == 4) {
            settingsPinItem.put(CustomAdapter.nameKey, "Change 4-digit passcode");
        } else {
            settingsPinItem.put(CustomAdapter.nameKey, "Setup 4-digit passcode");
        }
        settingsAdapter.notifyDataSetChanged();
    }

    public void updateLoginMethod() {

        // Clearing first means any mode other than "password" or "passcode", including null,
        // leaves neither row marked.
        loginMethodPassword.remove(CustomAdapter.selectedKey);
        loginMethodPasscode.remove(CustomAdapter.selectedKey);

        String authenticationMode = SimpleSalonSession.getAuthenticationMode(getContext());

        if ("password".equals(authenticationMode)) {
            loginMethodPassword.put(CustomAdapter.selectedKey, Boolean.TRUE);
            loginMethodPasscode.put(CustomAdapter.selectedKey, Boolean.FALSE);
        } else if ("passcode".equals(authenticationMode)) {
            loginMethodPasscode.put(CustomAdapter.selectedKey, Boolean.TRUE);
            loginMethodPassword.put(CustomAdapter.selectedKey, Boolean.FALSE);
        }

        if (SimpleSalonSession.getPIN(getContext()) != null && SimpleSalonSession.getPIN(getContext()).length() == 4) {
            // The hasItem check keeps repeated resumes from adding the section twice; this method
            // only ever adds it and never removes it.
            if (!settingsAdapter.hasItem(loginMethodPasscode)) {
                settingsAdapter.addSectionHeaderItem(loginMethodHeader);
                settingsAdapter.addItem(loginMethodPassword);
                settingsAdapter.addItem(loginMethodPasscode);
            }

        }

        settingsAdapter.notifyDataSetChanged();
    }
}
