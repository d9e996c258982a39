package com.privenex.automaticscroll.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * A dialog fragment that is retained across a configuration change (for example a rotation), so
 * the fields a subclass set before show() are still there when the dialog is rebuilt.
 */
public class PersistingDialogFragment extends DialogFragment {

    public PersistingDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    /**
     * The framework dismisses the dialog when its view is destroyed, which would remove a retained
     * fragment on rotation; clearing the dismiss message keeps it.
     */
    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        if (dialog != null && getRetainInstance())
            dialog.setDismissMessage(null);
        super.onDestroyView();
    }
}
