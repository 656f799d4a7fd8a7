package com.belsaria.ikonclient.events;

import android.webkit.SslErrorHandler;

public class ShowSSLDialogEvent {
    public final SslErrorHandler handler;

    public ShowSSLDialogEvent(SslErrorHandler handler) {
        this.handler = handler;
    }
}
