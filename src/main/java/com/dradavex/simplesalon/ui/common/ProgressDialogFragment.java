package com.dradavex.simplesalon.ui.common;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * The progress dialog SSFragment shows while a request runs.
 */
public class ProgressDialogFragment extends DialogFragment {
    private String message;
    private DialogInterface.OnCancelListener cancelListener;

    public ProgressDialogFragment() {
    }

    public ProgressDialogFragment(Activity activity, String message, DialogInterface.OnCancelListener cancelListener) {
        this.message = message;
        this.cancelListener = cancelListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }

    public void setMessage(String message) {
        this.message = message;
        ProgressDialog dialog = (ProgressDialog) getDialog();
        if (dialog != null) {
            dialog.setMessage(message);
        }
    }
}
