/*
 * Hosts a Cordova web view for one stored project and runs a chain of asynchronous loading steps
 * before pointing the web view at the project's URL. loadProject starts the chain with the
 * certification authority. Each ready callback hands off to the next step: configuration, then the
 * database or the suite when needed. Failures lead to certificate, retry or fallback dialogs, or
 * finish the activity with an error result. The shared loading flag stops a second chain from
 * starting until a step or dialog clears it. No load starts until two popups, privacy terms and a
 * server-update notice, have both been accepted; their flags live in MainActivity statics and in
 * shared preferences. Certificate handling looks for a bundled or downloaded root certificate in
 * the Android CA store and, if it is missing, guides the user through installing it, by a
 * different route from SDK R on.
 */
package com.belsaria.ikonclient;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.security.KeyChain;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.widget.Toolbar;

import com.belsaria.ikonclient.database.DatabaseHelper;
import com.belsaria.ikonclient.dialogs.AboutDialogFragment;
import com.belsaria.ikonclient.events.InstallCaHelper;
import com.belsaria.ikonclient.events.ShowSSLDialogEvent;
import com.belsaria.ikonclient.objects.BaseProject;
import com.belsaria.ikonclient.objects.Configuration;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Locale;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Implements the four BaseProject handler interfaces so it receives the callbacks of each loading
 * step, and OnTouchListener so touching the web view hides the toolbar.
 */
