/*
 * Robolectric tests, built on AppTestBase, that pin down rules other code relies on. They cover
 * how SSID lists are parsed from a JSON array or a plain name, and that Configuration flags
 * survive a round trip through their JSON. They also cover how CompositeX509TrustManager combines
 * its members, how connectivity status is classified, how a server without configuration is
 * handled, how long a downloaded CA is reused, and that an archive entry resolving outside its
 * target folder is refused. Asynchronous steps are waited on with await and loaded, borrowed from
 * SessionTest.
 */
package com.belsaria.ikonclient;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.webkit.WebView;

import com.belsaria.ikonclient.host.HomeServer;
import com.belsaria.ikonclient.objects.BaseProject;
import com.belsaria.ikonclient.objects.Configuration;
import com.belsaria.ikonclient.objects.SSIDs;
import com.belsaria.ikonclient.plugins.CommunicationPlugin;
import com.google.common.collect.ImmutableList;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import static com.belsaria.ikonclient.SessionTest.await;
import static com.belsaria.ikonclient.SessionTest.loaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** The rules the jobs rest on. */
public class RulesTest extends AppTestBase {

    @Test
    public void ssidsComeFromAJsonArrayOrAPlainLegacyName() {
        // A JSON array of objects with a name field gives one SSID per element, printed
        // comma-separated in array order and serialized back unchanged.
        SSIDs json = BaseProject.toSSIDs("[{\"name\":\"Home\"},{\"name\":\"Garage\"}]");
        assertEquals("Home, Garage", BaseProject.printableSSIDs(json));
        assertEquals("[{\"name\":\"Home\"},{\"name\":\"Garage\"}]", json.getArray().toString());
        // A plain string that is not a JSON array is taken as one SSID whose name is the whole
        // string, spaces included.
        SSIDs legacy = BaseProject.toSSIDs("Old Home");
        assertEquals(1, legacy.size());
        assertEquals("Old Home", legacy.get(0).getName());
        // Null input gives null rather than an empty list, so callers must check for it.
        assertNull(BaseProject.toSSIDs(null));
    }

    @Test
    public void aConfigurationKeepsEachFlagThroughItsJson() throws Exception {
        // All three flags start true, so the copy built from getObject() must carry each one back.
        // A flag dropped by either the constructor or getObject() fails the combined assertion.
        Configuration configuration = new Configuration(new JSONObject(
                "{\"dbIsRequired\":true,\"isJsReloadSupported\":true,\"showFavouritesInContextMenu\":true}"));
        Configuration copy = new Configuration(configuration.getObject());
        assertTrue(copy.dbIsRequired() && copy.isJsReloadSupported() && copy.showFavouritesInContextMenu());
    }

    @Test
    public void compositeTrustManagerAcceptsThroughAnyMemberAndRefusesWhenNoneDoes() throws Exception {
        // The test root CA goes into a fresh in-memory key store (load(null, null) initializes it
        // empty), giving a member that trusts a one-element chain made of just that certificate.
        X509Certificate ca = rootCa();
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null, null);
        store.setCertificateEntry("ca", ca);
        X509Certificate[] chain = {ca};

