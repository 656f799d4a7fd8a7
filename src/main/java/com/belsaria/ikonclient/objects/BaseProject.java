/*
 * Models a project's connection settings and its locally cached assets. Subclasses supply the
 * credentials, hosts, ports, HTTPS flags and home-network SSIDs, and this class turns them into
 * URLs and file paths. On each call, ConnectivityBroadcastReceiver.isLocal checks the project's
 * SSIDs to decide whether the local or remote host, port and scheme are used. The load methods
 * fetch the certification authority file, configuration, database and suite archive, reuse
 * whatever already exists under the project's directory, and report through callback handlers. The
 * database and suite loads read the configuration, so it must have been supplied first by the JSON
 * constructor or loadConfiguration.
 */
package com.belsaria.ikonclient.objects;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;

import com.belsaria.ikonclient.ConfigurationLoader;
import com.belsaria.ikonclient.ConnectivityBroadcastReceiver;
import com.belsaria.ikonclient.R;
import com.belsaria.ikonclient.RestClient;
import com.belsaria.ikonclient.UnTarGzAsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseProject {
    private static final String TAG = BaseProject.class.getSimpleName();

    private final Context context;
    /**
     * These three helpers are null until their getters create them on first use, which is why
     * cancelAllRequests checks each one for null before stopping it.
     */
    private RestClient restClient;
    private ConfigurationLoader configurationLoader;
    private UnTarGzAsyncTask unTarGzAsyncTask;

    /**
     * Null until the JSON constructor or a successful loadConfiguration sets it; getUrl and
     * usingLocalContent treat null as "no content yet".
     */
    private Configuration configuration;
    /**
     * Names the project's directory under files/projects and is fixed at construction, unlike
     * getId, which subclasses may derive differently.
     */
    private final long identifier;

    /**
     * Picks the subclass by identifier: TutorialProject.TUTORIAL_ID (-2) yields the built-in
     * tutorial, and any other value yields a Project backed by the database.
     */
    public static BaseProject newInstance(Context context, long identifier) {
        return identifier == TutorialProject.TUTORIAL_ID ? new TutorialProject(context) : new Project(context, identifier);
    }

    public BaseProject(Context context, long identifier) {
        this.context = context;
        this.identifier = identifier;
    }

    /**
     * Reads "id" as an int and requires a "configuration" object; if either is missing,
     * JSONException is thrown.
     */
    public BaseProject(Context context, JSONObject object) throws JSONException {
        this(context, object.getInt("id"));

        JSONObject projectObject = object.getJSONObject("configuration");
        this.configuration = new Configuration(projectObject);
    }

    public abstract long getId();

    public abstract String getLabel();

    public abstract String getUsername();

    public abstract String getPassword();

    public abstract String getLocalHost();

    public abstract int getLocalPort();

    public abstract boolean isLocalHttps();

    public abstract SSIDs getSSIDs();

    public abstract String getRemoteHost();

    public abstract int getRemotePort();

    public abstract boolean isRemoteHttps();

    public abstract boolean useLocalContents();

    public abstract boolean isWriteable();

    /**
     * Checks settings in a fixed order and throws for the first failure only, with a localized
     * message: username, password, home-network SSIDs (skipped on Ethernet), then host and port.
     * getHost and getPort choose host and port for the current network, so the same project can
     * pass on one network and fail on another.
     */
    public void validate() throws InvalidAttributeException {
        if(getUsername() == null || getUsername().isEmpty()) {
            throw new InvalidAttributeException(context.getString(R.string.invalid_project_username));
        } else if(getPassword() == null || getPassword().isEmpty()) {
            throw new InvalidAttributeException(context.getString(R.string.invalid_project_password));
        } else if(!ConnectivityBroadcastReceiver.isEthernet(context) && (getSSIDs() == null || getSSIDs().isEmpty())) {
            throw new InvalidAttributeException(context.getString(R.string.invalid_project_home_network));
        } else if(getHost() == null || getHost().isEmpty()) {
            throw new InvalidAttributeException(context.getString(R.string.invalid_project_address));
        } else if(getPort() < 0 || getPort() > 65535) {
            throw new InvalidAttributeException(context.getString(R.string.invalid_project_port));
        }
    }

    /**
     * Joins SSID names with ", ", so SSIDs named A and B give "A, B"; null or empty input gives an
     * empty string.
     */
    public static String printableSSIDs(SSIDs ssidList) {
        StringBuilder ssids = new StringBuilder();
        if(ssidList != null) {
            for(int i = 0; i < ssidList.size(); i++) {
                ssids.append(i > 0 ? ", " : "").append(ssidList.get(i).getName());
            }
        }
        return ssids.toString();
    }

    /**
     * Parses a stored SSID value: a JSON array of objects becomes one SSID per element. If the
     * text is not such an array, the JSONException is caught and the whole string becomes a single
     * SSID. Null input returns null rather than an empty list.
     */
    public static SSIDs toSSIDs(String value) {
        SSIDs ssids = null;
        try {
            if(value != null) {
                ssids = new SSIDs(new JSONArray(value));
            }
        } catch(JSONException e) {
            ssids = new SSIDs(new SSID(value));
        }

        return ssids;
    }

    private String getLocalScheme() {
        return isLocalHttps() ? "https" : "http";
    }

    private String getRemoteScheme() {
        return isRemoteHttps() ? "https" : "http";
    }

    private static File getProjectsPath(Context context) {
        return new File(context.getFilesDir(), "projects");
    }

    /**
     * Projects persist under the app's files directory while archives sit in the cache directory;
     * deleteArchives removes the latter explicitly.
     */
    private static File getArchivesPath(Context context) {
        return new File(context.getCacheDir(), "archives");
    }

    /**
     * Each project gets its own directory, files/projects/<identifier> (the tutorial's is "-2"),
     * holding ca.crt, database.db, configuration.json and the extracted www content that clear
     * removes.
     */
    public File getPath() {
        return new File(getProjectsPath(context), String.valueOf(identifier));
    }

    private File getLocalContentsPath() {
        return new File(getPath(), "www");
    }

    private File getLocalContentPath(String relativePath) {
        return new File(getLocalContentsPath(), relativePath);
    }

    public File getConfigurationFile() {
        return new File(getPath(), "configuration.json");
    }

    /**
     * The archive name and the suite directory both come from the downloadHTML tag: a tag t gives
     * cache/archives/t.tar.gz, extracted into files/projects/<id>/www/t.
     */
    private File getArchiveFile() {
        return new File(getArchivesPath(getContext()), configuration.getDownloadHTML().getTag() + ".tar.gz");
    }

    private File getSuiteDirectory() {
        return getLocalContentPath(configuration.getDownloadHTML().getTag());
    }

    /**
     * Scheme, host and port each switch between the local and remote settings depending on whether
     * the current network counts as local for this project's SSIDs.
     */
    private String getScheme() {
        return ConnectivityBroadcastReceiver.isLocal(context, getSSIDs()) ? getLocalScheme() : getRemoteScheme();
    }

    private String getHost() {
        return ConnectivityBroadcastReceiver.isLocal(context, getSSIDs()) ? getLocalHost() : getRemoteHost();
    }

    private int getPort() {
        return ConnectivityBroadcastReceiver.isLocal(context, getSSIDs()) ? getLocalPort() : getRemotePort();
    }

    /**
     * Appends the port only when it is positive and the host is non-empty: host h with port 8443
     * gives "h:8443", but port 0 gives just "h", leaving the default port to the scheme.
     */
    private String getAuthority() {
        int port = getPort();
        String authority = getHost();
        if(authority.length() > 0 && port > 0) {
            authority += ":" + port;
        }
        return authority;
    }

    private String getInternalUrl() {
        return Uri.fromFile(new File(getSuiteDirectory(), "index.html")).toString();
    }

    public String getHostUrl() {
        return getScheme() + "://" + getAuthority();
    }

    /**
     * With no configuration this returns the blank page; otherwise it returns the extracted
     * index.html when local content is in use, else the server root.
     */
    public String getUrl() {
        if(configuration != null) {
            return usingLocalContent() ? getInternalUrl() : getHostUrl();
        } else {
            return "about:blank";
        }
    }

    /**
     * True only when the project allows local contents and the configuration carries an enabled
     * downloadHTML entry.
     */
    public boolean usingLocalContent() {
        boolean usingLocalContent = false;

        if(configuration != null) {
            LocalContent downloadHTML = configuration.getDownloadHTML();
            if(useLocalContents() && downloadHTML != null && downloadHTML.isEnabled()) {
                usingLocalContent = true;
            }
        }

        return usingLocalContent;
    }

    /**
     * Reuses ca.crt while its modification time plus R.integer.ca_expire_seconds is still in the
     * future; otherwise it downloads the file again. A missing file has lastModified 0, so it
     * always counts as expired. If the setting were 3600, a file written at time T would be reused
     * until T plus one hour.
     */
    public void loadCertificationAuthority(final LoadCertificationAuthorityHandler handler) {
        final File certificationAuthorityFile = getCertificationAuthorityFile();

        // Converts the resource's seconds to milliseconds so they can be added to the millisecond
        // modification time.
        Date expiresAt = new Date(certificationAuthorityFile.lastModified() + (getInteger(R.integer.ca_expire_seconds) * 1000));
        // The exact expiry instant already counts as expired, because before() is false when the
        // times are equal.
        boolean expired = !new Date().before(expiresAt);

        if(!certificationAuthorityFile.exists() || expired) {
            getRestClient().loadCertificationAuthority(getCertificationAuthorityUrl(), new RestClient.LoadCertificationAuthorityHandler() {
                @Override
                public void onLoadCertificationAuthoritySucceeded(File tempFile) {
                    // The download lands in a temporary file and is moved into the project
                    // directory, which is created if needed; the handler only sees the final file.
                    if(rename(tempFile, certificationAuthorityFile)) {
                        handler.onCertificationAuthorityReady(certificationAuthorityFile);
                    } else {
                        handler.onCertificationAuthorityFailed(context.getString(R.string.error_saving_ca), false, false);
                    }
                }

                @Override
                public void onLoadCertificationAuthorityFailed(int error, boolean sslError, boolean timeout, String errorDescription) {
                    handler.onCertificationAuthorityFailed(errorDescription, sslError, timeout);
                }
            });
        } else {
            handler.onCertificationAuthorityReady(certificationAuthorityFile);
        }
    }

    /**
     * When a configuration is already held, this answers synchronously. Otherwise it asks the
     * loader, and on success it stores the result before notifying the handler, so later calls
     * skip the network. A failure leaves the configuration null.
     */
    public void loadConfiguration(final LoadConfigurationHandler handler) {
        if(configuration != null) {
            handler.onConfigurationReady(configuration);
        } else {
            getConfigurationLoader().loadConfiguration(new ConfigurationLoader.LoadConfigurationHandler() {
                @Override
                public void onLoadConfigurationSucceeded(Configuration configuration) {
                    setConfiguration(configuration);
                    handler.onConfigurationReady(configuration);
                }

                @Override
                public void onLoadConfigurationFailed(boolean sslError, String errorDescription) {
                    handler.onConfigurationFailed(errorDescription, sslError);
                }
            });
        }
    }

    /**
     * The database URL is the host URL plus the configuration's dbRelativePath. An existing
     * database.db is handed back as is until clear removes it; download progress is forwarded
     * unchanged.
     */
    public void loadDatabase(final LoadDatabaseHandler handler) {
        final File databaseFile = getDatabaseFile();
        if(!databaseFile.exists()) {
            String dbUrl = getHostUrl() + configuration.getDbRelativePath();
            getRestClient().loadDatabase(dbUrl, new RestClient.LoadDatabaseHandler() {
                @Override
                public void onLoadDatabaseSucceeded(File tempFile) {
                    if(tempFile.renameTo(databaseFile)) {
                        handler.onDatabaseReady(databaseFile);
                    } else {
                        handler.onDatabaseFailed(context.getString(R.string.error_saving_database), false, false);
                    }
                }

                @Override
                public void onLoadDatabaseProgress(double progress) {
                    handler.onDatabaseProgress(progress);
                }

                @Override
                public void onLoadDatabaseFailed(int error, boolean sslError, boolean timeout, String errorDescription) {
                    handler.onDatabaseFailed(errorDescription, sslError, timeout);
                }
            });
        } else {
            handler.onDatabaseReady(databaseFile);
        }
    }

    /**
     * Resolves the suite in three stages: an existing extracted directory succeeds at once; an
     * existing archive is only extracted; otherwise the archive is downloaded, moved into the
     * cache and then extracted. The same handler is passed to the extraction task as its third
     * argument.
     */
    public void loadSuite(final LoadSuiteHandler handler) {
        final File suiteDirectory = getSuiteDirectory();
        final File archiveFile = getArchiveFile();
        // Rejects a tag whose canonical path falls outside www or the archives directory, such as
        // "../x", reporting it like a save error with status 500.
        if(!isWithin(getLocalContentsPath(), suiteDirectory) || !isWithin(getArchivesPath(getContext()), archiveFile)) {
            handler.onLoadSuiteFailed(500, false, false, context.getString(R.string.error_saving_suite));
            return;
        }
        if(!suiteDirectory.exists()) {
            if(!archiveFile.exists()) {
                String downloadSuiteUrl = getHostUrl() + "/smartdomuspad/modules/system/dpadaction.php";
                getRestClient().loadSuite(downloadSuiteUrl, new RestClient.LoadSuiteHandler() {
                    @Override
                    public void onLoadSuiteSucceeded(File tempFile) {
                        if(rename(tempFile, archiveFile)) {
                            // An AsyncTask can be executed only once, so execute runs only while
                            // the current task is still PENDING; a request that arrives during
                            // extraction does not start a second one.
                            if(getUnTarGzAsyncTask().getStatus().equals(AsyncTask.Status.PENDING)) {
                                getUnTarGzAsyncTask().execute(archiveFile, suiteDirectory, handler);
                            }
                        } else {
                            handler.onLoadSuiteFailed(500, false, false, context.getString(R.string.error_saving_suite));
                        }
                    }

                    @Override
                    public void onLoadSuiteProgress(double progress) {
                        handler.onLoadSuiteProgress(progress);
                    }

                    @Override
                    public void onLoadSuiteFailed(int statusCode, boolean sslError, boolean timeout, String errorDescription) {
                        handler.onLoadSuiteFailed(statusCode, sslError, timeout, errorDescription);
                    }
                });
            } else {
                if(getUnTarGzAsyncTask().getStatus().equals(AsyncTask.Status.PENDING)) {
                    getUnTarGzAsyncTask().execute(archiveFile, suiteDirectory, handler);
                }
            }
        } else {
            handler.onLoadSuiteSucceeded(suiteDirectory);
        }
    }

    private static boolean isWithin(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
        } catch(IOException e) {
            return false;
        }
    }

    /**
     * mkdirs returns false when the directory already exists, hence the isDirectory fallback. The
     * rename is attempted only once the parent exists, and the method returns false if either step
     * fails.
     */
    private boolean rename(File tempFile, File newFile) {
        return (newFile.getParentFile().mkdirs() || newFile.getParentFile().isDirectory()) && tempFile.renameTo(newFile);
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    private void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    private String getCertificationAuthorityUrl() {
        return getHostUrl() + "/smartdomuspad/modules/vimar-byme/script/rootCA.VIMAR.crt";
    }

    private File getCertificationAuthorityFile() {
        return new File(getPath(), "ca.crt");
    }

    public File getDatabaseFile() {
        return new File(getPath(), "database.db");
    }

    /**
     * True when the directory is gone, either because it never existed or because every entry
     * under it was deleted.
     */
    public boolean clear() {
        return !getPath().exists() || deleteRecursive(getPath());
    }

    /**
     * Works depth-first, deleting children before their directory. The first failure stops the
     * walk and returns false, leaving the remaining entries in place.
     */
    private static boolean deleteRecursive(File fileOrDirectory) {
        if(fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                if(!deleteRecursive(child)) {
                    return false;
                }
            }
        }

        return fileOrDirectory.delete();
    }

    public static boolean deleteArchives(Context context) {
        return !getArchivesPath(context).exists() || deleteRecursive(getArchivesPath(context));
    }

    /**
     * Builds the settings object handed to the web layer. A port of 0 is replaced by the scheme's
     * default: local HTTPS with port 0 gives "443", and plain HTTP gives "80". Ports are sent as
     * strings, and "protocol" comes from the local HTTPS setting only.
     */
    public JSONObject getCordovaObject() {
        try {
            JSONObject result = new JSONObject();

            int local_port = getLocalPort() == 0 ? (isLocalHttps() ? 443 : 80) : getLocalPort();
            int remote_port = getRemotePort() == 0 ? (isRemoteHttps() ? 443 : 80) : getRemotePort();

            result.put("protocol", getLocalScheme());
            result.put("private_ip", getLocalHost());
            result.put("private_port", String.valueOf(local_port));
            result.put("public_ip", getRemoteHost());
            result.put("public_port", String.valueOf(remote_port));
            result.put("username", getUsername());
            result.put("password", getPassword());
            if(getSSIDs() != null) {
                result.put("ssid", getSSIDs().getArray());
            }
            // Sends the enum ordinal, so reordering the connectivity status enum changes the
            // numbers the page receives.
            result.put("status", ConnectivityBroadcastReceiver.getStatus(context, getSSIDs()).ordinal());
            result.put("version_code", 72);
            result.put("version_name", "2.6.0");

            return result;
        } catch(JSONException e) {
            return null;
        }
    }

    /**
     * Serialises the identifier and, when loaded, the configuration, in the shape the JSON
     * constructor reads.
     */
    public JSONObject getObject() {
        try {
            JSONObject object = new JSONObject();
            object.put("id", identifier);
            if(configuration != null) {
                object.put("configuration", configuration.getObject());
            }
            return object;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Creates both clients if needed, so the setting also holds for requests made later through
     * them.
     */
    public void trustAllCertificates() {
        getRestClient().trustAllCertificates();
        getConfigurationLoader().trustAllCertificates();
    }

    /**
     * Only stops clients and a task that already exist. After a cancel, isCancelled is true, so
     * getUnTarGzAsyncTask builds a fresh task on next use.
     */
    public void cancelAllRequests() {
        if(configurationLoader != null) {
            configurationLoader.cancelAllRequests();
        }
        if(restClient != null) {
            restClient.cancelAllRequests();
        }
        if(unTarGzAsyncTask != null) {
            unTarGzAsyncTask.cancel(true);
        }
    }

    private ConfigurationLoader getConfigurationLoader() {
        if(configurationLoader == null) {
            configurationLoader = new ConfigurationLoader(context, this);
        }
        return configurationLoader;
    }

    private RestClient getRestClient() {
        if(restClient == null) {
            restClient = new RestClient(context, 30);
        }
        return restClient;
    }

    /**
     * A finished or cancelled task cannot run again, so it is replaced. A running task is returned
     * unchanged, which lets loadSuite see that it is not PENDING.
     */
    private UnTarGzAsyncTask getUnTarGzAsyncTask() {
        if(unTarGzAsyncTask == null || unTarGzAsyncTask.getStatus() == AsyncTask.Status.FINISHED || unTarGzAsyncTask.isCancelled()) {
            unTarGzAsyncTask = new UnTarGzAsyncTask();
        }
        return unTarGzAsyncTask;
    }

    public Context getContext() {
        return context;
    }

    public long getIdentifier() {
        return identifier;
    }

    /**
     * getId comes from the subclass, so for a Project it is the database "_id", not necessarily
     * the identifier.
     */
    @Override public String toString() {
        return getId() + ", " + getLabel();
    }

    /**
     * Resource helpers for subclasses; each throws Resources.NotFoundException for an unknown id.
     */
    String getString(int resId) throws Resources.NotFoundException {
        return getContext().getResources().getString(resId);
    }

    int getInteger(int id) throws Resources.NotFoundException {
        return getContext().getResources().getInteger(id);
    }

    boolean getBoolean(int resId) throws Resources.NotFoundException {
        return getContext().getResources().getBoolean(resId);
    }

    public interface LoadCertificationAuthorityHandler {
        void onCertificationAuthorityReady(File caFile);
        void onCertificationAuthorityFailed(String errorDescription, boolean sslError, boolean timeout);
    }

    public interface LoadConfigurationHandler {
        void onConfigurationReady(Configuration configuration);
        void onConfigurationFailed(String errorDescription, boolean sslError);
    }

    public interface LoadDatabaseHandler {
        void onDatabaseReady(File database);
        void onDatabaseProgress(double progress);
        void onDatabaseFailed(String errorDescription, boolean sslError, boolean timeout);
    }

    /**
     * Download progress arrives as a double, while extraction progress is an int percentage.
     */
    public interface LoadSuiteHandler {
        void onLoadSuiteSucceeded(File landingPage);
        void onLoadSuiteProgress(double progress);
        void onExtractSuiteProgress(int percentage);
        void onLoadSuiteFailed(int error, boolean sslError, boolean timeout, String errorDescription);
    }

    /**
     * A non-static inner class, so each instance belongs to a BaseProject; validate creates them
     * with a localized message.
     */
    public class InvalidAttributeException extends Exception {
        InvalidAttributeException(String errorDescription) {
            super(errorDescription);
        }
    }
}
