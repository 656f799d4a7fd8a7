/*
 * Shows an OK/No confirmation dialog and reports the choice to its host activity. The host must
 * implement the listener interface, and onAttach enforces this. The caller's bundle is stored in
 * the fragment arguments and handed back on OK. Cancelling the dialog counts as a negative answer.
 * The listener is held only between onAttach and onDetach.
 */
package com.belsaria.ikonclient.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class ConfirmDialogFragment extends DialogFragment {

    /**
     * The title, message and caller bundle are kept in the arguments rather than in fields, so
     * they remain available if the fragment is recreated.
     */
    public static ConfirmDialogFragment newInstance(String title, String message, Bundle bundle) {

        ConfirmDialogFragment fragment = new ConfirmDialogFragment();

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putBundle("bundle", bundle);
        fragment.setArguments(args);

        return fragment;
    }

    @SuppressWarnings("unused")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getArguments().getString("title"))
                .setMessage(getArguments().getString("message"))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Hands back the same bundle given to newInstance, which lets the host
                        // tell which action is being confirmed.
                        listener.onPositiveSelected(getArguments().getBundle("bundle"));
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        listener.onNegativeSelected();
                    }
                });

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Dismissing with back or an outside tap reports the same result as the negative button,
        // but only while a listener is attached.
        if (listener != null)
            listener.onNegativeSelected();
    }

    /**
     * ConfirmDialogFragment's LocalState
     */

    private ConfirmDialogFragmentListener listener;

    /**
     * Listener for container activity
     */
    @SuppressWarnings("WeakerAccess")
    public interface ConfirmDialogFragmentListener {

        /**
         * Invoked when positive confirmation button is tapped on dialog
         */
        void onPositiveSelected(Bundle bundle);

        /**
         * Invoked when negative confirmation button is tapped or the dialog is cancelled
         */
        void onNegativeSelected();

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // check container activity contains implementation of listener
            listener = (ConfirmDialogFragmentListener) activity;
        }
        catch (ClassCastException e) {
            // The cast failure is rethrown with a readable message, which makes attaching to a
            // host without the interface fail at once.
            throw new ClassCastException("Hosting activity must implement ConfirmDialogFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        // Cleared so the fragment keeps no reference to an activity it has left.
        listener = null;
        super.onDetach();
    }

}
