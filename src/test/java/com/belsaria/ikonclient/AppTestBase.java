/*
 * Robolectric base for app tests. It lays the device state before each test and undoes the app's
 * process-wide state afterwards. Subclasses get helpers to seed shared preferences and project
 * rows, inspect dialogs and press their buttons, read the bundled root certificate, drain
 * started-activity intents, and start MainActivity with the main looper idled. Teardown closes the
 * database and nulls the DatabaseHelper and EventBus singletons by reflection, so the next test's
 * getInstance builds fresh ones for its new application.
 */
package com.belsaria.ikonclient;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.app.Dialog;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belsaria.ikonclient.database.DatabaseHelper;
import com.belsaria.ikonclient.host.Launch;
import com.belsaria.ikonclient.plugins.CommunicationPlugin;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** Each test starts from a new install: the device side is laid, the app's singletons dropped after. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;

    @Before
    public void prepareDevice() throws Exception {
        // Robolectric creates a new application for each test, so this field must be read again
        // every time.
        app = RuntimeEnvironment.getApplication();
        Launch.prepareDevice(app);
    }

    @After
    public void uninstall() throws Exception {
        // The database is closed before the instance field is cleared; otherwise it would stay
        // open with nothing left to reach it.
        DatabaseHelper.getInstance(app).close();
        // Depends on the names of private static fields. A rename makes getDeclaredField throw
        // NoSuchFieldException, which fails every test's teardown.
        reset(DatabaseHelper.class, "sInstance");
        reset(EventBus.class, "defaultInstance");
        // The static flag would otherwise outlive the test, so one compatibility-mode run would
        // leak into the next.
        CommunicationPlugin.compatibilityMode = false;
    }

    protected static void reset(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        // Passing null as the receiver works only for static fields.
        f.set(null, null);
    }

    /** The popups accepted for this build, as a user did before. */
    protected void acceptPopups() {
        save("FLAG_CHECKED", "BUILD_NUMBER_PRIVACY_TERMS");
        save("ASK_TO_UPDATE", "BUILD_NUMBER_UPDATE_SERVER_WARNING");
    }

    /**
     * Each flag lives in its own preferences file named like its key, and commit writes
     * synchronously so the activity sees the values when it starts.
     */
    private void save(String flag, String build) {
        app.getSharedPreferences(flag, Context.MODE_PRIVATE).edit().putBoolean(flag, true).commit();
        app.getSharedPreferences(build, Context.MODE_PRIVATE).edit().putInt(build, 72).commit();
    }

    protected SharedPreferences clientPrefs() {
        return app.getSharedPreferences("ClientPrefs", Context.MODE_PRIVATE);
    }

    /** A stored project that validates, served from host:port over plain HTTP. */
    protected long addProject(String label, String host, int port) {
        ContentValues values = new ContentValues();
        values.put("label", label);
        values.put("username", "user");
        values.put("password", "secret");
        // One home network, in the JSON array form the SSID column holds.
        values.put("ssid", "[{\"name\":\"Home\"}]");
        values.put("host", host);
        values.put("port", port);
        // Zero for both schemes keeps local and remote access on plain HTTP.
        values.put("https", 0);
        values.put("remoteHost", host);
        values.put("remotePort", port);
        values.put("remoteHttps", 0);
        // Returns the new row id, or -1 if the insert fails.
        return DatabaseHelper.getInstance(app).getWritableDatabase().insert("projects", null, values);
    }

    /** The dialogs on screen, oldest first. */
    protected static List<Dialog> showing() {
        List<Dialog> dialogs = new ArrayList<>();
        // The shadow also lists dialogs that were dismissed, hence the isShowing filter.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing())
                dialogs.add(dialog);
        }
        return dialogs;
    }

    protected static X509Certificate rootCa() throws Exception {
        // The path is relative to the working directory, so tests must run from the module folder.
        try (FileInputStream in = new FileInputStream("src/main/res/raw/rootca_v2.crt")) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    protected static Dialog lastDialog() {
        List<Dialog> dialogs = showing();
        // Throws IndexOutOfBoundsException when no dialog is showing.
        return dialogs.get(dialogs.size() - 1);
    }

    protected static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    protected static void click(Dialog dialog, int which) {
        // The androidx and framework AlertDialog classes share no getButton method, so each type
        // needs its own cast.
        if (dialog instanceof AlertDialog)
            ((AlertDialog) dialog).getButton(which).performClick();
        else
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        // Idling runs whatever the click posted to the main thread before the test checks the
        // results.
        idleMainLooper();
    }

    /** Whether the activity has started one with this action, since the last look. */
    protected static boolean started(android.app.Activity activity, String action) {
        Intent intent;
        // Each call consumes the queue up to the first match, so a later call sees only activities
        // started after that point.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (action.equals(intent.getAction()))
                return true;
        }
        return false;
    }

    protected ActivityController<MainActivity> startMain() {
        // setup runs create, start and resume and makes the activity visible.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idleMainLooper();
        return controller;
    }
}
