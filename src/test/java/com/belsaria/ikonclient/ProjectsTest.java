/*
 * Drives the project list, the project editor and the address search through MainActivity, and
 * checks the effects in the database, the file system and the client preferences. Before each test
 * the startup popups are marked accepted, location permissions are granted and a single project is
 * stored, so every test starts on the list with that project in row 1. Helpers reach the fragment
 * in the content frame, run its options menu items, and open or fill preference dialogs the way
 * taps would.
 */
package com.belsaria.ikonclient;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.belsaria.ikonclient.database.DatabaseHelper;
import com.belsaria.ikonclient.host.HomeServer;
import com.belsaria.ikonclient.objects.BaseProject;

import java.io.File;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.belsaria.ikonclient.StartTest.menuOf;
import static com.belsaria.ikonclient.StartTest.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** Jobs 3 to 8: add, edit, search, delete, clear and start projects from the list. */
public class ProjectsTest extends AppTestBase {
    private MainActivity activity;
    /**
     * Row id of the project stored before each test.
     */
    private long id;

    @Before
    public void startWithOneProject() {
        acceptPopups();
        // Location permissions let the app read the Wi-Fi name and the scan results that the SSID
        // dialog lists.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        id = addProject("Home", "127.0.0.1", 8080);
        activity = startMain().get();
    }

    private android.app.Fragment content() {
        // Pending transactions run first, so a fragment that a menu action just put in place is
        // the one returned.
        activity.getFragmentManager().executePendingTransactions();
        idleMainLooper();
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    private ListView selectRow(int position) {
        // Row 1 holds the single stored project; the list has one more row besides the projects.
        ListView list = ((ProjectsFragment) content()).getListView();
        select(list, position);
        return list;
    }

    private void menu(int item) {
        android.app.Fragment fragment = content();
        // Calls the fragment's own handler with the real menu item instead of tapping the action
        // bar.
        fragment.onOptionsItemSelected(menuOf(activity, fragment).findItem(item));
        idleMainLooper();
    }

    private static void type(PreferenceFragment fragment, String key, String text) {
        open(fragment, key);
        EditTextPreference preference = (EditTextPreference) fragment.findPreference(key);
        // Setting the text fires the editor's validators, and OK then calls persistString, which
        // writes the column.
        preference.getEditText().setText(text);
        click(preference.getDialog(), BUTTON_POSITIVE);
    }

    private static void open(PreferenceFragment fragment, String key) {
        PreferenceScreen screen = fragment.getPreferenceScreen();
        ListAdapter adapter = screen.getRootAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            // The identity comparison finds the row of that exact preference, and onItemClick then
            // opens its dialog as a tap would.
            if (adapter.getItem(position) == fragment.findPreference(key))
                screen.onItemClick(null, null, position, 0);
        }
        idleMainLooper();
    }

    @Test
    public void addStoresEachFieldInTheNewRowWithSummariesAndValidators() {
        // A scan result named Home makes that network appear in the SSID dialog.
        ScanResult seen = new ScanResult();
        seen.SSID = "Home";
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setScanResults(Collections.singletonList(seen));

        menu(R.id.projects_add);
        PreferenceFragment editor = (PreferenceFragment) content();
        // Assumes the new row takes the next row id after the project stored in setup.
        long added = id + 1;
        assertEquals("Project 2", DatabaseHelper.getInstance(app).getProjectString(added, "label", null));
        assertEquals("New project", activity.getSupportActionBar().getTitle());
        // Before any edit, the new project shows 443 as its port.
        assertEquals("443", editor.findPreference("port").getSummary());

        type(editor, "label", "Garden");
        type(editor, "username", "admin");
        type(editor, "password", "pw");
        type(editor, "host", "192.0.2.5");
        type(editor, "port", "8081");
        type(editor, "remoteHost", "example.org");
        // After an empty remote port is typed, the summary checked below reads 80.
        type(editor, "remotePort", "");
        // remoteHttps is a checkbox, so a click toggles it without opening a dialog.
        editor.getPreferenceScreen().onItemClick(null, null, position(editor, "remoteHttps"), 0);
        open(editor, "ssid");
        android.app.AlertDialog ssids = (android.app.AlertDialog) ((DialogPreference) editor.findPreference("ssid")).getDialog();
        // Ticks the first listed network; the stored value checked below shows that it is Home.
        ssids.getListView().performItemClick(ssids.getListView(), 0, 0);
        click(ssids, BUTTON_POSITIVE);

        DatabaseHelper helper = DatabaseHelper.getInstance(app);
        assertEquals("Garden", helper.getProjectString(added, "label", null));
        assertEquals("admin", helper.getProjectString(added, "username", null));
        assertEquals("pw", helper.getProjectString(added, "password", null));
        // The password typed above must not appear in any message logged under that tag.
        assertTrue(ShadowLog.getLogsForTag("ProjectFragment").stream().noneMatch(log -> log.msg.contains("pw")));
        assertEquals("192.0.2.5", helper.getProjectString(added, "host", null));
        assertEquals(8081, helper.getProjectInt(added, "port", 0));
        assertEquals("example.org", helper.getProjectString(added, "remoteHost", null));
        assertFalse(helper.getProjectBoolean(added, "remoteHttps", true));
        assertEquals("[{\"name\":\"Home\"}]", helper.getProjectString(added, "ssid", null));
        assertEquals("Garden", editor.findPreference("label").getSummary());
        assertEquals("Garden", activity.getSupportActionBar().getSubtitle());
        assertEquals("Home", editor.findPreference("ssid").getSummary());
        assertEquals("80", editor.findPreference("remotePort").getSummary());

        EditTextPreference label = (EditTextPreference) editor.findPreference("label");
        // Errors appear as soon as the text changes, before any OK, because the validators watch
        // the edit text.
        label.getEditText().setText("");
        assertEquals(app.getString(R.string.error_invalid_label), label.getEditText().getError());
        EditTextPreference host = (EditTextPreference) editor.findPreference("host");
        host.getEditText().setText("bad host!");
        assertEquals(app.getString(R.string.error_invalid_host), host.getEditText().getError());
        EditTextPreference port = (EditTextPreference) editor.findPreference("port");
        port.getEditText().setText("0");
        assertEquals(app.getString(R.string.error_invalid_port), port.getEditText().getError());
        // Clears the earlier error, so the null below shows that 65535, the top of the TCP port
        // range, raises no error.
        port.getEditText().setError(null);
        port.getEditText().setText("65535");
        assertNull(port.getEditText().getError());
    }

