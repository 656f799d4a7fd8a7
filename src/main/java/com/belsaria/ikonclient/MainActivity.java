/*
 * Runs the drawer-based main screen, which lists projects, edits them and launches a chosen
 * project in IkonCordovaActivity, then handles that activity's reload and error results. On
 * creation it checks location services and permissions (API 27 and up), then either autostarts the
 * default project or shows the privacy-terms and web-server-update popups, whose acceptance is
 * stored in SharedPreferences together with a build number. Fragments report user actions through
 * listener callbacks. EventBus events, which arrive only between onStart and onStop, trigger
 * archive clearing, orientation changes, project starts and CA certificate installation. Delete
 * and clear-archive requests go through a ConfirmDialogFragment, whose bundle "tag" routes the
 * confirmation back to onPositiveSelected.
 */
package com.belsaria.ikonclient;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.security.KeyChain;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.webkit.WebStorage;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.delitestudio.drawer.DrawerActivity;
import com.delitestudio.drawer.DrawerItem;
import com.belsaria.ikonclient.database.DatabaseHelper;
import com.belsaria.ikonclient.dialogs.ConfirmDialogFragment;
import com.belsaria.ikonclient.dialogs.ErrorDialogFragment;
import com.belsaria.ikonclient.events.ClearArchivesEvent;
import com.belsaria.ikonclient.events.InstallCaHelper;
import com.belsaria.ikonclient.events.InstallCertificationAuthorityEvent;
import com.belsaria.ikonclient.events.RequestOrientationEvent;
import com.belsaria.ikonclient.events.StartProjectEvent;
import com.belsaria.ikonclient.objects.BaseProject;
import com.belsaria.ikonclient.objects.Project;
import com.belsaria.ikonclient.plugins.CommunicationPlugin;
import com.belsaria.ikonclient.preferences.DatabaseEditTextPreference;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;

