/*
 * Edits one project's settings on a preference screen. onCreate loads or creates the project
 * record and picks one of two preference resources, depending on whether the device is on
 * Ethernet. onCreate also builds text validators for the label, host and port fields; onResume
 * attaches them and onPause detaches them. onCreateView fills each summary from the loaded project
 * and routes every change to onPreferenceChange, which refreshes summaries and the action bar
 * subtitle. The search menu item is passed to the host activity through ProjectFragmentListener.
 */
package com.belsaria.ikonclient;

import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebStorage;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.PatternsCompat;

import com.belsaria.ikonclient.database.DatabaseHelper;
import com.belsaria.ikonclient.objects.BaseProject;
import com.belsaria.ikonclient.objects.Project;
import com.belsaria.ikonclient.preferences.DatabaseCheckBoxPreference;
import com.belsaria.ikonclient.preferences.DatabaseEditTextPreference;
import com.belsaria.ikonclient.preferences.DatabaseSSIDPreference;
import com.belsaria.ikonclient.preferences.TextValidator;

public class ProjectFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

	/**
	 * Argument and saved-state key holding the database id of the project being edited.
	 */
	public static final String PROJECT_ID = "project_id";

	public static final String TAG_PROJECT = "tag_project";

	/**
	 * These keys must match the keys in both preference resources, because findPreference and
	 * onPreferenceChange look preferences up by these strings.
	 */
	public static final String KEY_PREF_LABEL = "label";
	public static final String KEY_PREF_USERNAME = "username";
	public static final String KEY_PREF_PASSWORD = "password";
	public static final String KEY_PREF_SSID = "ssid";
	public static final String KEY_PREF_HOST = "host";
	public static final String KEY_PREF_HTTPS = "https";
	public static final String KEY_PREF_PORT = "port";
	public static final String KEY_PREF_REMOTE_HOST = "remoteHost";
	public static final String KEY_PREF_REMOTE_HTTPS = "remoteHttps";
	public static final String KEY_PREF_REMOTE_PORT = "remotePort";

	private ProjectFragmentListener listener;

	private String title;
	/**
	 * Loaded once in onCreate and read by the summary helpers. It is not reloaded here, so later
	 * summaries use the values it had at that moment.
	 */
	private BaseProject project;

	/**
	 * Taken from the preferences in onCreate. The port and remote fields stay null when the loaded
	 * resource lacks those preferences.
	 */
	private EditText mPrefLabelEdit;
	private EditText mPrefHostEdit;
	private EditText mPrefPortEdit;
	private EditText mPrefRemoteHostEdit;
	private EditText mPrefRemotePortEdit;

	private TextValidator mPrefLabelEditTextValidator;
	private TextValidator mPrefHostEditTextValidator;
	private TextValidator mPrefPortEditTextValidator;
	private TextValidator mPrefRemoteHostEditTextValidator;
	private TextValidator mPrefRemotePortEditTextValidator;

	private static final String TAG = ProjectFragment.class.getSimpleName();

	/**
	 * Builds a fragment for an existing project: onCreate finds the arguments, loads that id and
	 * titles the screen as an edit.
	 */
	public static ProjectFragment newInstance(long projectId) {
		ProjectFragment fragment = new ProjectFragment();
		Bundle args = new Bundle();
		args.putLong(PROJECT_ID, projectId);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Implemented by the host activity, which onAttach enforces.
	 */
	interface ProjectFragmentListener {
		void onSearchSelected();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// There are three cases. Arguments present means editing a known project. No arguments but
		// saved state means a new project that was already inserted before the fragment was
		// recreated, so it is reloaded rather than created again. Neither means a new project is
		// inserted right away.
		if (getArguments() != null) {
			long projectId = getArguments().getLong(PROJECT_ID);
			project = DatabaseHelper.getInstance(getActivity()).getProject(projectId);
			title = getString(R.string.project_edit);
		} else if (savedInstanceState != null) {
			long projectId = savedInstanceState.getLong(PROJECT_ID);
			project = DatabaseHelper.getInstance(getActivity()).getProject(projectId);
			title = getString(R.string.project_new);
		} else {
			// The default label number is one more than the current count; with 3 projects, the
			// format string receives 4.
			long n = DatabaseHelper.getInstance(getActivity()).getProjectsCount();
			String label = String.format(getString(R.string.project_default_label), (n + 1));
			project = DatabaseHelper.getInstance(getActivity()).createProject(label);
			title = getString(R.string.project_new);
		}

		// findPreference returns null for keys the chosen resource does not define, which is why
		// the port and remote preferences are null-checked below. Label and host are cast and used
		// unchecked, so both resources must contain them.
		if (ConnectivityBroadcastReceiver.isEthernet(getActivity()))
			addPreferencesFromResource(R.xml.project_ethernet);
		else
			addPreferencesFromResource(R.xml.project);

		DatabaseEditTextPreference p;
		p = (DatabaseEditTextPreference) findPreference(KEY_PREF_LABEL);
		mPrefLabelEdit = p.getEditText();
		mPrefLabelEditTextValidator = new TextValidator(mPrefLabelEdit) {
			@Override
			public void validate(TextView textView, String s) {
				// Only an empty label is flagged. The error shows on the field but does not block
				// the change.
				if (s.isEmpty()) {
					textView.setError(getString(R.string.error_invalid_label));
				}
			}
		};

		p = (DatabaseEditTextPreference) findPreference(KEY_PREF_HOST);
		mPrefHostEdit = p.getEditText();
		mPrefHostEditTextValidator = new TextValidator(mPrefHostEdit) {
			@Override
			public void validate(TextView textView, String s) {
				// The whole host must match the domain-name pattern. An empty string does not
				// match, so an empty host is flagged.
				if (!PatternsCompat.DOMAIN_NAME.matcher(s).matches()) {
					textView.setError(getString(R.string.error_invalid_host));
				}
			}
		};

		p = (DatabaseEditTextPreference) findPreference(KEY_PREF_PORT);
		if (p != null) {
			mPrefPortEdit = p.getEditText();
			mPrefPortEditTextValidator = new TextValidator(mPrefPortEdit) {
				@Override
				public void validate(TextView textView, String s) {
					// Empty is accepted because the summary then falls back to a default port. A
					// non-empty value must parse and fall in 1..65535: "8080" passes, while "0"
					// and "70000" are flagged, as is any string parseInt rejects.
					if (!s.isEmpty()) {
						int port;
						try {
							port = Integer.parseInt(s);
						} catch (NumberFormatException e) {
							// too long to parse, treated as out of range
							port = -1;
						}
						if (port < 1 || port > 65535) {
							textView.setError(getString(R.string.error_invalid_port));
						}
					}
				}
			};
		}

		p = (DatabaseEditTextPreference) findPreference(KEY_PREF_REMOTE_HOST);
		if (p != null) {
			mPrefRemoteHostEdit = p.getEditText();
			mPrefRemoteHostEditTextValidator = new TextValidator(mPrefRemoteHostEdit) {
				@Override
				public void validate(TextView textView, String s) {
					// Same domain-name rule as the local host.
					if (!PatternsCompat.DOMAIN_NAME.matcher(s).matches()) {
						textView.setError(getString(R.string.error_invalid_host));
					}
				}
			};
		}

		p = (DatabaseEditTextPreference) findPreference(KEY_PREF_REMOTE_PORT);
		if (p != null) {
			mPrefRemotePortEdit = p.getEditText();
			mPrefRemotePortEditTextValidator = new TextValidator(mPrefRemotePortEdit) {
				@Override
				public void validate(TextView textView, String s) {
					// Same rule as the local port: empty passes, otherwise the value must be
					// 1..65535.
					if (!s.isEmpty()) {
						int port;
						try {
							port = Integer.parseInt(s);
						} catch (NumberFormatException e) {
							// too long to parse, treated as out of range
							port = -1;
						}
						if (port < 1 || port > 65535) {
							textView.setError(getString(R.string.error_invalid_port));
						}
					}
				}
			};
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		DatabaseEditTextPreference p;
		p = (DatabaseEditTextPreference) findPreference(KEY_PREF_LABEL);
		p.setSummary(project.getLabel());
		p.setOnPreferenceChangeListener(this);

		p = (DatabaseEditTextPreference) findPreference(KEY_PREF_USERNAME);
		p.setSummary(project.getUsername());
		p.setOnPreferenceChangeListener(this);

		// The password gets a listener but no summary, so its value is never shown.
		p = (DatabaseEditTextPreference) findPreference(KEY_PREF_PASSWORD);
		p.setOnPreferenceChangeListener(this);

		p = (DatabaseEditTextPreference) findPreference(KEY_PREF_HOST);
		p.setSummary(project.getLocalHost());
		p.setOnPreferenceChangeListener(this);

		p = (DatabaseEditTextPreference) findPreference(KEY_PREF_PORT);
		if (p != null) {
			p.setSummary(getPortSummary());
			p.setOnPreferenceChangeListener(this);
		}

		DatabaseCheckBoxPreference cb = (DatabaseCheckBoxPreference) findPreference(KEY_PREF_HTTPS);
		if (cb != null) {
			cb.setOnPreferenceChangeListener(this);
		}

		DatabaseSSIDPreference sp = (DatabaseSSIDPreference) findPreference(KEY_PREF_SSID);
		if (sp != null) {
			// SSIDs are formatted from the project's stored list by Project.printableSSIDs.
			sp.setSummary(Project.printableSSIDs(project.getSSIDs()));
			sp.setOnPreferenceChangeListener(this);
		}

		p = (DatabaseEditTextPreference) findPreference(KEY_PREF_REMOTE_HOST);
		if (p != null) {
			p.setSummary(project.getRemoteHost());
			p.setOnPreferenceChangeListener(this);
		}

		p = (DatabaseEditTextPreference) findPreference(KEY_PREF_REMOTE_PORT);
		if (p != null) {
			p.setSummary(getRemotePortSummary());
			p.setOnPreferenceChangeListener(this);
		}

		cb = (DatabaseCheckBoxPreference) findPreference(KEY_PREF_REMOTE_HTTPS);
		if (cb != null) {
			cb.setOnPreferenceChangeListener(this);
		}

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saved so that onCreate's saved-state branch reloads this project instead of creating
		// another.
		outState.putLong(PROJECT_ID, project.getId());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.project, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The title shows edit or new, as chosen in onCreate; the subtitle is the project label.
		if (getActionBar() != null) {
			getActionBar().setTitle(title);
			getActionBar().setSubtitle(project.getLabel());
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cleared on stop so the host activity's action bar does not keep this screen's titles.
		if (getActionBar() != null) {
			getActionBar().setTitle(null);
			getActionBar().setSubtitle(null);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fails early with a descriptive message if the activity does not implement the listener.
		try {
			listener = (ProjectFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement ProjectFragmentListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
		case R.id.menu_search:
			// listener is set in onAttach and cleared in onDetach, so this depends on the fragment
			// being attached.
			listener.onSearchSelected();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newVal) {
		Log.d(TAG, "onPreferenceChange(" + preference + ")");
		WebStorage.getInstance().deleteAllData();
		switch (preference.getKey()) {
		case KEY_PREF_PORT:
			preference.setSummary(getPortSummary((String) newVal));
			break;
		// Toggling HTTPS changes only the port summary. With no stored port, switching on shows
		// 443 and switching off shows 80; a stored port such as 8080 is shown unchanged.
		case KEY_PREF_HTTPS:
			findPreference(KEY_PREF_PORT).setSummary(getPortSummary((boolean) newVal));
			break;
		case KEY_PREF_REMOTE_PORT:
			preference.setSummary(getRemotePortSummary((String) newVal));
			break;
		case KEY_PREF_REMOTE_HTTPS:
			findPreference(KEY_PREF_REMOTE_PORT).setSummary(getRemotePortSummary((boolean) newVal));
			break;
		// There is no break here: after the subtitle update, control falls through so the label
		// summary is set too.
		case KEY_PREF_LABEL:
			if (getActionBar() != null)
				getActionBar().setSubtitle((String) newVal);
		case KEY_PREF_USERNAME:
		case KEY_PREF_HOST:
		case KEY_PREF_REMOTE_HOST:
			preference.setSummary((String) newVal);
			break;
		case KEY_PREF_SSID:
			// The raw string is parsed into SSIDs and printed again, so the summary uses the same
			// format as in onCreateView.
			preference.setSummary(Project.printableSSIDs(Project.toSSIDs((String) newVal)));
			break;
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Validators are attached here and removed in onPause, keeping one registration per
		// resume. The null checks mirror those in onCreate.
		mPrefLabelEdit.addTextChangedListener(mPrefLabelEditTextValidator);
		mPrefHostEdit.addTextChangedListener(mPrefHostEditTextValidator);
		if (mPrefPortEdit != null)
			mPrefPortEdit.addTextChangedListener(mPrefPortEditTextValidator);
		if (mPrefRemoteHostEdit != null)
			mPrefRemoteHostEdit.addTextChangedListener(mPrefRemoteHostEditTextValidator);
		if (mPrefRemotePortEdit != null)
			mPrefRemotePortEdit.addTextChangedListener(mPrefRemotePortEditTextValidator);

	}

	@Override
	public void onPause() {
		mPrefLabelEdit.removeTextChangedListener(mPrefLabelEditTextValidator);
		mPrefHostEdit.removeTextChangedListener(mPrefHostEditTextValidator);
		if (mPrefPortEdit != null)
			mPrefPortEdit.removeTextChangedListener(mPrefPortEditTextValidator);
		if (mPrefRemoteHostEdit != null)
			mPrefRemoteHostEdit.removeTextChangedListener(mPrefRemoteHostEditTextValidator);
		if (mPrefRemotePortEdit != null)
			mPrefRemotePortEdit.removeTextChangedListener(mPrefRemotePortEditTextValidator);
		super.onPause();
	}

	/**
	 * A stored port of 0 means no port is set. It becomes an empty string, so the two-argument
	 * overload substitutes the scheme default.
	 */
	private String getPortSummary() {
		return getPortSummary((project.getLocalPort() == 0 ? "" : String.valueOf(project.getLocalPort())), project.isLocalHttps());
	}

	/**
	 * Used while the port text changes; the HTTPS flag comes from the project as loaded in
	 * onCreate.
	 */
	private String getPortSummary(String s) {
		return getPortSummary(s, project.isLocalHttps());
	}

	/**
	 * Used when the HTTPS box changes; the port comes from the loaded project.
	 */
	private String getPortSummary(boolean https) {
		return getPortSummary((project.getLocalPort() == 0 ? "" : String.valueOf(project.getLocalPort())), https);
	}

	/**
	 * Empty input becomes "443" for HTTPS and "80" otherwise. For example, ("", true) gives "443"
	 * and ("8080", false) gives "8080".
	 */
	private String getPortSummary(String s, boolean https) {
		if (s.isEmpty()) {
			s = (https ? "443" : "80");
		}
		return s;
	}

	/**
	 * Works like getPortSummary, using the remote port and the remote HTTPS flag.
	 */
	private String getRemotePortSummary() {
		return getRemotePortSummary((project.getRemotePort() == 0 ? "" : String.valueOf(project.getRemotePort())), project.isRemoteHttps());
	}

	private String getRemotePortSummary(String s) {
		return getRemotePortSummary(s, project.isRemoteHttps());
	}

	private String getRemotePortSummary(boolean https) {
		return getRemotePortSummary((project.getRemotePort() == 0 ? "" : String.valueOf(project.getRemotePort())), https);
	}

	/**
	 * Same default rule as the local overload.
	 */
	private String getRemotePortSummary(String s, boolean https) {
		if (s.isEmpty()) {
			s = (https ? "443" : "80");
		}
		return s;
	}

	/**
	 * Assumes the host is an AppCompatActivity. The result may be null, which every caller checks.
	 */
	private ActionBar getActionBar() {
		return ((AppCompatActivity) getActivity()).getSupportActionBar();
	}

}
