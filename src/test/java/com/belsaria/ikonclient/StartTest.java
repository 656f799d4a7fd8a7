/*
 * Tests drive MainActivity under Robolectric through its first start, its project list, its
 * settings screen and an upgrade of an old database. Results are checked through DatabaseHelper,
 * the client shared preferences, intents recorded by the activity's shadow and the dialogs being
 * shown. Each test sets up its state before starting the activity, because the checked behaviour
 * happens at start: popups accepted, projects added, a default id written, or a version 3 database
 * written by hand. The static helpers select, label, menuOf and menu read the list and the options
 * menu as a user would see them. openSettings reaches settings by tapping the drawer's second row.
 */
package com.belsaria.ikonclient;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.belsaria.ikonclient.database.DatabaseHelper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** Jobs 1 (start), 2 (project list), 14 (settings), 16 (upgrade) and 17 (the tutorial in the list). */
public class StartTest extends AppTestBase {

    @Test
    public void firstStartCreatesTheDatabaseAndAsksUntilAccepted() {
        // On a first start with nothing accepted, the database exists but holds no projects, and
        // two dialogs are open at once.
        MainActivity activity = startMain().get();
        assertEquals(0, DatabaseHelper.getInstance(app).getProjectsCount());
        assertEquals("version 2.6.0 (72)", ((TextView) activity.findViewById(com.delitestudio.drawer.R.id.drawer_footer)).getText().toString());
        assertEquals(2, showing().size());

        Dialog privacy = showing().get(0);
        // OK on the privacy dialog stays disabled until the accepTerms box is checked.
        assertFalse(((androidx.appcompat.app.AlertDialog) privacy).getButton(BUTTON_POSITIVE).isEnabled());
        privacy.findViewById(R.id.url).performClick();
        assertEquals(Uri.parse(app.getString(R.string.popup_url)), shadowOf(activity).getNextStartedActivity().getData());
        ((CheckBox) privacy.findViewById(R.id.accepTerms)).setChecked(true);
        click(privacy, BUTTON_POSITIVE);
        // Once the privacy dialog is accepted, the other dialog is the last one shown, and
        // accepting it leaves no dialog open.
        click(lastDialog(), BUTTON_POSITIVE);
        assertTrue(showing().isEmpty());
        // Acceptance is stored as build number 72, the same number shown in the footer's "(72)".
        assertEquals(72, app.getSharedPreferences("BUILD_NUMBER_PRIVACY_TERMS", Context.MODE_PRIVATE).getInt("BUILD_NUMBER_PRIVACY_TERMS", 0));

        // A second start after acceptance shows no dialog, so the stored number is read back at
        // start.
        startMain();
        assertTrue(showing().isEmpty());
    }