public class IkonCordovaActivity extends CordovaActivity implements
        BaseProject.LoadCertificationAuthorityHandler, BaseProject.LoadConfigurationHandler,
        BaseProject.LoadDatabaseHandler, BaseProject.LoadSuiteHandler, View.OnTouchListener {

    private static final String TAG = IkonCordovaActivity.class.getSimpleName();

    /**
     * INSTALL_CERTIFICATE_REQUEST and RESULT_ERROR share the value 1 but never meet: the first is
     * a request code passed to startActivityForResult, the second a result code returned to this
     * activity's caller.
     */
    public static final int INSTALL_CERTIFICATE_REQUEST = 0x01;
    public static final int RESULT_ERROR = 0x01;
    public static final int RESULT_RELOAD = 0x02;
    /**
     * Request codes for the SDK R and later install flow: the first arrives when the user has
     * picked where to save the CA file, the second when they return from security settings.
     */
    public static final int SAVE_CA_ON_SHARED_STORAGE = 3;
    public static final int INSTALL_CA = 4;

    /**
     * Set in onCreate from the "project_id" lookup; nearly every method and callback dereferences
     * it afterwards.
     */
    private BaseProject project;

    private View progressContainer;
    private Toolbar toolbar;

    /**
     * Guard for loadProject: set when a chain starts and cleared once a page URL is loaded or a
     * dialog lets the chain restart; while it is true, loadProject does nothing.
     */
    private boolean loading;
    /**
     * Mirrors the toolbar's visibility so setToolbarShown can skip animating to the state it is
     * already in; it starts out false.
     */
    private boolean toolbarShown;
    /**
     * Time of the last back-key release that showed the exit toast; a second release within 2000
     * ms leaves the screen.
     */
    private long lastBackPressTime = 0L;
    /**
     * Last status handled by the receiver; it starts null, so the first broadcast always counts as
     * a change.
     */
    private ConnectivityBroadcastReceiver.Status connectivityStatus;

    /**
     * Created by installCertificates on SDK R and later, read when the SAVE_CA_ON_SHARED_STORAGE
     * result arrives, then set back to null.
     */
    private InstallCaHelper caHelper;
    /**
     * Holds the privacy-policy dialog; setPopupButtonEnabled reaches the dialog's positive button
     * through this field.
     */
    private AlertDialog alertDialog;


    /**
     * Registered in onResume and unregistered in onPause, so connectivity changes only reach this
     * listener while the activity is in the foreground.
     */
    private ConnectivityBroadcastReceiver connectivityChange = new ConnectivityBroadcastReceiver(this, new ConnectivityBroadcastReceiver.ConnectivityChangeListener() {
        @Override
        public void connectivityChanged(ConnectivityBroadcastReceiver.Status status) {
            // Repeated broadcasts with the same status are ignored.
            if (connectivityStatus != status) {
                connectivityStatus = status;
                Configuration configuration = project.getConfiguration();

                // Nothing happens while the project has no configuration.
                if (configuration != null) {
                    if (configuration.isJsReloadSupported()) {
                        // Passes the enum ordinal to the page, so the number the page receives
                        // depends on the declaration order of Status.
                        appView.loadUrl("javascript:themeManager.changeNetworkStatus(" + status.ordinal() + ")");
                    } else if (status != ConnectivityBroadcastReceiver.Status.DISCONNECTED) {
                        // Without JS reload support, a regained connection restarts the whole
                        // loading chain; loadProject ignores this call while a chain is already
                        // running.
                        loadProject();
                    }
                }
            }
        }
    });


    @Override
    public void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so SSL dialog events are only delivered
        // while the activity is visible.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false after hiding the toolbar leaves the touch to the web view itself.
        setToolbarShown(false);
        v.performClick();
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applied before any views are created.
        doRequestedOrientation();

        long projectId;
        // Saved state wins, so a recreated activity keeps its project; with no saved state and no
        // extras the id is -1.
        if (savedInstanceState != null)
            projectId = savedInstanceState.getLong("project_id");
        else {
            Bundle bundle = getIntent().getExtras();
            projectId = bundle != null ? bundle.getLong("project_id") : -1;
        }

        project = DatabaseHelper.getInstance(this).getProject(projectId);

        // init and the custom WebViewClient run only when appView does not exist yet, so the
        // client is installed once and before any URL is loaded.
        if (appView == null) {
            init();

            SystemWebView sysWebView = (SystemWebView) appView.getView();
            sysWebView.setWebViewClient(new CertificatesCordovaWebViewClient((SystemWebViewEngine) appView.getEngine()));
        }
        appView.getView().setOnTouchListener(this);
        // Cookies are set before showPopups, which may start the loading chain.
        injectLoginCookies();
        showPopups();
    }

    private void showPopups() {
        // Copies the stored acceptances into MainActivity statics that the dialog callbacks later
        // update. Both popups can be showing at once. The project loads here only when both are
        // already accepted; otherwise it loads from whichever confirm button finds the other flag
        // already true.
        MainActivity.isChecked = getSavedStatePrivacyTerms();
        MainActivity.userAccept = getSavedStateUpdaterPopup();

        if (!MainActivity.isChecked)
            showPrivacyPolicy();
        if (!MainActivity.userAccept)
            askTheUserToUpdateWebServer();
        if (MainActivity.isChecked && MainActivity.userAccept)
            loadProject();
    }

    /**
     * The dialog cannot be cancelled and offers only a confirm button, so accepting it is the only
     * way forward. Confirming stores the flag and the current build number, which
     * getSavedStateUpdaterPopup compares later.
     */
    public void askTheUserToUpdateWebServer() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(R.string.popup_update_web_server_message);

        alert.setPositiveButton(R.string.popup_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                MainActivity.userAccept = true;
                saveStateUpdaterPopup(true);
                saveBuildNumberForUpdateServerWarning();
                if (MainActivity.isChecked)
                    loadProject();
                dialog.dismiss();
            }
        });

        alert.setCancelable(false);
        alert.show();
    }

    /**
     * Non-cancellable dialog whose confirm button is enabled only while the terms checkbox is
     * checked. Confirming stores the acceptance with the current build number and loads the
     * project if the update notice was also accepted.
     */
    public void showPrivacyPolicy() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        View view = inflater.inflate(R.layout.popup_layout, null);
        CheckBox checkBox = view.findViewById(R.id.accepTerms);
        final TextView url = view.findViewById(R.id.url);
        alert.setTitle(R.string.popup_title);
        // Keeps MainActivity.isChecked and the confirm button's enabled state in step with the
        // checkbox.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MainActivity.isChecked = isChecked;

                if (MainActivity.isChecked)
                    setPopupButtonEnabled(true);
                else
                    setPopupButtonEnabled(false);
            }
        });

        url.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                url.setMovementMethod(LinkMovementMethod.getInstance());
                goToWebsite();
            }
        });

        alert.setPositiveButton(R.string.popup_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                if (MainActivity.isChecked) {
                    saveStatePrivacyTerms(true);
                    saveBuildNumberForPrivacyTerms();
                    if (MainActivity.userAccept)
                        loadProject();

                    dialog.dismiss();
                }
            }
        });

        alertDialog = alert.create();
        // The initial enabled state is set in onShow because AlertDialog.getButton returns null
        // until the dialog has been shown.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                if (!MainActivity.isChecked) {
                    setPopupButtonEnabled(false);
                } else {
                    setPopupButtonEnabled(true);
                }
            }
        });

        alertDialog.setView(view);
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    private void goToWebsite() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(getResources().getString(R.string.popup_url)));
        startActivity(browserIntent);
    }

    /**
     * Assumes alertDialog holds the privacy dialog, which showPrivacyPolicy assigns before any
     * listener can fire.
     */
    private void setPopupButtonEnabled(boolean enabled) {
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);
    }

    /**
     * Each flag is kept in its own preferences file, which has the same name as the key stored in
     * it.
     */
    private void saveStateUpdaterPopup(boolean b) {
        SharedPreferences sharedPrefs = getSharedPreferences(MainActivity.PREFS_UPDATER_POPUP, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sharedPrefs.edit();
        e.putBoolean(MainActivity.PREFS_UPDATER_POPUP, b);
        e.apply();
    }

    /**
     * The stored flag counts only when the saved build number equals 72; any other value,
     * including the default 0, returns false and the popup shows again. Example: flag true with
     * saved build 71 returns false.
     */
    public boolean getSavedStateUpdaterPopup() {
        SharedPreferences sharedPrefs = getSharedPreferences(MainActivity.PREFS_UPDATER_POPUP, Context.MODE_PRIVATE);
        if (getSavedBuildNumberForUpdateServerWarning() == 72)
            return sharedPrefs.getBoolean(MainActivity.PREFS_UPDATER_POPUP, false);
        else
            return false;
    }

    private void saveStatePrivacyTerms(boolean b) {
        SharedPreferences sharedPrefs = getSharedPreferences(MainActivity.PREFS_CHECKBOX_PRIVACY, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sharedPrefs.edit();
        e.putBoolean(MainActivity.PREFS_CHECKBOX_PRIVACY, b);
        e.apply();
    }

    /**
     * Same build-number check as getSavedStateUpdaterPopup: acceptance only holds when the saved
     * number is 72.
     */
    public boolean getSavedStatePrivacyTerms() {
        SharedPreferences sharedPrefs = getSharedPreferences(MainActivity.PREFS_CHECKBOX_PRIVACY, Context.MODE_PRIVATE);
        if (getSavedBuildNumberForPrivacyTerms() == 72)
            return sharedPrefs.getBoolean(MainActivity.PREFS_CHECKBOX_PRIVACY, false);
        else
            return false;
    }


    /**
     * Stores the app's current versionCode next to the acceptance. If the package lookup fails,
     * the error is logged and nothing is stored, so the saved number keeps its previous value or
     * the default 0.
     */
    private void saveBuildNumberForPrivacyTerms() {
        try {
            int buildNumber = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            SharedPreferences sharedPrefs = getSharedPreferences(MainActivity.PREFS_BUILD_NUMBER_PRIVACY_TERMS, Context.MODE_PRIVATE);
            SharedPreferences.Editor e = sharedPrefs.edit();
            e.putInt(MainActivity.PREFS_BUILD_NUMBER_PRIVACY_TERMS, buildNumber);
            e.apply();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void saveBuildNumberForUpdateServerWarning() {
        try {
            int buildNumber = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            SharedPreferences sharedPrefs = getSharedPreferences(MainActivity.PREFS_BUILD_NUMBER_UPDATE_SERVER_WARNING, Context.MODE_PRIVATE);
            SharedPreferences.Editor e = sharedPrefs.edit();
            e.putInt(MainActivity.PREFS_BUILD_NUMBER_UPDATE_SERVER_WARNING, buildNumber);
            e.apply();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 when nothing has been stored yet, which makes the privacy flag read as false.
     */
    private int getSavedBuildNumberForPrivacyTerms() {
        SharedPreferences sharedPrefs = getSharedPreferences(MainActivity.PREFS_BUILD_NUMBER_PRIVACY_TERMS, Context.MODE_PRIVATE);
        return sharedPrefs.getInt(MainActivity.PREFS_BUILD_NUMBER_PRIVACY_TERMS, 0);
    }

    private int getSavedBuildNumberForUpdateServerWarning() {
        SharedPreferences sharedPrefs = getSharedPreferences(MainActivity.PREFS_BUILD_NUMBER_UPDATE_SERVER_WARNING, Context.MODE_PRIVATE);
        return sharedPrefs.getInt(MainActivity.PREFS_BUILD_NUMBER_UPDATE_SERVER_WARNING, 0);
    }

    @Override
    public void onDestroy() {
        project.cancelAllRequests();
        super.onDestroy();
    }

    /**
     * For locally served content, a server certificate that the bundled root CA signed lets the
     * request proceed without a prompt. Any other SSL error goes to the install-or-continue
     * dialog, which must proceed or cancel the handler.
     */
    @Subscribe
    @SuppressWarnings("unused")
    public void onShowSSLDialogEvent(ShowSSLDialogEvent event) {
        if (project.usingLocalContent() && isSignedByRootCA(event.error))
            event.handler.proceed();
        else
            showInstallCADialog(event.handler);
    }

    /**
     * An explicit "portrait" or "landscape" setting forces that orientation. Otherwise tablets
     * rotate freely when canRotate allows it and stay landscape when it does not, while phones
     * stay portrait.
     */
    private void doRequestedOrientation() {
        switch (SettingsFragment.getOrientation(this)) {
            case "portrait":
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case "landscape":
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            default:
                if (MainApplication.isTablet()) {
                    if (MainApplication.canRotate())
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    else
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
        }
    }

    @Override
    protected void createViews() {
        super.createViews();

        // Inflating view_custom into the web view's own parent lays the progress overlay and the
        // toolbar over the page.
        ViewGroup wrapper = (ViewGroup) appView.getView().getParent();

        View view = getLayoutInflater().inflate(R.layout.view_custom, wrapper);
        progressContainer = view.findViewById(R.id.progressContainer);

        toolbar = view.findViewById(R.id.toolbar);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_about:
                        AboutDialogFragment.newInstance().show(getFragmentManager(), "tag_about");
                        return true;
                    // Wipes cache, history, cookies and web storage, then returns RESULT_RELOAD
                    // with the project id so the caller can start it afresh. Clearing loading lets
                    // a later loadProject start a new chain.
                    case R.id.menu_clear: {
                        appView.clearCache();
                        appView.clearHistory();
                        removeAllCookies();
                        WebStorage.getInstance().deleteAllData();

                        Intent intent = new Intent();
                        intent.putExtra("project_id", project.getId());
                        setResult(RESULT_RELOAD, intent);

                        loadUrl("about:blank");
                        loading = false;

                        return true;
                    }
                    case R.id.menu_favorite:
                        // Favourite and home are handled by page functions, not by reloading the
                        // project.
                        appView.loadUrl("javascript:themeManager.favouriteLoad();");
                        setToolbarShown(false);
                        return true;
                    case R.id.menu_home:
                        appView.loadUrl("javascript:themeManager.homeLoad();");
                        setToolbarShown(false);
                        return true;
                    case R.id.menu_refresh:
                        loadProject();
                        setToolbarShown(false);
                        return true;
                }
                return false;
            }
        });

        // The menu is cleared before inflating because inflating into a menu that already has
        // items adds them again.
        Menu menu = toolbar.getMenu();
        menu.clear();
        new SupportMenuInflater(toolbar.getContext()).inflate(R.menu.toolbar, menu);

        toolbar.setTitle(project.getLabel());
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        // Keep-screen-on follows the setting each time views are created, clearing the flag when
        // the setting is off.
        if(SettingsFragment.getKeepScreenOn(this)){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }else{
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // onCreate reads "project_id" back from this bundle, and the web view's own state is saved
        // alongside it for onRestoreInstanceState.
        outState.putLong("project_id", project.getId());
        ((WebView) appView.getView()).saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        ((WebView) appView.getView()).restoreState(savedInstanceState);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the KeyChain install used before SDK R: success continues to the configuration
        // step; any other result closes the activity.
        if (requestCode == INSTALL_CERTIFICATE_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                project.loadConfiguration(this);
            } else {
                finish();
            }
        } else if (requestCode == SAVE_CA_ON_SHARED_STORAGE) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    if (data != null) {
                        if (caHelper != null) {
                            File certificateFile = caHelper.getCertificate();

                            InputStream certificateInput;

                            if (certificateFile != null)
                                certificateInput = new FileInputStream(certificateFile);
                            else
                                certificateInput = getResources().openRawResource(R.raw.rootca_v2);
                            // If the resolver returns a stream that is not a FileOutputStream, the
                            // ClassCastException is caught below and the activity finishes.
                            FileOutputStream out = (FileOutputStream) this.getContentResolver().openOutputStream(data.getData());
                            if (out != null) {

                                byte[] buf = new byte[1024];

                                int len;
                                // Copies the file in 1024-byte chunks until read returns -1 at end
                                // of stream.
                                while ((len = certificateInput.read(buf)) > 0) {
                                    out.write(buf, 0, len);
                                }

                                certificateInput.close();
                                out.close();
                            }
                            // Settings still open even when no output stream was obtained and
                            // nothing was copied.
                            caHelper = null;
                            InstallCaHelper.openSecuritySettings(this, INSTALL_CA);
                        }
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                    finish();
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                finish();
            }
        } else if (requestCode == INSTALL_CA) {
            if (isRootCAInstalled()){
                loading = false;
                loadProject();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void loadConfig() {
        super.loadConfig();
        // Runs after Cordova has read its own preferences, so the app's fullscreen setting
        // overrides them.
        preferences.set("Fullscreen", SettingsFragment.getFullscreen(this));
    }

    @Override
    protected void onPause() {
        unregisterReceiver(connectivityChange);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(connectivityChange, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // On every resume, re-enables object change requests and the idle schedule in the page. If
        // objM is not defined, the page reloads itself. This also runs on the first resume,
        // possibly before the project page has loaded.
        appView.loadUrl("javascript:if(typeof(objM) != 'undefined'){" +
                "if(objM && objM.setEnableRequestChanges4Objects){objM.setEnableRequestChanges4Objects(true,true);}if(objM && objM.requestGESAScheduleIdle){objM.requestGESAScheduleIdle();}}" +
                "else{console.error('onResume: objM is undefined... we need to reload!!');location.reload();}");
    }


    /**
     * The name is ignored: every database opened through this context resolves to the project's
     * database file.
     */
    @Override
    public File getDatabasePath(String name) {
        return project.getDatabaseFile();
    }

    @Override
    public void onReceivedError(int errorCode, String description, String failingUrl) {
        // Translates the error before Cordova sees it, then finishes with RESULT_ERROR and the
        // readable message for the caller.
        description = humanFriendlyDescription(errorCode, description);

        super.onReceivedError(errorCode, description, failingUrl);

        Intent intent = new Intent();
        intent.putExtra("message", description);
        setResult(RESULT_ERROR, intent);
        finish();
    }

    /**
     * Four known WebViewClient codes map to fixed strings; any other code formats the original
     * description into the generic message. Uses the toolbar's context, so createViews must have
     * run first.
     */
    private String humanFriendlyDescription(int errorCode, String description) {
        switch (errorCode) {
            case WebViewClient.ERROR_HOST_LOOKUP:
                return toolbar.getContext().getString(R.string.net_error_host_lookup);
            case WebViewClient.ERROR_CONNECT:
                return toolbar.getContext().getString(R.string.net_error_connect);
            case WebViewClient.ERROR_TIMEOUT:
                return toolbar.getContext().getString(R.string.net_error_timeout);
            case WebViewClient.ERROR_FILE_NOT_FOUND:
                return toolbar.getContext().getString(R.string.net_error_file_not_found);
            default:
                return String.format(toolbar.getContext().getString(R.string.net_error_generic), description);
        }
    }


    /**
     * When the CA is missing from the device store, installation starts and the chain resumes in
     * onActivityResult; when it is present, configuration loads at once.
     */
    @Override
    public void onCertificationAuthorityReady(File caFile) {
        if (!isRootCAInstalled(caFile))
            installCertificates(caFile);
        else
            project.loadConfiguration(this);
    }

    @Override
    public void onCertificationAuthorityFailed(String message, boolean isCertificateInvalid, boolean isConnectionAvailable) {
        // Checked in priority order: an invalid certificate offers to trust it, an available
        // connection offers a retry, and otherwise the activity finishes with the message.
        if (isCertificateInvalid)
            showAcceptOrDeclineCertificateDialog();
        else if (isConnectionAvailable)
            showRetryDialog();
        else {
            Intent intent = new Intent();
            intent.putExtra("message", message);
            setResult(RESULT_ERROR, intent);
            finish();
        }
    }


    @Override
    public void onConfigurationReady(Configuration configuration) {
        // Sets favourites visibility, then picks the next step: the database if the configuration
        // requires one, else the suite for local content, else the remote project URL straight
        // away, which ends the chain.
        toolbar.getMenu().findItem(R.id.menu_favorite).setVisible(configuration.showFavouritesInContextMenu());
        if (configuration.dbIsRequired())
            project.loadDatabase(this);
        else if (project.usingLocalContent())
            project.loadSuite(this);
        else {
            setProgressText(R.string.message_loading_project);
            loadUrl(project.getUrl());
            loading = false;
        }
    }

    @Override
    public void onConfigurationFailed(String message, boolean isCertificateInvalid) {
        if (isCertificateInvalid)
            showAcceptOrDeclineCertificateDialog();
        else {
            Intent intent = new Intent();
            intent.putExtra("message", message);
            setResult(RESULT_ERROR, intent);
            finish();
        }
    }


    /**
     * Local content continues to the suite step; remote content shows the upgrade warning, whose
     * button loads the host URL.
     */
    @Override
    public void onDatabaseReady(File databaseFile) {
        if (project.usingLocalContent())
            project.loadSuite(this);
        else
            showUpgradeServerDialog();
    }

    @Override
    public void onDatabaseProgress(double progress) {
        // Progress is a fraction scaled to a whole percent: 0.427 gives 43.
        setProgressText(String.format(Locale.US, getString(R.string.message_downloading_database), Math.round(progress * 100)));
    }

    @Override
    public void onDatabaseFailed(String message, boolean isCertificateInvalid, boolean isConnectionAvailable) {
        if (isCertificateInvalid)
            showAcceptOrDeclineCertificateDialog();
        else if (isConnectionAvailable)
            showRetryDialog();
        else {
            Intent intent = new Intent();
            intent.putExtra("message", message);
            setResult(RESULT_ERROR, intent);
            finish();
        }
    }


    @Override
    public void onLoadSuiteSucceeded(File suiteFile) {
        setProgressText(R.string.message_loading_project);
        loadUrl(project.getUrl());
        loading = false;
    }

    @Override
    public void onLoadSuiteProgress(double progress) {
        setProgressText(String.format(Locale.US, getString(R.string.message_downloading_suite), Math.round(progress * 100)));
    }

    /**
     * Unlike the other failure callbacks, this one never finishes the activity: the fallback
     * dialog loads the host URL instead of the project URL.
     */
    @Override
    public void onLoadSuiteFailed(int responseCode, boolean certificateInvalid, boolean retryAvailable, String message) {
        if (certificateInvalid)
            showAcceptOrDeclineCertificateDialog();
        else if (retryAvailable)
            showRetryDialog();
        else {
            showRegenerateSuiteDialog();
        }
    }

    @Override
    public void onExtractSuiteProgress(int progress) {
        // Extraction progress is already a whole percentage, so it is formatted without scaling.
        setProgressText(String.format(Locale.US, getString(R.string.message_unarchiving_suite), progress));
    }

    private void removeAllCookies() {
        CookieManager cookieManager = CookieManager.getInstance();

        // Before API 21, CookieSyncManager must be created before CookieManager is used; from 21
        // on, removal runs asynchronously with no callback.
        if (Build.VERSION.SDK_INT < 21) {
            CookieSyncManager.createInstance(this);
            cookieManager.removeAllCookie();
        } else {
            cookieManager.removeAllCookies(null);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the release of the back key is handled; the press passes through to super. Example:
        // a release at t=10000 shows the toast and the toolbar, and a release at t=11500 fails the
        // test (10000 is not less than 9500) and goes back.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (lastBackPressTime < System.currentTimeMillis() - 2000L) {
                lastBackPressTime = System.currentTimeMillis();
                Toast.makeText(this, getString(R.string.warn_exit), Toast.LENGTH_SHORT).show();
                setToolbarShown(true);
            } else {
                onBackPressed();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public void setProgressShown(boolean show) {
        progressContainer.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setProgressText(CharSequence cs) {
        ((TextView) progressContainer.findViewById(R.id.progressText)).setText(cs);
    }

    public void setProgressText(int id) {
        ((TextView) progressContainer.findViewById(R.id.progressText)).setText(id);
    }

    /**
     * Animates only on a real change, so repeated calls such as one per touch do not replay the
     * fade.
     */
    private void setToolbarShown(boolean show) {
        if (toolbarShown == show) {
            return;
        }
        toolbarShown = show;
        if (show) {
            toolbar.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
            toolbar.setVisibility(View.VISIBLE);
        } else {
            toolbar.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
            toolbar.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the progress overlay and starts the chain at the certification authority step; later
     * steps are triggered by the handler callbacks.
     */
    private void loadProject() {
        if (!loading) {
            loading = true;

            setProgressShown(true);
            setProgressText(R.string.message_downloading_configuration);

            project.loadCertificationAuthority(this);
        }
    }

    /**
     * Reloads the project URL directly, outside the loading chain and without touching the loading
     * flag.
     */
    public void reload() {
        loadUrl(project.getUrl());
    }

    /**
     * Sets USERNAME and PASSWORD cookies for the project's host URL; below API 21, the
     * CookieSyncManager instance must exist first.
     */
    private void injectLoginCookies() {
        if (Build.VERSION.SDK_INT < 21)
            CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie(project.getHostUrl(), "PASSWORD=" + project.getPassword());
        cookieManager.setCookie(project.getHostUrl(), "USERNAME=" + project.getUsername());
    }

    /**
     * Skipped when the activity is finishing. Yes clears loading and restarts the whole chain; no
     * returns RESULT_CANCELED to the caller.
     */
    public void showRetryDialog() {
        if (!isFinishing()) {
            new AlertDialog.Builder(this).setTitle(R.string.error_retry_title).setMessage(R.string.error_retry_message).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    loading = false;
                    loadProject();
                }
            }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent();
                    setResult(RESULT_CANCELED, intent);
                    finish();
                }
            }).create().show();
        }
    }

    /**
     * The only button loads the host URL rather than the project URL and clears loading; the
     * dialog cannot be dismissed any other way.
     */
    public void showRegenerateSuiteDialog() {
        if (!isFinishing()) {
            new AlertDialog.Builder(this).setTitle(R.string.error_suite_title).
                    setMessage(R.string.error_suite_message).
                    setNeutralButton(R.string.ssl_error_dialog_continue, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setProgressText(R.string.message_loading_project);
                            loadUrl(project.getHostUrl());
                            loading = false;
                        }
                    }).setCancelable(false).create().show();
        }
    }

    public void showUpgradeServerDialog() {
        if (!isFinishing()) {
            new AlertDialog.Builder(this).setTitle(R.string.warning_title).setMessage(R.string.warning_upgrade_message).
                    setNeutralButton(R.string.ssl_error_dialog_continue, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setProgressText(R.string.message_loading_project);
                            loadUrl(project.getHostUrl());
                            loading = false;
                        }
                    }).setCancelable(false).create().show();
        }
    }

    /**
     * Continuing marks the project to trust all certificates and restarts the chain from the
     * certification authority step; declining finishes with RESULT_CANCELED.
     */
    public void showAcceptOrDeclineCertificateDialog() {
        new AlertDialog.Builder(this).
                setTitle(R.string.ssl_error_dialog_title).
                setMessage(R.string.ssl_dialog_body_certificate_invalid).
                setPositiveButton(R.string.ssl_error_dialog_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loading = false;
                        project.trustAllCertificates();
                        loadProject();
                    }
                }).
                setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        setResult(RESULT_CANCELED, intent);
                        finish();
                    }
                }).
                create().show();
    }

    /**
     * If the root CA is already installed, the server certificate itself is reported as the
     * problem and continuing proceeds with the request. Otherwise the user may start installing
     * the CA; both buttons cancel the pending request, and the install flow reloads through
     * onActivityResult.
     */
    public void showInstallCADialog(final SslErrorHandler handler) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getResources().getString(R.string.ssl_error_dialog_title));

        if (isRootCAInstalled()) {
            alertDialogBuilder.setMessage(getResources().getString(R.string.ssl_error_dialog_body_update_server_crt));
            alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ssl_error_dialog_continue), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.proceed();
                }
            });
        } else {
            alertDialogBuilder.setMessage(getResources().getString(R.string.ssl_error_dialog_body_install_CA));

            alertDialogBuilder.setPositiveButton(getResources().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (!isRootCAInstalled())
                        installCertificates();
                    handler.cancel();
                }
            });
            alertDialogBuilder.setNegativeButton(getResources().getString(android.R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });
        }

        alertDialogBuilder.create().show();
    }

    public boolean isRootCAInstalled() {
        return isRootCAInstalled(null);
    }

    /**
     * Looks the given CA file, or the bundled root when caFile is null, up in AndroidCAStore,
     * which holds system and user-installed CAs. A found alias means installed; any exception
     * counts as not installed.
     */
    public boolean isRootCAInstalled(File caFile) {
        boolean isInstalled = false;
        try {
            KeyStore ks = KeyStore.getInstance("AndroidCAStore");
            if (ks != null) {
                ks.load(null, null);

                String alias;

                if (caFile != null)
                    alias = ks.getCertificateAlias(getCertificate(caFile));
                else
                    alias = ks.getCertificateAlias(getCertificate(null));

                if (alias != null) {
                    isInstalled = true;
                }
            }
        } catch (Exception ignored) {
        }

        return isInstalled;
    }

    public void installCertificates() {
        installCertificates(null);
    }

    /**
     * From SDK R on, installation goes through InstallCaHelper's popup and continues under
     * SAVE_CA_ON_SHARED_STORAGE. Earlier versions pass the DER-encoded certificate to the KeyChain
     * install intent, whose result arrives as INSTALL_CERTIFICATE_REQUEST. Any exception here
     * means no intent starts and nothing continues the chain.
     */
    public void installCertificates(File caFile) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            caHelper = new InstallCaHelper(SAVE_CA_ON_SHARED_STORAGE, caFile);
            caHelper.showCaInstallationPopup(this, true);
        } else {
            Intent intent = KeyChain.createInstallIntent();
            InputStream in = null;
            try {
                if (caFile != null) {
                    in = new FileInputStream(caFile);
                } else {
                    in = getResources().openRawResource(R.raw.rootca_v2);
                }
                CertificateFactory certFact = CertificateFactory.getInstance("X.509");
                X509Certificate cert = (X509Certificate) certFact.generateCertificate(in);
                intent.putExtra(KeyChain.EXTRA_CERTIFICATE, cert.getEncoded());
                intent.putExtra(KeyChain.EXTRA_NAME, getString(R.string.ca_name));
                startActivityForResult(intent, INSTALL_CERTIFICATE_REQUEST);
            } catch (Exception ignored) {
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    /**
     * Returns null when the file or resource cannot be read or parsed; the stream is closed in
     * every case.
     */
    private X509Certificate getCertificate(File caFile) {
        InputStream in = null;
        X509Certificate cert = null;
        try {
            if(caFile != null) {
                in = new FileInputStream(caFile);
            } else {
                in = getResources().openRawResource(R.raw.rootca_v2);
            }
            CertificateFactory certFact = CertificateFactory.getInstance("X.509");

            cert = (X509Certificate)certFact.generateCertificate(in);

        } catch(Exception ignored) {

        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch(IOException ignored) {

                }
            }
        }

        return cert;
    }

    /**
     * Rebuilds the server certificate from its DER bytes, stored under "x509-certificate" in
     * SslCertificate's saved-state bundle. It then checks the certificate's dates and its
     * signature against the bundled root's public key, so it passes only when that root signed it
     * directly. Any failure returns false.
     */
    private boolean isSignedByRootCA(SslError error) {
        try {
            byte[] encoded = SslCertificate.saveState(error.getCertificate()).getByteArray("x509-certificate");
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
            cert.checkValidity();
            cert.verify(getCertificate(null).getPublicKey());
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
