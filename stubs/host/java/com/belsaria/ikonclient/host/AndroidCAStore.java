/*
 * Stand-in for the device's user CA store: Android's "AndroidCAStore" KeyStore, which Robolectric
 * lacks. Holds the certificates that the device's user has installed (install(), clear()). The host
 * side registers it (register()): the start command and the tests, never the app's own code.
 */
package com.belsaria.ikonclient.host;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Lists only certificates added through install() or setCertificateEntry(), under aliases counted
 * up from "user:0". This is unlike Android's AndroidCAStore, which also lists the system CAs under
 * "system:" aliases.
 */
public class AndroidCAStore extends KeyStoreSpi {
    private static final Map<String, Certificate> INSTALLED = Collections.synchronizedMap(new LinkedHashMap<>());

    public static void register() {
        Security.removeProvider("IkonHostCAStore");
        Provider provider = new Provider("IkonHostCAStore", "1.0", "the device's user CA store") {};
        provider.put("KeyStore.AndroidCAStore", AndroidCAStore.class.getName());
        Security.addProvider(provider);
    }

    public static void install(Certificate certificate) {
        INSTALLED.put("user:" + INSTALLED.size(), certificate);
    }

    public static void clear() {
        INSTALLED.clear();
    }

    @Override public Key engineGetKey(String alias, char[] password) {
        return null;
    }

    @Override public Certificate[] engineGetCertificateChain(String alias) {
        return null;
    }

    @Override public Certificate engineGetCertificate(String alias) {
        return INSTALLED.get(alias);
    }

    @Override public Date engineGetCreationDate(String alias) {
        return INSTALLED.containsKey(alias) ? new Date() : null;
    }

    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
        throw new UnsupportedOperationException();
    }

    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
        throw new UnsupportedOperationException();
    }

    @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
        INSTALLED.put(alias, cert);
    }

    @Override public void engineDeleteEntry(String alias) {
        INSTALLED.remove(alias);
    }

    @Override public Enumeration<String> engineAliases() {
        return Collections.enumeration(INSTALLED.keySet());
    }

    @Override public boolean engineContainsAlias(String alias) {
        return INSTALLED.containsKey(alias);
    }

    @Override public int engineSize() {
        return INSTALLED.size();
    }

    @Override public boolean engineIsKeyEntry(String alias) {
        return false;
    }

    @Override public boolean engineIsCertificateEntry(String alias) {
        return INSTALLED.containsKey(alias);
    }

    @Override public String engineGetCertificateAlias(Certificate cert) {
        synchronized (INSTALLED) {
            for (Map.Entry<String, Certificate> entry : INSTALLED.entrySet()) {
                if (entry.getValue().equals(cert)) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    @Override public void engineStore(OutputStream stream, char[] password) {
        throw new UnsupportedOperationException();
    }

    @Override public void engineLoad(InputStream stream, char[] password) {
    }
}
