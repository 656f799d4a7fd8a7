/*
 * Shows a dialog that cannot be cancelled and asks the user to save a CA certificate. The positive
 * button opens the system document-creation picker for a .crt file with a fixed name. The picker's
 * result goes back to the activity's onActivityResult with the helper's tag as the request code.
 * The negative button closes the dialog and can also send the activity back. The certificate file
 * is only stored and returned for callers.
 */
package com.belsaria.ikonclient.events;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.belsaria.ikonclient.R;

import java.io.File;

public class InstallCaHelper {

    private final int tag;

    private final File certificate;

    public InstallCaHelper(int tag, File certificate) {
        this.tag = tag;
        this.certificate = certificate;
    }

    /**
     * Without a certificate, getCertificate returns null.
     */
    public InstallCaHelper(int tag) {
        this.tag = tag;
        this.certificate = null;
    }

    public void showCaInstallationPopup(final Activity activity, final boolean onBackPressed) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle(activity.getString(R.string.popup_title_ca_installation));
        alertDialog.setMessage(activity.getString(R.string.popup_message_ca_installation));

        alertDialog.setPositiveButton(
                activity.getString(R.string.settings_open_sistem_security_settings),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("application/crt");
                        // The suggested start location is the public Downloads folder plus the
                        // fixed file name.
                        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                                + "/"
                                + getFileName();
                        intent.putExtra(Intent.EXTRA_TITLE, getFileName());
                        // The initial-location extra is only supported from API 26, so older
                        // versions open at the picker's default location.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(path));
                        }

                        // The tag is used as the request code, so the caller can match the
                        // saved-file result to this helper.
                        activity.startActivityForResult(intent, getTag());
                    }
                }
        );

        alertDialog.setNegativeButton(
                activity.getString(R.string.popup_close),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                        // With onBackPressed set, closing also leaves the current screen.
                        if (onBackPressed) activity.onBackPressed();
                    }
                }
        );

        // The dialog cannot be cancelled, so it only closes through one of its two buttons.
        alertDialog.setCancelable(false);

        alertDialog.show();
    }

    /**
     * Opens the top-level system Settings screen, and the return is reported under the given tag.
     */
    public static void openSecuritySettings(Activity activity, int tag) {
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        activity.startActivityForResult(intent, tag);
    }

    public int getTag() {
        return tag;
    }

    public File getCertificate() {
        return certificate;
    }

    /**
     * The same fixed name is used as the picker's suggested title and in the initial path.
     */
    public static String getFileName() {
        return "ExampleCA.crt";
    }
}
