/*
 * Pairs a WebView certificate error with the handler that must later be told either to proceed or
 * to cancel the load.
 */
package com.belsaria.ikonclient.events;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;

public class ShowSSLDialogEvent {
    public final SslErrorHandler handler;
    public final SslError error;

    public ShowSSLDialogEvent(SslErrorHandler handler, SslError error) {
        this.handler = handler;
        this.error = error;
    }
}