    @Test
    public void autostartOpensTheDefaultProjectWhenLocationIsGranted() {
        // Both location permissions are granted, so only the granted case of autostart is covered
        // here.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        acceptPopups();
        long id = addProject("Home", "127.0.0.1", 8080);
        // commit() writes synchronously, so the default id is stored before startMain reads it.
        clientPrefs().edit().putLong("pref_default_project", id).commit();

        // With a default project set, start goes straight to IkonCordovaActivity. The -1 fallback
        // makes a missing project_id extra fail the id check.
        Intent started = shadowOf(startMain().get()).getNextStartedActivity();
        assertEquals(IkonCordovaActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(id, started.getLongExtra("project_id", -1));
    }

    @Test
    public void listShowsTheTutorialFirstThenProjectsByLabelWithMenusBySelection() {
        acceptPopups();
        // Beta is added before Alpha, so the expected order can only come from sorting by label,
        // not from insertion order.
        addProject("Beta", "127.0.0.1", 80);
        long alpha = addProject("Alpha", "127.0.0.1", 80);
        clientPrefs().edit().putLong("pref_default_project", alpha).commit();
        MainActivity activity = startMain().get();
        ProjectsFragment fragment = (ProjectsFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);
        ListView list = fragment.getListView();

        // Row 0 is always the tutorial, and the projects follow it.
        assertEquals("Tutorial", label(list, 0));
        assertEquals("Alpha", label(list, 1));
        assertEquals("Beta", label(list, 2));
        // Only the default project's row shows the is_default marker.
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.is_default).getVisibility());
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.is_default).getVisibility());
        // The arrays follow the order add, edit, delete, clear; with no row selected, only add is
        // visible.
        assertArrayEquals(new boolean[]{true, false, false, false}, menu(activity, fragment));

        // Selecting the tutorial shows its action view and enables clear, but not edit or delete.
        select(list, 0);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.action).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.action).getVisibility());
        assertArrayEquals(new boolean[]{true, false, false, true}, menu(activity, fragment));

        // Selecting a real project row enables edit and delete as well.
        select(list, 2);
        assertArrayEquals(new boolean[]{true, true, true, true}, menu(activity, fragment));
    }

    /**
     * Clicks the row, then runs the main looper so posted work completes. It then measures and
     * lays out the list at 480×800 so the children the checks read reflect the new selection.
     */
    static void select(ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        idleMainLooper();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    static String label(ListView list, int position) {
        // getChildAt indexes only the rows that are laid out, so a position is valid only while
        // every row fits in the 800-pixel height.
        return ((TextView) list.getChildAt(position).findViewById(R.id.label)).getText().toString();
    }

    /** The menu as the fragment prepares it. */
    static MenuBuilder menuOf(MainActivity activity, android.app.Fragment fragment) {
        // Runs the fragment's create and prepare callbacks on a fresh menu, so visibility comes
        // from the fragment's current state alone.
        MenuBuilder menu = new MenuBuilder(activity);
        fragment.onCreateOptionsMenu(menu, activity.getMenuInflater());
        fragment.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Visibility of add, edit, delete and clear. */
    static boolean[] menu(MainActivity activity, ProjectsFragment fragment) {
        MenuBuilder menu = menuOf(activity, fragment);
        // The order of these ids fixes the order of the booleans the tests compare against.
        int[] ids = {R.id.projects_add, R.id.edit, R.id.delete, R.id.clear};
        boolean[] visible = new boolean[ids.length];
        for (int i = 0; i < ids.length; i++)
            visible[i] = menu.findItem(ids[i]).isVisible();
        return visible;
    }

    private static PreferenceFragment openSettings(MainActivity activity) {
        ListView drawer = activity.findViewById(com.delitestudio.drawer.R.id.drawer_list);
        // Position 1 with id 1 is the drawer's settings row. Pending transactions are executed so
        // content_frame holds the new fragment before it is looked up.
        drawer.performItemClick(drawer.getChildAt(1), 1, 1);
        activity.getFragmentManager().executePendingTransactions();
        idleMainLooper();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void settingsSwitchTheTutorialInstallTheCaClearArchivesAndTurnTheScreen() throws Exception {
        acceptPopups();
        MainActivity activity = startMain().get();
        PreferenceFragment settings = openSettings(activity);
        assertEquals("Settings", activity.getSupportActionBar().getTitle());

        ((CheckBoxPreference) settings.findPreference("pref_tutorial")).setChecked(false);
        ((CheckBoxPreference) settings.findPreference("pref_autostart_project")).setChecked(false);
        // With both boxes unchecked, autostart reads false and the projects table still holds no
        // rows.
        assertFalse(SettingsFragment.getAutostartProject(activity));
        assertEquals(0, DatabaseHelper.getInstance(app).getProjects().getCount());

        ListPreference orientation = (ListPreference) settings.findPreference("pref_orientation");
        // The looper is idled so the change listener runs. The summary becomes the entry label and
        // the activity's requested orientation changes.
        orientation.setValue("landscape");
        idleMainLooper();
        assertEquals("Landscape", orientation.getSummary());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        // The click listener is called directly with a null preference, then the dialog it shows
        // is confirmed.
        settings.findPreference("pref_install_ca").getOnPreferenceClickListener().onPreferenceClick(null);
        idleMainLooper();
        click(lastDialog(), BUTTON_POSITIVE);
        // Confirming starts an ACTION_CREATE_DOCUMENT request. Answering it with a file Uri makes
        // the app write the CA into that file.
        Intent save = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        File document = new File(app.getFilesDir(), "saved.crt");
        shadowOf(activity).receiveResult(save, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
        // The written bytes must equal the raw resource rootca_v2.crt, after which the system
        // settings screen is opened.
        assertArrayEquals(Files.readAllBytes(new File("src/main/res/raw/rootca_v2.crt").toPath()), Files.readAllBytes(document.toPath()));
        assertTrue(started(activity, Settings.ACTION_SETTINGS));

        File archives = new File(app.getCacheDir(), "archives");
        // After confirmation the whole archives folder must be gone, not only the suite-1 folder
        // inside it.
        assertTrue(new File(archives, "suite-1").mkdirs());
        settings.findPreference("pref_clear_archives").getOnPreferenceClickListener().onPreferenceClick(null);
        idleMainLooper();
        click(lastDialog(), BUTTON_POSITIVE);
        assertFalse(archives.exists());
    }

    @Test
    public void upgradeOfAVersion3DatabaseKeepsProjectsAndTheDefault() throws Exception {
        // The helper is closed and its static sInstance reset, so the next getInstance opens the
        // hand-written file instead of reusing the database that is already open.
        DatabaseHelper.getInstance(app).close();
        reset(DatabaseHelper.class, "sInstance");
        File file = app.getDatabasePath("User_Data.sqlite");
        assertTrue(file.delete());
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Version 3 schema: a single projects table with the address, SSID, public port and
        // is_default columns.
        old.execSQL("CREATE TABLE projects (_id INTEGER PRIMARY KEY AUTOINCREMENT, label VARCHAR, username VARCHAR, password VARCHAR, private_ip VARCHAR, ssid VARCHAR, public_ip VARCHAR, public_port INTEGER, is_default INTEGER)");
        ContentValues values = new ContentValues();
        values.put("label", "Old");
        values.put("private_ip", "192.0.2.1");
        values.put("ssid", "Home");
        values.put("public_ip", "example.com");
        values.put("public_port", 8443);
        values.put("is_default", 1);
        long id = old.insert("projects", null, values);
        // Stamping version 3 makes the helper's upgrade path run from 3 when the file is next
        // opened.
        old.setVersion(3);
        old.close();

        DatabaseHelper helper = DatabaseHelper.getInstance(app);
        // Opening the database here is what triggers the upgrade.
        helper.getReadableDatabase();
        // The row with is_default=1 becomes pref_default_project under the same id.
        assertEquals(id, clientPrefs().getLong("pref_default_project", -1));
        assertEquals("192.0.2.1", helper.getProjectString(id, "host", null));
        // The old table has no local port column, so port takes the value 443. Meanwhile
        // public_port 8443 moves to remotePort and private_ip moves to host.
        assertEquals(443, helper.getProjectInt(id, "port", 0));
        assertEquals(8443, helper.getProjectInt(id, "remotePort", 0));
        assertTrue(helper.getProjectBoolean(id, "useLocalContents", false));
        // The old ssid value becomes the project's first SSID entry.
        assertEquals("Home", helper.getProject(id).getSSIDs().get(0).getName());
    }
}
