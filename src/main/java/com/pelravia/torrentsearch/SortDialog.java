/*
 * Shows the sort_columns array as a list dialog and passes the tapped item's zero-based index to
 * the host activity, which must implement SortDialogListener; onAttach checks this before
 * onCreateDialog can use the listener.
 */
package com.pelravia.torrentsearch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * Lists the sort columns in Site's order and hands the chosen index to the host activity.
 */
public class SortDialog extends DialogFragment {

    interface SortDialogListener {
        void onSortClick(DialogFragment dialog, int option);
    }

    private SortDialogListener mListener;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            mListener = (SortDialogListener) context;
        } catch (ClassCastException e) {
            // Rethrown with a message naming the host, so a host without the listener fails when
            // the dialog attaches rather than at the first tap.
            throw new ClassCastException(context.toString() + " must implement SortDialogListener");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.sort_by)
                .setItems(R.array.sort_columns, (dialog, which) -> mListener.onSortClick(this, which))
                .create();
    }
}