    private static int position(PreferenceFragment fragment, String key) {
        ListAdapter adapter = fragment.getPreferenceScreen().getRootAdapter();
        Preference preference = fragment.findPreference(key);
        for (int position = 0; position < adapter.getCount(); position++) {
            if (adapter.getItem(position) == preference)
                return position;
        }
        // -1 when the key has no row on the screen.
        return -1;
    }

    @Test
    public void editOpensTheSelectedProjectAndSearchFillsItsHost() throws Exception {
        selectRow(1);
        menu(R.id.edit);
        PreferenceFragment editor = (PreferenceFragment) content();
        assertEquals("Edit project", activity.getSupportActionBar().getTitle());
        assertEquals("user", editor.findPreference("username").getSummary());
        assertEquals("8080", editor.findPreference("port").getSummary());

        // A local server on port 80 for the scan to find; try-with-resources closes it once the
        // address has been picked.
        try (HomeServer server = new HomeServer("127.0.0.7", AddressListFragment.HTTP_PORT)) {
            menu(R.id.menu_search);
            AddressListFragment search = (AddressListFragment) content();
            // Polls for up to 200 rounds of 50 ms, about 10 seconds, idling the main looper so
            // onPostExecute can fill the adapter. All results arrive at once when the scan ends.
            for (int i = 0; i < 200 && search.getListAdapter().getCount() == 0; i++) {
                Thread.sleep(50);
                idleMainLooper();
            }
            ListView addresses = search.getListView();
            int found = -1;
            for (int i = 0; i < addresses.getCount(); i++) {
                // found stays -1 if the server's address is not listed.
                if (addresses.getItemAtPosition(i).toString().contains("127.0.0.7"))
                    found = i;
            }
            // Picking the address returns to the editor with the host field set, as the assertions
            // below check.
            addresses.performItemClick(null, found, found);
        }
        assertTrue(content() instanceof ProjectFragment);
        assertEquals("127.0.0.7", DatabaseHelper.getInstance(app).getProjectString(id, "host", null));
        assertEquals("127.0.0.7", ((PreferenceFragment) content()).findPreference("host").getSummary());
    }

    @Test
    public void deleteRemovesTheFolderRowAndDefault() {
        File folder = BaseProject.newInstance(app, id).getPath();
        // A www folder inside the project directory makes the deletion of that directory
        // observable.
        assertTrue(new File(folder, "www").mkdirs());
        // The project is marked as default so the test can check that deleting it removes that
        // preference.
        clientPrefs().edit().putLong("pref_default_project", id).commit();

        selectRow(1);
        menu(R.id.delete);
        // Confirms the dialog that the delete action shows under the tag delete.
        click(((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("delete")).getDialog(), BUTTON_POSITIVE);

        assertFalse(folder.exists());
        assertEquals(0, DatabaseHelper.getInstance(app).getProjectsCount());
        assertFalse(clientPrefs().contains("pref_default_project"));
        // One row remains after the only project is removed, so the adapter keeps one row that is
        // not a project.
        assertEquals(1, ((ProjectsFragment) content()).getListAdapter().getCount());
    }

    @Test
    public void clearRemovesTheSelectedProjectsData() {
        File folder = BaseProject.newInstance(app, id).getPath();
        assertTrue(new File(folder, "www").mkdirs());
        selectRow(1);
        menu(R.id.clear);
        // Clear deletes the project's folder but, unlike delete, keeps its database row.
        assertFalse(folder.exists());
        assertEquals(1, DatabaseHelper.getInstance(app).getProjectsCount());
    }

    @Test
    public void startButtonMakesTheDefaultAndOpensAValidProjectOrSaysWhyNot() {
        ListView list = selectRow(1);
        // The action button inside the project's row starts the project directly, without the
        // menu.
        list.getChildAt(1).findViewById(R.id.action).performClick();
        idleMainLooper();
        assertEquals(id, clientPrefs().getLong("pref_default_project", -1));
        // The activity is started for a result, with the project id in the project_id extra.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(IkonCordovaActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(id, started.getLongExtra("project_id", -1));

        // A blank username makes the stored project invalid, so the same button must show an error
        // instead of starting the project.
        DatabaseHelper.getInstance(app).getWritableDatabase().execSQL("UPDATE projects SET username = ''");
        list = selectRow(1);
        list.getChildAt(1).findViewById(R.id.action).performClick();
        idleMainLooper();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        DialogFragment error = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("error");
        assertEquals(app.getString(R.string.invalid_project_username), message(error.getDialog()));
        // The title includes the project's label.
        assertEquals("Project Home is not valid", error.getArguments().getString("title"));
    }
}
