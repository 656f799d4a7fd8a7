/*
 * Builds the About dialog text from a version line plus optional site, email and phone lines.
 * These values are turned into tappable links that open the matching apps.
 */
package com.belsaria.ikonclient.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import com.belsaria.ikonclient.R;

public class AboutDialogFragment extends DialogFragment {

    public static AboutDialogFragment newInstance() {

        return new AboutDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The version format string is filled with the literal values passed here.
        String message = String.format(getString(R.string.version), "2.6.0", 72);

        String site = getString(R.string.app_site);
        String email = getString(R.string.app_email);
        String phone = getString(R.string.app_phone);

        // A resource that is empty adds no line, so builds without a site, email or phone simply
        // omit it.
        if (!site.isEmpty()) {
            message += "\n" + String.format(getString(R.string.about_site), site);
        }

        if (!email.isEmpty()) {
            message += "\n" + String.format(getString(R.string.about_email), email);
        }

        if (!phone.isEmpty()) {
            message += "\n" + String.format(getString(R.string.about_phone), phone);
        }

        SpannableString ss = new SpannableString(message);
        Linkify.addLinks(ss, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.app_name)
                .setMessage(ss)
                .setPositiveButton(android.R.string.ok, null);

        return builder.create();
    }

    @Override
    public void onStart() {
        // Linkify only marks the spans. The links become clickable only once the message view has
        // LinkMovementMethod, and that view exists only after the dialog has been created, which
        // is why this is set in onStart.
        super.onStart();
        ((TextView)getDialog().findViewById(android.R.id.message))
                .setMovementMethod(LinkMovementMethod.getInstance());
    }

}
