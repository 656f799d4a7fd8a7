/*
 * Shows the preference screen from R.xml.preferences and connects it to the rest of the app. The
 * install-CA and clear-archives entries act only by posting EventBus events on click. While
 * resumed, the fragment listens to the screen's shared preferences to keep the orientation summary
 * current and to clear a default project that points at the tutorial. The static getters read
 * those same default preferences, each with its own fallback value.
 */
package com.belsaria.ikonclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.appcompat.app.ActionBar;

import com.belsaria.ikonclient.events.ClearArchivesEvent;
import com.belsaria.ikonclient.events.InstallCertificationAuthorityEvent;
import com.belsaria.ikonclient.events.RequestOrientationEvent;
import com.belsaria.ikonclient.objects.TutorialProject;

import org.greenrobot.eventbus.EventBus;

public class SettingsFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener
{
    public final static String TAG_SETTINGS_FRAGMENT = "tag_settings_fragment";

    /**
     * Name of a private preferences file that is separate from the default preferences this screen
     * edits. The default project id is kept there.
     */
    public final static String PREFS_NAME = "ClientPrefs";

    // Categorías de preferencias
    public final static String KEY_PREF_TUTORIAL = "pref_tutorial";
    public final static String KEY_PREF_GENERAL = "pref_general";

    // Preferencias individuales
    public final static String KEY_PREF_CLEAR_ARCHIVES = "pref_clear_archives";
    public final static String KEY_PREF_INSTALL_CA = "pref_install_ca";
    /**
     * Key for a long project id in the ClientPrefs file, not in the default preferences.
     */
    public final static String KEY_PREF_DEFAULT_PROJECT = "pref_default_project";
    public final static String KEY_PREF_AUTOSTART_PROJECT = "pref_autostart_project";
    public final static String KEY_PREF_FULLSCREEN = "pref_fullscreen";
    public final static String KEY_PREF_KEEP_SCREEN_ON = "pref_keep_screen_on";
    public final static String KEY_PREF_ORIENTATION = "pref_orientation";

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        addPreferencesFromResource(R.xml.preferences);

        // findPreference returns null for a key missing from R.xml.preferences, so both click keys
        // must exist there.
        findPreference(KEY_PREF_INSTALL_CA)
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                // Returning true marks the click as handled. The work itself is done by whatever
                // subscribes to the event.
                EventBus.getDefault().post(new InstallCertificationAuthorityEvent());
                return true;
            }
        });

        findPreference(KEY_PREF_CLEAR_ARCHIVES)
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                EventBus.getDefault().post(new ClearArchivesEvent());
                return true;
            }
        });

        // Quitar la preferencia para el tutorial si es una versión sin el
        if (!MainApplication.hasTutorial())
        {
            // Removing the tutorial entry from the general category means the user cannot change
            // it in builds without the tutorial.
            final PreferenceCategory generalPreferenceCategory = (PreferenceCategory)
                    findPreference(KEY_PREF_GENERAL);
            generalPreferenceCategory.removePreference(findPreference(KEY_PREF_TUTORIAL));
        }
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // Shows the label of the stored orientation as the summary. findIndexOfValue gives -1 for
        // an empty or unknown value, and in that case the summary is left unchanged.
        final ListPreference orientationPref = (ListPreference) findPreference(KEY_PREF_ORIENTATION);
        final SharedPreferences preferences = getPreferenceScreen().getSharedPreferences();
        final int index = orientationPref.findIndexOfValue(preferences.getString(KEY_PREF_ORIENTATION, ""));

        if (index >= 0)
        {
            orientationPref.setSummary(orientationPref.getEntries()[index]);
        }

        // Quitar la preferencia para orientación si es una versión sin la
        if (!MainApplication.canRotate() && !MainApplication.isTablet())
        {
            // Orientation stays on screen only when the app can rotate or runs on a tablet.
            final PreferenceCategory generalPreferenceCategory =
                    (PreferenceCategory) findPreference(KEY_PREF_GENERAL);

            generalPreferenceCategory.removePreference(orientationPref);
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }


    @Override
    public void onStart()
    {
        super.onStart();

        getActionBar().setDisplayShowTitleEnabled(true);
        getActionBar().setTitle(R.string.settings_title);
    }


    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key)
    {
        switch (key)
        {
            case KEY_PREF_ORIENTATION:
            {
                // Same summary update as in onCreateView, run again whenever the stored value
                // changes.
                final ListPreference orientationPref = (ListPreference) findPreference(key);
                final int index = orientationPref.findIndexOfValue(sharedPreferences.getString(key, ""));

                if (index >= 0)
                {
                    orientationPref.setSummary(orientationPref.getEntries()[index]);

                    // Posted only when the value matches an entry, so subscribers reapply
                    // orientation only for a recognized value.
                    EventBus.getDefault().post(new RequestOrientationEvent());
                }

                break;
            }

            case KEY_PREF_TUTORIAL:
            {
                // The default project id is read from the ClientPrefs file, not from the screen's
                // preferences. A missing key yields -1, which matches TUTORIAL_ID only if that
                // constant is -1.
                final SharedPreferences preferences = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                final long projectId = preferences.getLong(SettingsFragment.KEY_PREF_DEFAULT_PROJECT, -1);

                if (projectId == TutorialProject.TUTORIAL_ID)
                {
                    // Toggling the tutorial setting clears the default project only when it is the
                    // tutorial project; any other default is kept.
                    preferences.edit().remove(SettingsFragment.KEY_PREF_DEFAULT_PROJECT).apply();
                }

                break;
            }
        }
    }


    @Override
    public void onResume()
    {
        super.onResume();
        // Registering here and unregistering in onPause limits change callbacks to while the
        // fragment is resumed. The adapter refresh forces rows such as summaries to redraw.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        ((BaseAdapter) getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
    }


    @Override
    public void onPause()
    {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }


    private ActionBar getActionBar()
    {
        // The host activity must be MainActivity; any other host throws ClassCastException.
        return ((MainActivity) getActivity()).getSupportActionBar();
    }


    public static boolean getKeepScreenOn(Context context)
    {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(KEY_PREF_KEEP_SCREEN_ON, false);
    }


    public static boolean getFullscreen(Context context)
    {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(KEY_PREF_FULLSCREEN, false);
    }


    public static String getOrientation(Context context)
    {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to the default_orientation string resource when nothing has been saved.
        return preferences.getString(KEY_PREF_ORIENTATION, context.getString(R.string.default_orientation));
    }


    public static boolean getAutostartProject(Context context)
    {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true, unlike keep-screen-on and fullscreen, which default to false.
        return preferences.getBoolean(KEY_PREF_AUTOSTART_PROJECT, true);
    }
}