import javax.security.cert.X509Certificate;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MainActivity extends DrawerActivity
        implements ProjectsFragment.ProjectsFragmentListener,
        ConfirmDialogFragment.ConfirmDialogFragmentListener,
        ProjectFragment.ProjectFragmentListener,
        AddressListFragment.AddressListFragmentListener {
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Each preference key below also names its own SharedPreferences file, so every flag and build
     * number lives in a separate file.
     */
    public static final String PREFS_CHECKBOX_PRIVACY = "FLAG_CHECKED";
    public static final String PREFS_UPDATER_POPUP = "ASK_TO_UPDATE";

    public static final String PREFS_BUILD_NUMBER_PRIVACY_TERMS = "BUILD_NUMBER_PRIVACY_TERMS";
    public static final String PREFS_BUILD_NUMBER_UPDATE_SERVER_WARNING = "BUILD_NUMBER_UPDATE_SERVER_WARNING";

    /**
     * Values of the "tag" entry in the ConfirmDialogFragment bundle; onPositiveSelected switches
     * on them to choose the action.
     */
    static final int TAG_DELETE_PROJECTS = 0;
    static final int TAG_CLEAR_ARCHIVES = 1;

    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    /**
     * Request code for launching IkonCordovaActivity; onActivityResult matches it to handle
     * RESULT_RELOAD and RESULT_ERROR.
     */
    static final int CORDOVA_ACTIVITY_REQUEST_CODE = 1;
    /**
     * Static, so the state is shared by every instance and survives recreation within the process;
     * the privacy checkbox listener also updates isChecked while the popup is open.
     */
    public static boolean isChecked = false;
    public static boolean userAccept = false;
    /**
     * Holds the privacy popup so that setPopupButtonEnabled can reach its positive button from the
     * listeners.
     */
    private AlertDialog alertDialog;

    @Override
    public void onDrawerActivityCreated(Bundle savedInstanceState) {
        super.onDrawerActivityCreated(savedInstanceState);

        // The footer shows these hardcoded values, and the same 72 is the build number the two
        // getSavedState methods compare against.
        String versionName = "2.6.0";
        int versionCode = 72;

        setFooterText(String.format(getString(R.string.version), versionName, versionCode));

        FragmentManager fragmentManager = getFragmentManager();

        // The fragment is added only when the content frame is empty, so a recreated activity
        // keeps the fragment the system restored instead of stacking a new list on top.
        if (fragmentManager.findFragmentById(R.id.content_frame) == null) {
            fragmentManager
                    .beginTransaction()
                    .replace(R.id.content_frame, new ProjectsFragment())
                    .commit();
        }

        // checkRequirements has side effects: it may show the location dialog or request
        // permissions. When it fails, or the activity is being recreated, autostart is skipped and
        // only the stored acceptance flags are checked.
        if (!checkRequirements() || savedInstanceState != null) {
            isChecked = getSavedStatePrivacyTerms();
            userAccept = getSavedStateUpdaterPopup();
            if (!isChecked) {
                showPrivacyPolicy();
            }
            if (!userAccept) {
                askTheUserToUpdateWebServer();
            }

        } else {
            SharedPreferences preferences = getSharedPreferences(SettingsFragment.PREFS_NAME, Context.MODE_PRIVATE);
            long defaultProjectId = preferences.getLong(SettingsFragment.KEY_PREF_DEFAULT_PROJECT, -1L);

            // Autostart needs both the setting and a stored default id; -1 means no default
            // project has been recorded.
            if (SettingsFragment.getAutostartProject(this) && defaultProjectId != -1L) {
                startProject(defaultProjectId);
            } else {
                isChecked = getSavedStatePrivacyTerms();
                userAccept = getSavedStateUpdaterPopup();
                if (!isChecked) {
                    showPrivacyPolicy();
                }
                if(!userAccept){
                    askTheUserToUpdateWebServer();
                }
            }
        }
    }

    /**
     * Non-cancelable notice. Confirming stores the accepted flag together with the current build
     * number, so getSavedStateUpdaterPopup reports true on later launches of the same build.
     */
    public void askTheUserToUpdateWebServer() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.popup_update_web_server_message);
        builder.setPositiveButton(R.string.popup_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                saveStateUpdaterPopup(true);
                saveBuildNumberForUpdateServerWarning();
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * The dialog cannot be dismissed until the checkbox is ticked, because the positive button
     * stays disabled while it is unticked. The dialog is kept in alertDialog so that
     * setPopupButtonEnabled can reach its button.
     */
    public void showPrivacyPolicy() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.popup_layout, null);
        CheckBox acceptTerms = view.findViewById(R.id.accepTerms);
        final TextView popupUrl = view.findViewById(R.id.url);
        builder.setTitle(R.string.popup_title);

        acceptTerms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                isChecked = checked;
                if (isChecked) {
                    setPopupButtonEnabled(true);
                } else {
                    setPopupButtonEnabled(false);
                }
            }
        });

        popupUrl.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The movement method is set on the first tap before the browser opens, so that
                // later taps on the link text are handled as link clicks.
                popupUrl.setMovementMethod(LinkMovementMethod.getInstance());
                goToWebsite();
            }
        });

        builder.setPositiveButton(R.string.popup_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The positive button is disabled while unticked, but the flag is checked again so
                // that nothing is saved unless the terms were accepted.
                if (isChecked) {
                    saveStatePrivacyTerms(true);
                    saveBuildNumberForPrivacyTerms();
                    dialog.dismiss();
                }
            }
        });

        alertDialog = builder.create();
        // AlertDialog buttons do not exist until the dialog is shown. The initial enabled state
        // can only be set here, and setPopupButtonEnabled must not run earlier.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (!isChecked) {
                    setPopupButtonEnabled(false);
                } else {
                    setPopupButtonEnabled(true);
                }
            }
        });

        // Because setView is called on the created dialog rather than on the builder, the custom
        // layout is applied before show() builds the window.
        alertDialog.setView(view);
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    private void goToWebsite() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(this.getResources().getString(R.string.popup_url)));
        startActivity(browserIntent);
    }

    /**
     * getButton returns null until the dialog has been shown, so this must run only from the
     * OnShowListener or later listeners.
     */
    private void setPopupButtonEnabled(boolean enabled) {
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enabled);
    }

    private void saveStateUpdaterPopup(boolean value) {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_UPDATER_POPUP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean(PREFS_UPDATER_POPUP, value);
        editor.apply();
    }

    /**
     * Returns the stored flag only when the saved build number is 72. For example, a flag saved
     * while the package reported versionCode 71, or with no build number saved at all (read as 0),
     * yields false, so the update popup is shown again.
     */
    public boolean getSavedStateUpdaterPopup() {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_UPDATER_POPUP, Context.MODE_PRIVATE);
        if (getSavedBuildNumberForUpdateServerWarning() == 72) {
            return sharedPrefs.getBoolean(PREFS_UPDATER_POPUP, false);
        } else {
            return false;
        }
    }
    private void saveStatePrivacyTerms(boolean value){
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_CHECKBOX_PRIVACY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean(PREFS_CHECKBOX_PRIVACY, value);
        editor.apply();
    }

    /**
     * Same build-number gate as getSavedStateUpdaterPopup: acceptance recorded under any build
     * number other than 72 reads as false and the privacy popup reappears.
     */
    public boolean getSavedStatePrivacyTerms () {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_CHECKBOX_PRIVACY, Context.MODE_PRIVATE);
        if(getSavedBuildNumberForPrivacyTerms() == 72){
            return sharedPrefs.getBoolean(PREFS_CHECKBOX_PRIVACY, false);
        } else {
            return false;
        }
    }

    /**
     * Records the package's versionCode next to the privacy acceptance. If the package lookup
     * fails, nothing is written, the getter later reads 0, and acceptance reads as false.
     */
    private void saveBuildNumberForPrivacyTerms() {
        try {
            int versionCode = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            SharedPreferences sharedPrefs = getSharedPreferences(PREFS_BUILD_NUMBER_PRIVACY_TERMS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putInt(PREFS_BUILD_NUMBER_PRIVACY_TERMS, versionCode);
            editor.apply();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as saveBuildNumberForPrivacyTerms, but for the update-server warning, in its own
     * preferences file.
     */
    private void saveBuildNumberForUpdateServerWarning() {
        try {
            int versionCode = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            SharedPreferences sharedPrefs = getSharedPreferences(PREFS_BUILD_NUMBER_UPDATE_SERVER_WARNING, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putInt(PREFS_BUILD_NUMBER_UPDATE_SERVER_WARNING, versionCode);
            editor.apply();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private int getSavedBuildNumberForPrivacyTerms() {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_BUILD_NUMBER_PRIVACY_TERMS, Context.MODE_PRIVATE);
        return sharedPrefs.getInt(PREFS_BUILD_NUMBER_PRIVACY_TERMS, 0);
    }

    private int getSavedBuildNumberForUpdateServerWarning() {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_BUILD_NUMBER_UPDATE_SERVER_WARNING, Context.MODE_PRIVATE);
        return sharedPrefs.getInt(PREFS_BUILD_NUMBER_UPDATE_SERVER_WARNING, 0);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop limits the @Subscribe handlers to the
        // started state, so they can show dialogs and start activities.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public ArrayList<DrawerItem> getDrawerItems() {
        // The order of these items defines the positions that onItemSelected switches on: 0 is
        // projects and 1 is settings.
        ArrayList<DrawerItem> drawerItems = new ArrayList<>();

        drawerItems.add(new DrawerItem(getString(R.string.projects_title), R.drawable.ic_list));
        drawerItems.add(new DrawerItem(getString(R.string.settings_title), R.drawable.ic_settings));

        return drawerItems;
    }

    @Override
    public void onItemSelected(int position) {
        Log.d(TAG, "onItemSelected(" + position + ")");

        FragmentManager fragmentManager = getFragmentManager();

        // Clears the whole back stack first, so any project editor or address list entries are
        // discarded before switching sections.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        String tag;
        Fragment fragment;
        switch (position) {
            case 1:
                tag = SettingsFragment.TAG_SETTINGS_FRAGMENT;
                fragment = new SettingsFragment();
                break;
            // Any unexpected position falls back to the projects list.
            case 0:
            default:
                tag = ProjectsFragment.TAG_PROJECTS_FRAGMENT;
                fragment = new ProjectsFragment();
                break;
        }
        fragmentManager
                .beginTransaction()
                .replace(R.id.content_frame, fragment, tag)
                .commit();
    }


    @Override
    protected void doRequestedOrientation() {
        // Only "landscape" and "portrait" force an orientation; any other value leaves the choice
        // to the drawer base class.
        switch (SettingsFragment.getOrientation(this)) {
            case "landscape":
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case "portrait":
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            default:
                super.doRequestedOrientation();
                break;
        }
    }

    @Override
    protected boolean canRotate() {
        return MainApplication.canRotate();
    }

    @Override
    public void onProjectAdd() {
        Log.d(TAG, "onProjectAdd()");
        // Added to the back stack so that Back returns to the list, and tagged TAG_PROJECT so that
        // onAddressSelected can find this fragment later.
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, new ProjectFragment(), ProjectFragment.TAG_PROJECT)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onProjectEdit(long id) {
        Log.d(TAG, "onProjectEdit(" + id + ")");
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, ProjectFragment.newInstance(id), ProjectFragment.TAG_PROJECT)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onProjectsDelete(long[] ids) {
        Log.d(TAG, "onProjectsDelete(" + Arrays.toString(ids) + ")");
        // The bundle travels through ConfirmDialogFragment and comes back unchanged to
        // onPositiveSelected. Here tag 0 selects deleteProjects with these ids.
        Bundle bundle = new Bundle();
        bundle.putLongArray("ids", ids);
        bundle.putInt("tag", TAG_DELETE_PROJECTS);

        ConfirmDialogFragment
                .newInstance(
                        getString(R.string.projects_title),
                        getString(R.string.projects_delete_message),
                        bundle)
                .show(getSupportFragmentManager(), "delete");
    }

    @Override
    public void onPositiveSelected(Bundle data) {
        // Bundles with an unknown tag are ignored.
        switch (data.getInt("tag")) {
            case TAG_CLEAR_ARCHIVES:
                clearArchives();
                break;

            case TAG_DELETE_PROJECTS:
                deleteProjects(data.getLongArray("ids"));
                break;
        }
    }

    @Override
    public void onNegativeSelected() {

    }

    @Override
    public void onSearchSelected() {
        Log.d(TAG, "onSearchSelected()");
        // The address list replaces the project editor on the back stack, so popping it in
        // onAddressSelected returns to the editor.
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, new AddressListFragment())
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onAddressSelected(InetSocketAddress address) {
        Log.d(TAG, "onAddressSelected(" + address + ")");
        // Writes the chosen address into the editor's "host" preference, as a numeric host string,
        // when the editor is found by tag; the back stack is popped either way.
        ProjectFragment projectFragment = (ProjectFragment) getFragmentManager().findFragmentByTag(ProjectFragment.TAG_PROJECT);
        if (projectFragment != null)
            ((DatabaseEditTextPreference) projectFragment.findPreference("host")).setText(address.getAddress().getHostAddress());
        getFragmentManager().popBackStack();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CORDOVA_ACTIVITY_REQUEST_CODE) {
            // RESULT_RELOAD wipes the project's stored data and relaunches it. RESULT_ERROR shows
            // the returned message, or a generic error when the message is missing or empty.
            if (resultCode == IkonCordovaActivity.RESULT_RELOAD) {
                // Clear the project's stored data and start it again
                long projectId = data.getLongExtra("project_id", -1L);
                // Uses -1 when the reload result carries no project id.
                BaseProject.newInstance(this, projectId).clear();
                startProject(projectId);
            } else if (resultCode == IkonCordovaActivity.RESULT_ERROR) {
                String errorMessage = data.getStringExtra("message");
                if (errorMessage == null || errorMessage.isEmpty())
                    errorMessage = getString(R.string.error_unknown);
                ErrorDialogFragment
                        .newInstance(
                                getString(R.string.error_title),
                                errorMessage
                        )
                        .show(getSupportFragmentManager(), "error");
            }
        } else if(requestCode == IkonCordovaActivity.SAVE_CA_ON_SHARED_STORAGE){
            // This request code is the result of picking a destination document. The bundled root CA
            // is copied there, and then the security settings are opened.
            if(data != null){
                try {
                    InputStream inputStream = getResources().openRawResource(R.raw.rootca_v2);
                    // A null stream from the content resolver skips the copy, but the security
                    // settings screen still opens afterwards.
                    FileOutputStream output = (FileOutputStream) getContentResolver().openOutputStream(data.getData());
                    if (output != null) {
                        byte[] buffer = new byte[1024];
                        int numberOfBytesRead;
                        // Copies the raw resource in 1024-byte chunks until read returns no more
                        // bytes.
                        while ((numberOfBytesRead = inputStream.read(buffer)) > 0) {
                            output.write(buffer, 0, numberOfBytesRead);
                        }
                        inputStream.close();
                        output.close();
                    }
                    InstallCaHelper.openSecuritySettings(this, IkonCordovaActivity.INSTALL_CA);
                } catch (Exception e){
                    e.printStackTrace();
                    // Any failure to open, copy or launch leaves the user with an error dialog
                    // instead of the settings screen.
                    ErrorDialogFragment.newInstance(getString(R.string.error_title), getString(R.string.error_saving_ca))
                            .show(getSupportFragmentManager(), "error");
                }
            }
        }
    }

    @Subscribe
    public void onInstallCertificationAuthority(InstallCertificationAuthorityEvent event) {
        // Delegates to installCertificates, which picks the install path by API level.
        installCertificates();

    }

    @Subscribe
    public void onClearArchives(ClearArchivesEvent event) {
        Log.d(TAG, "onClearArchives()");
        Bundle bundle = new Bundle();
        // Only the tag is needed here; onPositiveSelected routes it to clearArchives once the user
        // confirms.
        bundle.putInt("tag", TAG_CLEAR_ARCHIVES);

        ConfirmDialogFragment
                .newInstance(
                        getString(R.string.settings_title_clear_archives),
                        getString(R.string.clear_archives_message),
                        bundle)
                .show(getSupportFragmentManager(), "delete");
    }

    @Subscribe
    public void onRequestOrientationEvent(RequestOrientationEvent event) {
        // Re-reads the orientation setting and applies it immediately.
        doRequestedOrientation();
    }

    @Subscribe
    public void onStartProjectEvent(StartProjectEvent event) {
        SharedPreferences preferences = getSharedPreferences(SettingsFragment.PREFS_NAME, Context.MODE_PRIVATE);
        // Web storage is wiped only when switching to a different project than the stored default.
        // For example, with default 5, an event for 7 deletes all WebView storage and stores 7,
        // while an event for 5 keeps it.
        if (event.id != preferences.getLong(SettingsFragment.KEY_PREF_DEFAULT_PROJECT, -1L))
            WebStorage.getInstance().deleteAllData();
        preferences.edit().putLong(SettingsFragment.KEY_PREF_DEFAULT_PROJECT, event.id).apply();
        startProject(event.id);
    }

    private boolean checkRequirements() {
        // Location checks run only on API 27 and above. The && short-circuits, so permissions are
        // not requested while location services are off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            return checkLocationEnabled() && checkLocationPermission();
        }
        return true;
    }

    @Override
    public void finish() {
        // On API 21 and above the task is also removed from recents; on API 16 to 20 every
        // activity in the affinity is finished. The permission-denied path reaches this override
        // too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            finishAffinity();
        } else {
            super.finish();
        }
    }

    /**
     * Returns true only when both coarse and fine location are granted. Otherwise it starts the
     * request, after a rationale dialog when the system asks for one, and returns false; the
     * answer arrives in onRequestPermissionsResult.
     */
    private boolean checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                || ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            (new AlertDialog.Builder(this))
                    .setCancelable(false)
                    .setTitle(R.string.title_location_permission)
                    .setMessage(R.string.message_location_permission)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ActivityCompat.requestPermissions(MainActivity.this,
                                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                                            Manifest.permission.ACCESS_FINE_LOCATION},
                                    MY_PERMISSIONS_REQUEST_LOCATION);
                        }
                    })
                    .create()
                    .show();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
        }

        return false;
    }

    private boolean checkLocationEnabled() {
        // With no LocationManager the method returns false without showing a dialog.
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        boolean locationEnabled = false;

        if (locationManager != null) {
            // Either the network provider or GPS is enough to count as enabled.
            locationEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                    || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            if (!locationEnabled) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setTitle(R.string.title_location_services);
                alertDialogBuilder.setMessage(R.string.message_location_services);
                alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        // The settings screen starts in a new task and this activity finishes, so
                        // the checks run again on the next launch.
                        MainActivity.this.finish();
                    }
                });

                alertDialogBuilder.show();
            }
        }

        return locationEnabled;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                // Only the first grant result is inspected. An empty result or a denial ends the
                // app through the overridden finish.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_COARSE_LOCATION);
                } else {
                    finish();
                }
                return;
            }
        }
    }

    private void startProject(long id) {
        // The compatibility flag is reset before every project launch.
        CommunicationPlugin.compatibilityMode = false;
        BaseProject project = DatabaseHelper.getInstance(this).getProject(id);
        try {
            // Validation failures throw InvalidAttributeException; its message is shown in a
            // dialog titled with the project label, and nothing is launched.
            project.validate();
            Intent intent = new Intent(this, IkonCordovaActivity.class);
            intent.putExtra("project_id", id);
            // Started for a result, with the project id as an extra, so that onActivityResult can
            // reload or report errors.
            startActivityForResult(intent, CORDOVA_ACTIVITY_REQUEST_CODE);
        } catch (BaseProject.InvalidAttributeException e) {
            ErrorDialogFragment
                    .newInstance(
                            String.format(getApplicationContext().getString(R.string.invalid_project_title), project.getLabel()),
                            e.getMessage()
                    )
                    .show(getSupportFragmentManager(), "error");
        }
    }

    private void clearArchives() {
        // deleteArchives reports failure by returning false, which shows a short toast.
        if (!Project.deleteArchives(this))
            Toast.makeText(this, getString(R.string.error_clear_archives), Toast.LENGTH_SHORT).show();
    }

    private void deleteProjects(long[] ids) {

        SharedPreferences preferences = getSharedPreferences(SettingsFragment.PREFS_NAME, Context.MODE_PRIVATE);

        // Each project's stored data is cleared, and the default-project preference is dropped
        // when it points at a deleted id, so autostart cannot target a missing project.
        for (long id : ids) {
            BaseProject.newInstance(this, id).clear();
            if (preferences.getLong(SettingsFragment.KEY_PREF_DEFAULT_PROJECT, -1L) == id)
                preferences.edit().remove(SettingsFragment.KEY_PREF_DEFAULT_PROJECT).apply();
        }
        // Database rows are removed only after every project's data has been cleared.
        DatabaseHelper.getInstance(this).removeProjects(ids);
        // The cast assumes the projects list is the fragment currently in the content frame, since
        // deletion starts from that list.
        ProjectsFragment projectsFragment = (ProjectsFragment) getFragmentManager().findFragmentById(R.id.content_frame);
        projectsFragment.refresh();
    }

    /**
     * Installs the bundled root CA certificate.
     */
    private void installCertificates() {
        // From API 30 the KeyChain install intent no longer installs CA certificates. Instead the
        // helper asks the user to save the certificate, and onActivityResult handles the result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The request code passed here is the one onActivityResult matches to copy the
            // certificate into the chosen document.
            new InstallCaHelper(IkonCordovaActivity.SAVE_CA_ON_SHARED_STORAGE).showCaInstallationPopup(this, false);
        } else {
            // if build < 30 use the old method
            Intent caInstallationIntent = KeyChain.createInstallIntent();

            try {
                // Reads the whole raw resource into memory, because the install intent takes the
                // certificate as a byte array.
                InputStream inputStream = getResources().openRawResource(R.raw.rootca_v2);
                byte[] buffer = new byte[1024];
                ByteArrayOutputStream output = new ByteArrayOutputStream();

                int numberOfBytesRead;
                while ((numberOfBytesRead = inputStream.read(buffer)) != -1) {
                    output.write(buffer, 0, numberOfBytesRead);
                }
                output.flush();
                output.close();
                inputStream.close();

                byte[] certByteArray = output.toByteArray();

                // Parse the certificate from the bytes read from the raw resource
                X509Certificate cert = X509Certificate.getInstance(certByteArray);

                // Hand the encoded certificate to the system installer
                caInstallationIntent.putExtra(KeyChain.EXTRA_CERTIFICATE, cert.getEncoded());
                caInstallationIntent.putExtra(KeyChain.EXTRA_NAME, getString(R.string.ca_name));
                // Any failure in reading, parsing or launching is only logged, and no dialog is
                // shown.
                startActivityForResult(caInstallationIntent, 0);

            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
        }
    }
}
