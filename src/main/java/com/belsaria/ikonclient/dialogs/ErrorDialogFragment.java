/*
 * Builds a one-button alert from a title and a message that travel in the fragment's arguments.
 */
package com.belsaria.ikonclient.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Shows a title and a message with an OK button.
 */
public class ErrorDialogFragment extends DialogFragment {

    public static ErrorDialogFragment newInstance(String title, String message) {

        ErrorDialogFragment fragment = new ErrorDialogFragment();

        // Unlike constructor fields, arguments are restored when the system recreates the
        // fragment, so the dialog can be rebuilt after a rotation.
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null click listener lets OK simply dismiss the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setMessage(getArguments().getString("message"))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
