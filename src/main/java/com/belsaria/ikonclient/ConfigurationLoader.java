/*
 * Wraps RestClient to fetch the configuration JSON from the project's host. It maps RestClient's
 * three outcomes onto the caller's two: an unsupported protocol version counts as success, after
 * the static compatibility flag that CommunicationPlugin reads has been set.
 */
package com.belsaria.ikonclient;

import android.content.Context;

import com.belsaria.ikonclient.objects.BaseProject;
import com.belsaria.ikonclient.objects.Configuration;
import com.belsaria.ikonclient.plugins.CommunicationPlugin;

/**
 * Fetches the project's configuration from its server. A server that offers none runs the
 * project with the default configuration, in compatibility mode.
 */
public class ConfigurationLoader {
    static final String CONFIGURATION_PATH = "/ikonclient/configuration.json";

    private final BaseProject project;
    private final RestClient restClient;

    public interface LoadConfigurationHandler {
        void onLoadConfigurationSucceeded(Configuration configuration);
        void onLoadConfigurationFailed(boolean sslError, String errorDescription);
    }

    public ConfigurationLoader(Context context, BaseProject project) {
        this.project = project;
        this.restClient = new RestClient(context, 30);
    }

    public void loadConfiguration(final LoadConfigurationHandler handler) {
        // The request URL is the host URL followed by the fixed path, with no separator added.
        restClient.loadConfiguration(project.getHostUrl() + CONFIGURATION_PATH, new RestClient.LoadConfigurationHandler() {
            @Override
            public void onLoadConfigurationSucceeded(Configuration configuration) {
                handler.onLoadConfigurationSucceeded(configuration);
            }

            @Override
            public void onLoadConfigurationUnsupported(String protocolVersion) {
                // Set before the handler runs, so code started from the success callback already
                // sees compatibility mode. The flag is global and stays set until something resets
                // it.
                CommunicationPlugin.compatibilityMode = true;
                handler.onLoadConfigurationSucceeded(new Configuration());
            }

            @Override
            public void onLoadConfigurationFailed(boolean sslError, String errorMessage) {
                handler.onLoadConfigurationFailed(sslError, errorMessage);
            }
        });
    }

    /**
     * Passed straight through to this loader's own RestClient.
     */
    public void trustAllCertificates() {
        restClient.trustAllCertificates();
    }

    public void cancelAllRequests() {
        restClient.cancelAllRequests();
    }
}