        // With the key-store manager as the second member, the chain passes even though the
        // default member alone rejects it, so acceptance by any one member is enough.
        new CompositeX509TrustManager(ImmutableList.of(CompositeX509TrustManager.getDefaultTrustManager(),
                CompositeX509TrustManager.getTrustManager(store))).checkServerTrusted(chain, "RSA");
        // The default manager on its own does not trust the test CA, so the composite must throw
        // CertificateException.
        try {
            new CompositeX509TrustManager(ImmutableList.of(CompositeX509TrustManager.getDefaultTrustManager())).checkServerTrusted(chain, "RSA");
            fail("a chain that no member trusts was accepted");
        } catch (CertificateException expected) {
        }
    }

    @Test
    public void statusIsLocalOnAListedSsidAwayOnAnotherAndDisconnectedWithoutNetwork() {
        // The shadows fake a connected Wi-Fi network. WifiInfo reports the SSID wrapped in double
        // quotes, so getStatus has to match "Home" with the quotes removed.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        shadowOf(wifiInfo).setSSID("\"Home\"");
        shadowOf(wifiManager).setConnectionInfo(wifiInfo);

        // On the same network, a list naming the SSID gives LOCAL and a list naming another SSID
        // gives REMOTE.
        assertEquals(ConnectivityBroadcastReceiver.Status.LOCAL, ConnectivityBroadcastReceiver.getStatus(app, BaseProject.toSSIDs("Home")));
        assertEquals(ConnectivityBroadcastReceiver.Status.REMOTE, ConnectivityBroadcastReceiver.getStatus(app, BaseProject.toSSIDs("Office")));
        assertFalse(ConnectivityBroadcastReceiver.isEthernet(app));
        // With no active network the status is DISCONNECTED, even though the list names the
        // current SSID.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(ConnectivityBroadcastReceiver.Status.DISCONNECTED, ConnectivityBroadcastReceiver.getStatus(app, BaseProject.toSSIDs("Home")));
    }

    @Test
    public void aServerWithoutConfigurationRunsInCompatibilityModeAndReloadsOnNetworkChange() throws Exception {
        acceptPopups();
        byte[] ca = Files.readAllBytes(new File("src/main/res/raw/rootca_v2.crt").toPath());
        // Port 0 lets the system pick a free port, read back through getAddress().getPort(). Any
        // path ending in .crt gets 200 with the bundled root CA. Everything else, the
        // configuration request included, gets 404 with no body (length -1).
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean isCa = exchange.getRequestURI().getPath().endsWith(".crt");
            exchange.sendResponseHeaders(isCa ? 200 : 404, isCa ? ca.length : -1);
            if (isCa)
                exchange.getResponseBody().write(ca);
            exchange.close();
        });
        server.start();
        try {
            long id = addProject("Old server", "127.0.0.1", server.getAddress().getPort());
            IkonCordovaActivity activity = Robolectric.buildActivity(IkonCordovaActivity.class,
                    new Intent(app, IkonCordovaActivity.class).putExtra("project_id", id)).setup().get();
            String hostUrl = "http://127.0.0.1:" + server.getAddress().getPort();
            // With no configuration available, the activity loads the host URL itself and sets the
            // static compatibilityMode flag.
            await(() -> hostUrl.equals(loaded(activity)));
            assertTrue(CommunicationPlugin.compatibilityMode);

            ((WebView) activity.findViewById(100)).loadUrl("about:blank");
            // After the page is blanked, a connectivity broadcast must make the activity load the
            // host URL again. idleMainLooper runs the receiver work queued on the main thread.
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            idleMainLooper();
            assertEquals(hostUrl, loaded(activity));
        } finally {
            // stop(0) shuts the server down at once, also when an assertion above has failed.
            server.stop(0);
        }
    }

    @Test
    public void theCaIsKeptUntilItExpires() throws Exception {
        // server.requests collects the requests the server received, which lets the test count CA
        // downloads.
        try (HomeServer server = new HomeServer("127.0.0.1", 0)) {
            BaseProject project = BaseProject.newInstance(app, addProject("Home", "127.0.0.1", server.getPort()));
            final List<File> ready = new ArrayList<>();
            BaseProject.LoadCertificationAuthorityHandler handler = new BaseProject.LoadCertificationAuthorityHandler() {
                @Override
                public void onCertificationAuthorityReady(File caFile) {
                    ready.add(caFile);
                }

                @Override
                public void onCertificationAuthorityFailed(String errorDescription, boolean sslError, boolean timeout) {
                    fail(errorDescription);
                }
            };
            // The first load downloads the CA and reports the file asynchronously. The second
            // load, while the file is fresh, reports at once: ready reaches 2 without awaiting,
            // and no new request is made.
            project.loadCertificationAuthority(handler);
            await(() -> ready.size() == 1);
            project.loadCertificationAuthority(handler);
            assertEquals(2, ready.size());
            assertEquals(1, server.requests.size());

            // ca_expire_seconds is turned into milliseconds. Backdating the cached file one second
            // beyond that age makes it expired, so the third load downloads again, giving 3
            // callbacks and 2 requests.
            long expire = app.getResources().getInteger(R.integer.ca_expire_seconds) * 1000L;
            assertTrue(ready.get(0).setLastModified(System.currentTimeMillis() - expire - 1000));
            project.loadCertificationAuthority(handler);
            await(() -> ready.size() == 3);
            assertEquals(2, server.requests.size());
        }
    }

    @Test
    public void anArchiveEntryOutsideItsFolderIsRefused() throws Exception {
        // Builds a gzip tar holding one 4-byte entry named "..", which resolves to the parent of
        // the destination folder.
        File archive = new File(app.getCacheDir(), "evil.tar.gz");
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(new FileOutputStream(archive)))) {
            TarArchiveEntry entry = new TarArchiveEntry("..");
            entry.setSize(4);
            tar.putArchiveEntry(entry);
            tar.write("evil".getBytes());
            tar.closeArchiveEntry();
        }
        File suite = new File(app.getFilesDir(), "suite");
        final List<String> failures = new ArrayList<>();
        // The task gets the archive, the destination folder and a handler. A success callback
        // fails the test, and failures are collected for the checks below.
        new UnTarGzAsyncTask().execute(archive, suite, new BaseProject.LoadSuiteHandler() {
            @Override public void onLoadSuiteSucceeded(File landingPage) {
                fail("an escaping archive was unpacked");
            }

            @Override public void onLoadSuiteProgress(double progress) {
            }

            @Override public void onExtractSuiteProgress(int percentage) {
            }

            @Override public void onLoadSuiteFailed(int error, boolean sslError, boolean timeout, String errorDescription) {
                failures.add(errorDescription);
            }
        });
        // The refusal arrives through onLoadSuiteFailed with a message containing "Invalid entry".
        // Neither the destination folder nor the archive is left on disk afterwards.
        await(() -> !failures.isEmpty());
        assertTrue(failures.get(0).contains("Invalid entry"));
        assertFalse(suite.exists());
        assertFalse(archive.exists());
    }
}
