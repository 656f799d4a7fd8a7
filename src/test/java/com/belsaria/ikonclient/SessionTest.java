/*
 * Robolectric tests that open IkonCordovaActivity for a project pointing at a local HomeServer and
 * check the session end to end. They cover downloading, unpacking and loading local content, and
 * reuse of stored content. They also cover the remote-content, CA-install, network-error and
 * corrupt-suite dialogs, toolbar and back handling, network notices, certificate errors, and the
 * CommunicationPlugin bridge. Each test gets a fresh server and project from startServer, and
 * stopServer closes the server afterwards. Asynchronous work is waited on with await, and pages
 * are checked through loaded, the last URL given to the WebView.
 */
package com.belsaria.ikonclient;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.belsaria.ikonclient.database.DatabaseHelper;
import com.belsaria.ikonclient.host.AndroidCAStore;

import com.belsaria.ikonclient.host.HomeServer;
import com.belsaria.ikonclient.objects.BaseProject;
import com.belsaria.ikonclient.objects.Configuration;
import com.belsaria.ikonclient.objects.TutorialProject;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** Jobs 9 to 13 and 17: a project's session against the home-server stand-in. */
public class SessionTest extends AppTestBase {
    /**
     * Created anew before each test, so server.requests and the port are never shared between
     * tests.
     */
    private HomeServer server;
    private long id;

