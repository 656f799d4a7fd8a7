package com.belsaria.ikonclient;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.belsaria.ikonclient.events.ShowSSLDialogEvent;

import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.greenrobot.eventbus.EventBus;

/**
 * Hands the page's certificate errors to IkonCordovaActivity, which proceeds for local content
 * signed by the root CA, or asks about the CA.
 */
public class CertificatesCordovaWebViewClient extends SystemWebViewClient {

    public CertificatesCordovaWebViewClient(SystemWebViewEngine parentEngine) {
        super(parentEngine);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        EventBus.getDefault().post(new ShowSSLDialogEvent(handler, error));
    }
}
