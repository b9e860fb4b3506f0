/*
 * Runs a four-digit passcode flow as a small state machine driven by a hidden EditText. A text
 * watcher fills one circle per typed character and, on the fourth, posts processPIN to run 20 ms
 * later. processPIN checks the code against the stored PIN or the first entry, moves entryState
 * on, clears the field and circles, and refreshes the prompt through updateView. A confirmed new
 * code is saved with the authentication mode set to passcode, and the host activity is asked to
 * navigate up. setEntryState only stores the state, so the prompt shows it at the next
 * onCreateView or processPIN.
 */
package com.dradavex.simplesalon.ui.security;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradavex.simplesalon.R;
import com.dradavex.simplesalon.session.SimpleSalonSession;
import com.dradavex.simplesalon.ui.common.CircleView;
import com.dradavex.simplesalon.ui.common.SSActivity;
import com.dradavex.simplesalon.ui.common.SSFragment;

import java.util.ArrayList;
import java.util.List;

public class SecurityPINFragment extends SSFragment {

    public static final int kPinEntryState_EnterExisting = 0;
    public static final int kPinEntryState_EnterNew = 1;
    public static final int kPinEntryState_ConfirmNew = 2;
    /**
     * The two failed states are handled in processPIN like EnterExisting and EnterNew and differ
     * only in the prompt text.
     */
    public static final int kPinEntryState_EnterExistingFailed = 3;
    public static final int kPinEntryState_EnterConfirmationFailed = 4;

    private int entryState;
    /**
     * Holds the first entry of a new passcode until the second entry is compared with it, and is
     * reset to empty on a mismatch.
     */
    private String firstPIN = "";

    private LinearLayout pinGridView;
    private EditText dummyTextView;
    private TextView commandTextView;

    /**
     * Kept in digit order: the circle at index i is filled once at least i + 1 characters are
     * typed.
     */
    private List<CircleView> circles = new ArrayList<CircleView>();

    /**
     * Any state outside the five constants leaves the prompt text as it was.
     */
    private void updateView() {
        switch (entryState) {
            case SecurityPINFragment.kPinEntryState_EnterExisting:
                commandTextView.setText("Enter Current Passcode");
                break;
            case SecurityPINFragment.kPinEntryState_ConfirmNew:
                commandTextView.setText("Re-enter New Passcode");
                break;
            case SecurityPINFragment.kPinEntryState_EnterExistingFailed:
                commandTextView.setText("Incorrect Passcode, Please try again");
                break;
            case SecurityPINFragment.kPinEntryState_EnterConfirmationFailed:
                commandTextView.setText("Passcodes do not match.\nPlease try again");
                break;
            case SecurityPINFragment.kPinEntryState_EnterNew:
                commandTextView.setText("Enter New Passcode");
                break;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.security_pin_fragment, container, false);

        getActivity().setTitle(R.string.pin_page_title);

        pinGridView = rootView.findViewById(R.id.pin_grid);
        dummyTextView = rootView.findViewById(R.id.dummyTextView);

        TextView userNameView = rootView.findViewById(R.id.security_user_name);
        userNameView.setText(SimpleSalonSession.getUsername(getContext()));

        commandTextView = rootView.findViewById(R.id.passcode_label);

        // The list belongs to the fragment instance and outlives its view, so without clearing, a
        // recreated view would append four more circles after the old ones.
        circles.clear();
        circles.add((CircleView) rootView.findViewById(R.id.pin_digit_1));
        circles.add((CircleView) rootView.findViewById(R.id.pin_digit_2));
        circles.add((CircleView) rootView.findViewById(R.id.pin_digit_3));
        circles.add((CircleView) rootView.findViewById(R.id.pin_digit_4));

        for (CircleView circle : circles) {
            circle.setCircleColor(getResources().getColor(R.color.productColor));
        }

        // Keystrokes go to the hidden field; its text length is all that drives the circles and
        // processing.
        showKeyboard(dummyTextView);

        final int MaxCharacters = 4;

        dummyTextView.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                int i = 0;
                for (final CircleView circle : circles) {
                    // For example, with "12" typed, circles one and two are filled and three and
                    // four are empty.
                    circle.setFilled(i + 1 <= s.length());
                    i++;
                }

                // Only exactly four characters triggers processing, and posting it keeps
                // processPIN's setText("") from re-entering this watcher in the middle of the
                // current change.
                if (s.length() == MaxCharacters) {
                    final CharSequence CS = s;
                    getView().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            processPIN(CS.toString());
                        }
                    }, 20);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });

        updateView();

        return rootView;
    }

    public void setEntryState(final int state) {
        entryState = state;
    }

    public void processPIN(final String code) {

        // A missing PIN is compared as the empty string, so no four-character entry can match it.
        String savedPIN = SimpleSalonSession.getPIN(getContext());

        if (savedPIN == null) {
            savedPIN = "";
        }

        switch (entryState) {
            case SecurityPINFragment.kPinEntryState_EnterExisting:
            case SecurityPINFragment.kPinEntryState_EnterExistingFailed:
                // With "1234" saved, typing "1234" moves on to EnterNew; typing "1111" gives
                // EnterExistingFailed, and every later wrong attempt stays there.
                if (code.equals(savedPIN)) {
                    entryState = SecurityPINFragment.kPinEntryState_EnterNew;
                } else {
                    entryState = SecurityPINFragment.kPinEntryState_EnterExistingFailed;
                }
                break;

            case SecurityPINFragment.kPinEntryState_EnterNew:
            // After a failed confirmation the next entry is taken as a fresh first entry.
            case SecurityPINFragment.kPinEntryState_EnterConfirmationFailed:
                firstPIN = code;
                entryState = SecurityPINFragment.kPinEntryState_ConfirmNew;
                break;

            case SecurityPINFragment.kPinEntryState_ConfirmNew:
                if (code.equals(firstPIN)) {

                    // The PIN is written only here, after two equal entries, and the mode is set
                    // before navigating up finishes the host activity.
                    SimpleSalonSession.setPIN(getContext(), code);
                    SimpleSalonSession.setAuthenticationMode(getContext(), "passcode");

                    SSActivity activity = (SSActivity) getActivity();
                    activity.onSupportNavigateUp();

                } else {
                    firstPIN = "";
                    entryState = SecurityPINFragment.kPinEntryState_EnterConfirmationFailed;
                }
                break;
        }

        // The reset runs after every outcome, so each following round of four digits starts from
        // an empty field and empty circles.
        dummyTextView.setText("");
        for (int i = 0; i < circles.size(); i++) {
            circles.get(i).setFilled(false);
        }

        updateView();
    }
}
