/*
 * A built-in, read-only demo project with the fixed identifier -2, whose settings come from app
 * resources instead of the database. It defines no local host or port, only remote ones read from
 * resources. getCursor presents the same values under the column names Project reads from the
 * database.
 */
package com.belsaria.ikonclient.objects;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import com.belsaria.ikonclient.R;

public class TutorialProject extends BaseProject {
    public static final int TUTORIAL_ID = -2;

    public TutorialProject(Context context) {
        super(context, TUTORIAL_ID);
    }

    @Override public long getId() {
        return TUTORIAL_ID;
    }

    @Override public String getLabel() {
        return getString(R.string.tutorial_label);
    }

    @Override public String getUsername() {
        return getString(R.string.tutorial_username);
    }

    @Override public String getPassword() {
        return getString(R.string.tutorial_password);
    }

    @Override public String getLocalHost() {
        return null;
    }

    @Override public int getLocalPort() {
        return 0;
    }

    @Override public boolean isLocalHttps() {
        return false;
    }

    /**
     * Returns a fixed single-SSID list, which is enough to satisfy validate's home-network check.
     */
    @Override public SSIDs getSSIDs() {
        return new SSIDs(new SSID("prova"));
    }

    @Override public String getRemoteHost() {
        return getString(R.string.tutorial_remote_host);
    }

    @Override public int getRemotePort() {
        return getInteger(R.integer.tutorial_remote_port);
    }

    @Override public boolean isRemoteHttps() {
        return getBoolean(R.bool.tutorial_remote_https);
    }

    @Override public boolean useLocalContents() {
        return getBoolean(R.bool.tutorial_use_local_contents);
    }

    @Override public boolean isWriteable() {
        return false;
    }

    /**
     * Builds a one-row cursor with Project's column names and every value as a string: booleans
     * become "1" or "0", and ports become decimal text, so a true remote HTTPS setting gives
     * remoteHttps "1". The ssid column is empty text rather than the fixed SSID list, and the
     * local host is null.
     */
    public Cursor getCursor() {
        MatrixCursor cursor = new MatrixCursor(new String[] {
                "_id",
                "label",
                "username",
                "password",
                "host",
                "port",
                "https",
                "ssid",
                "remoteHost",
                "remotePort",
                "remoteHttps",
                "useLocalContents"
        });

        cursor.addRow(new String[] {
                String.valueOf(getIdentifier()),
                getLabel(),
                getUsername(),
                getPassword(),
                getLocalHost(),
                String.valueOf(getLocalPort()),
                String.valueOf(isLocalHttps() ? 1 : 0),
                "",
                getRemoteHost(),
                String.valueOf(getRemotePort()),
                String.valueOf(isRemoteHttps() ? 1 : 0),
                String.valueOf(useLocalContents() ? 1 : 0)
        });

        return cursor;
    }
}