    @Before
    public void startServer() throws Exception {
        acceptPopups();
        server = new HomeServer("127.0.0.1", 0);
        // The project is stored with the server's chosen port, so the activity talks to this
        // server.
        id = addProject("Home", "127.0.0.1", server.getPort());
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * Passes the id in the project_id extra and runs setup(), so the activity is created, started
     * and resumed when returned.
     */
    private ActivityController<IkonCordovaActivity> open(long projectId) {
        Intent intent = new Intent(app, IkonCordovaActivity.class).putExtra("project_id", projectId);
        return Robolectric.buildActivity(IkonCordovaActivity.class, intent).setup();
    }

    /**
     * Polls up to 200 times, 50 ms apart (about ten seconds), draining the main looper after each
     * sleep so callbacks posted from background threads run. The final assertTrue fails the test
     * if the condition never held.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The view with id 100 is cast to WebView. Its shadow gives the last URL passed to loadUrl,
     * which is null before any load, hence the null checks in callers.
     */
    static String loaded(IkonCordovaActivity activity) {
        return shadowOf((WebView) activity.findViewById(100)).getLastLoadedUrl();
    }

    @Test
    public void localContentIsDownloadedUnpackedAndLoaded() throws Exception {
        IkonCordovaActivity activity = open(id).get();
        BaseProject project = BaseProject.newInstance(app, id);
        File index = new File(project.getPath(), "www/suite-1/index.html");
        await(() -> index.isFile() && index.toURI().toString().replace("file:/", "file:///").equals(loaded(activity)));
        assertTrue(project.getDatabaseFile().isFile());
        // Right after the load, the progress overlay still shows the loading-project message. It
        // is only hidden once onPageFinished reaches the plugins, as
        // thePageGetsTheProjectsDataAndAsksForAReload shows.
        assertEquals(app.getString(R.string.message_loading_project), ((TextView) activity.findViewById(R.id.progressText)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressContainer).getVisibility());
    }

    @Test
    public void aSecondStartUsesWhatIsStored() throws Exception {
        IkonCordovaActivity first = open(id).get();
        await(() -> loaded(first) != null && loaded(first).endsWith("suite-1/index.html"));
        // Clearing the log after the first start leaves only what the second start asks for, which
        // must be the configuration alone, with the rest taken from storage.
        server.requests.clear();
        IkonCordovaActivity second = open(id).get();
        await(() -> loaded(second) != null && loaded(second).endsWith("suite-1/index.html"));
        assertEquals(Collections.singletonList(ConfigurationLoader.CONFIGURATION_PATH), server.requests);
    }

    @Test
    public void remoteContentWarnsToUpgradeThenLoadsTheHostUrl() throws Exception {
        // Switching the stored project to remote content makes the activity show the upgrade
        // warning first. Its neutral button continues to the host URL.
        DatabaseHelper.getInstance(app).getWritableDatabase().execSQL("UPDATE projects SET useLocalContents = 0");
        IkonCordovaActivity activity = open(id).get();
        await(() -> !showing().isEmpty());
        assertEquals(app.getString(R.string.warning_upgrade_message), message(lastDialog()));
        click(lastDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals("http://127.0.0.1:" + server.getPort(), loaded(activity));
    }

    @Test
    public void aCaThatIsNotInstalledLeadsToTheInstallPopup() throws Exception {
        // With the CA store emptied the CA counts as not installed, and the install popup appears
        // without any page being loaded.
        AndroidCAStore.clear();
        open(id);
        await(() -> !showing().isEmpty());
        assertEquals(app.getString(R.string.popup_message_ca_installation), message(lastDialog()));
    }

    @Test
    public void anUnreachableHostEndsInMainActivitysErrorDialog() throws Exception {
        long unreachable = addProject("Away", "127.0.0.1", 9);
        // This project is expected to end with the activity finishing and RESULT_ERROR. That
        // result is then handed to MainActivity.onActivityResult by hand, and it must produce the
        // fragment tagged error with the network message.
        IkonCordovaActivity activity = open(unreachable).get();
        await(activity::isFinishing);
        assertEquals(IkonCordovaActivity.RESULT_ERROR, shadowOf(activity).getResultCode());

        MainActivity main = startMain().get();
        main.onActivityResult(MainActivity.CORDOVA_ACTIVITY_REQUEST_CODE, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        idleMainLooper();
        DialogFragment error = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("error");
        assertEquals(app.getString(R.string.error_network), message(error.getDialog()));
    }

    /**
     * Puts a file that is not an archive at the cached suite archive path, so the next extraction
     * fails. mkdirs must create the folder, so it must not exist yet.
     */
    private void writeCorruptArchive() throws Exception {
        File archive = new File(app.getCacheDir(), "archives/suite-1.tar.gz");
        assertTrue(archive.getParentFile().mkdirs());
        Files.write(archive.toPath(), "not an archive".getBytes());
    }

    @Test
    public void aCorruptSuiteLeadsToTheRegenerateDialog() throws Exception {
        // With the corrupt cached archive the activity shows the suite error dialog. Its neutral
        // button falls back to the host URL.
        writeCorruptArchive();
        IkonCordovaActivity activity = open(id).get();
        await(() -> !showing().isEmpty());
        assertEquals(app.getString(R.string.error_suite_message), message(lastDialog()));
        click(lastDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals("http://127.0.0.1:" + server.getPort(), loaded(activity));
    }

    @Test
    public void theSuiteDownloadEndsOnTheMainThreadAndLoadsAgainAfterAFailedExtraction() throws Exception {
        List<Boolean> onMainThread = new ArrayList<>();
        // A direct RestClient download must deliver onLoadSuiteSucceeded on the main looper. A
        // failure records false, so the assertion then fails.
        new RestClient(app, 30).loadSuite("http://127.0.0.1:" + server.getPort() + "/", new RestClient.LoadSuiteHandler() {
            @Override public void onLoadSuiteProgress(double progress) {
            }

            @Override public void onLoadSuiteSucceeded(File suiteFile) {
                onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
            }

            @Override public void onLoadSuiteFailed(int reason, boolean sslError, boolean timeout, String errorMessage) {
                onMainThread.add(false);
            }
        });
        await(() -> !onMainThread.isEmpty());
        assertTrue(onMainThread.get(0));

        // Then a corrupt archive is planted and the configuration loaded before the suite. The
        // first loadSuite fails on the bad archive, and the second must download and unpack again,
        // giving configuration, failed, unpacked in that order.
        writeCorruptArchive();
        BaseProject project = BaseProject.newInstance(app, id);
        List<String> results = new ArrayList<>();
        project.loadConfiguration(new BaseProject.LoadConfigurationHandler() {
            @Override public void onConfigurationReady(Configuration configuration) {
                results.add("configuration");
            }

            @Override public void onConfigurationFailed(String errorDescription, boolean sslError) {
                results.add(errorDescription);
            }
        });
        await(() -> results.size() == 1);
        BaseProject.LoadSuiteHandler suite = new BaseProject.LoadSuiteHandler() {
            @Override public void onLoadSuiteSucceeded(File landingPage) {
                results.add("unpacked");
            }

            @Override public void onLoadSuiteProgress(double progress) {
            }

            @Override public void onExtractSuiteProgress(int percentage) {
            }

            @Override public void onLoadSuiteFailed(int error, boolean sslError, boolean timeout, String errorDescription) {
                results.add("failed");
            }
        };
        project.loadSuite(suite);
        await(() -> results.size() == 2);
        project.loadSuite(suite);
        await(() -> results.size() == 3);
        assertEquals(Arrays.asList("configuration", "failed", "unpacked"), results);
    }

    /**
     * Performs a toolbar menu action by item id, then drains the main looper so work it posted
     * takes effect before the caller checks.
     */
    private static void menu(IkonCordovaActivity activity, int item) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(item, 0);
        idleMainLooper();
    }

    @Test
    public void toolbarBackAndTouch() throws Exception {
        // Both preferences are committed before opening. Once the page loads, the window must have
        // keep-screen-on set, force-not-fullscreen clear, and the fullscreen system UI flag set.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_keep_screen_on", true).putBoolean("pref_fullscreen", true).commit();
        IkonCordovaActivity activity = open(id).get();
        await(() -> loaded(activity) != null && loaded(activity).endsWith("index.html"));
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // A first back press does not leave: it shows the toolbar and the exit warning toast. A
        // touch on the WebView hides the toolbar again.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertEquals(app.getString(R.string.warn_exit), ShadowToast.getTextOfLatestToast());
        activity.findViewById(100).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(View.GONE, toolbar.getVisibility());

        // Favourite and home reach the page as javascript: URLs calling themeManager. Refresh,
        // after the log is cleared, loads index.html again.
        menu(activity, R.id.menu_favorite);
        assertEquals("javascript:themeManager.favouriteLoad();", loaded(activity));
        menu(activity, R.id.menu_home);
        assertEquals("javascript:themeManager.homeLoad();", loaded(activity));
        server.requests.clear();
        menu(activity, R.id.menu_refresh);
        await(() -> loaded(activity).endsWith("index.html"));

        // The about dialog is a framework DialogFragment found by the tag tag_about. Its text must
        // not include a phone line.
        menu(activity, R.id.menu_about);
        android.app.DialogFragment about = (android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("tag_about");
        String text = message(about.getDialog());
        assertTrue(text, text.startsWith("version 2.6.0 (72)\nSite: https://example.com\nE-mail: support@example.com"));
        assertFalse(text.contains("Phone"));
        about.dismiss();

        // Clear finishes with RESULT_RELOAD. Given that result, MainActivity must delete the
        // project folder and start IkonCordovaActivity again for a result.
        menu(activity, R.id.menu_clear);
        assertEquals(IkonCordovaActivity.RESULT_RELOAD, shadowOf(activity).getResultCode());
        MainActivity main = startMain().get();
        main.onActivityResult(MainActivity.CORDOVA_ACTIVITY_REQUEST_CODE, IkonCordovaActivity.RESULT_RELOAD, shadowOf(activity).getResultIntent());
        assertFalse(BaseProject.newInstance(app, id).getPath().exists());
        assertEquals(IkonCordovaActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // This back press must leave the activity finishing.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void networkChangesAreToldToThePage() throws Exception {
        IkonCordovaActivity activity = open(id).get();
        await(() -> loaded(activity) != null && loaded(activity).endsWith("index.html"));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Dropping the active network and broadcasting the change makes the activity call
        // themeManager.changeNetworkStatus with 0 on the page.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleMainLooper();
        assertEquals("javascript:themeManager.changeNetworkStatus(0)", loaded(activity));
    }

    /**
     * Records whether the WebView client called proceed or cancel, with no real connection behind
     * it.
     */
    private static final class Handler extends SslErrorHandler {
        boolean proceeded;
        boolean cancelled;

        @Override
        public void proceed() {
            proceeded = true;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * Builds an SSL_IDMISMATCH error for the given certificate and hands it to the WebView's
     * client as if a page had hit it. It then drains the looper so any dialog is showing before
     * the handler is inspected.
     */
    private static Handler certificateError(IkonCordovaActivity activity, X509Certificate certificate) {
        Handler handler = new Handler();
        WebView webView = activity.findViewById(100);
        SslError error = new SslError(SslError.SSL_IDMISMATCH, new SslCertificate(certificate), "https://127.0.0.1/");
        webView.getWebViewClient().onReceivedSslError(webView, handler, error);
        idleMainLooper();
        return handler;
    }

    @Test
    public void certificateErrorsProceedForLocalContentSignedByTheCaOrAskAboutTheCa() throws Exception {
        X509Certificate rootCa = rootCa();
        // The first accepted issuer of the default trust manager serves as a certificate other
        // than the test root CA.
        X509Certificate other = CompositeX509TrustManager.getDefaultTrustManager().getAcceptedIssuers()[0];
        IkonCordovaActivity local = open(id).get();
        await(() -> loaded(local) != null && loaded(local).endsWith("index.html"));
        // For local content, an error on a root-CA certificate proceeds at once. Any other
        // certificate is held, and the update-server-certificate dialog is shown.
        assertTrue(certificateError(local, rootCa).proceeded);
        Handler handler = certificateError(local, other);
        assertFalse(handler.proceeded);
        assertEquals(app.getString(R.string.ssl_error_dialog_body_update_server_crt), message(lastDialog()));
        local.finish();

        // For remote content even a root-CA certificate is not proceeded silently. The same dialog
        // appears, and its positive button proceeds.
        DatabaseHelper.getInstance(app).getWritableDatabase().execSQL("UPDATE projects SET useLocalContents = 0");
        IkonCordovaActivity remote = open(id).get();
        await(() -> !showing().isEmpty());
        click(lastDialog(), DialogInterface.BUTTON_NEUTRAL);
        handler = certificateError(remote, rootCa);
        assertFalse(handler.proceeded);
        assertEquals(app.getString(R.string.ssl_error_dialog_body_update_server_crt), message(lastDialog()));
        click(lastDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(handler.proceeded);

        // With the CA store empty, the dialog offers CA installation instead. Negative cancels,
        // and positive also cancels the request but then opens the CA install popup.
        AndroidCAStore.clear();
        handler = certificateError(remote, other);
        assertEquals(app.getString(R.string.ssl_error_dialog_body_install_CA), message(lastDialog()));
        click(lastDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(handler.cancelled && !handler.proceeded);
        handler = certificateError(remote, other);
        click(lastDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(handler.cancelled && !handler.proceeded);
        assertEquals(app.getString(R.string.popup_message_ca_installation), message(lastDialog()));
    }

    @Test
    public void aConfirmedUpdateWarningLoadsTheProject() throws Exception {
        // Clearing ASK_TO_UPDATE makes the update-web-server prompt appear as soon as the activity
        // opens. Confirming it continues on to the project page.
        app.getSharedPreferences("ASK_TO_UPDATE", Context.MODE_PRIVATE).edit().clear().commit();
        IkonCordovaActivity activity = open(id).get();
        assertEquals(app.getString(R.string.popup_update_web_server_message), message(lastDialog()));
        click(lastDialog(), DialogInterface.BUTTON_POSITIVE);
        await(() -> loaded(activity) != null && loaded(activity).endsWith("index.html"));
    }

    @Test
    public void thePageGetsTheProjectsDataAndAsksForAReload() throws Exception {
        IkonCordovaActivity activity = open(id).get();
        await(() -> loaded(activity) != null && loaded(activity).endsWith("index.html"));
        // appView is a non-public field of CordovaActivity, read by reflection to reach the plugin
        // manager and the CommunicationPlugin instance.
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        CordovaWebView webView = (CordovaWebView) appView.get(activity);
        CordovaPlugin plugin = webView.getPluginManager().getPlugin("CommunicationPlugin");
        final List<PluginResult> results = new ArrayList<>();
        // Collects each result in the list instead of sending it to the page.
        CallbackContext callback = new CallbackContext("page", webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
            }
        };

        // getProject answers with the project's Cordova object as JSON, which for this project
        // holds username "user".
        assertTrue(plugin.execute("getProject", new JSONArray(), callback));
        JSONObject data = new JSONObject(results.get(0).getMessage());
        assertEquals(BaseProject.newInstance(app, id).getCordovaObject().toString(), data.toString());
        assertEquals("user", data.getString("username"));

        // Posting onPageFinished through the plugin manager must hide the progress overlay.
        webView.getPluginManager().postMessage("onPageFinished", loaded(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.progressContainer).getVisibility());

        ((WebView) activity.findViewById(100)).loadUrl("about:blank");
        // The reload action must make the activity load the suite's index.html again after the
        // page was blanked.
        assertTrue(plugin.execute("reload", new JSONArray(), callback));
        idleMainLooper();
        assertTrue(loaded(activity).endsWith("suite-1/index.html"));
    }

    @Test
    public void theTutorialStartsAgainstTheStandIn() throws Exception {
        // The tutorial project uses a fixed id and the port from tutorial_remote_port, so the
        // server is bound there. Its content must load from a path containing /projects/-2/.
        try (HomeServer tutorialServer = new HomeServer("127.0.0.1", app.getResources().getInteger(R.integer.tutorial_remote_port))) {
            IkonCordovaActivity activity = open(TutorialProject.TUTORIAL_ID).get();
            await(() -> loaded(activity) != null && loaded(activity).endsWith("suite-1/index.html"));
            assertTrue(loaded(activity).contains("/projects/-2/"));
        }
    }
}
