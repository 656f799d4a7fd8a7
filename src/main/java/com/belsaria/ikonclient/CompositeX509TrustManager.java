/*
 * Lets several X509 trust managers judge one certificate chain and accepts it as soon as the first
 * one agrees. Both check methods wrap the matching call in a Check lambda and hand it to checkAny,
 * which walks the list in order. getAcceptedIssuers merges the issuers of every manager. The
 * static helpers build single managers from a TrustManagerFactory, either over the system
 * certificates or over a given key store.
 */
package com.belsaria.ikonclient;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts a certificate chain when any of its trust managers trusts it.
 */
public class CompositeX509TrustManager implements X509TrustManager
{
    /**
     * The order decides which manager is tried first and whose error is reported when all of them
     * refuse.
     */
    private final List<X509TrustManager> trustManagers;


    public CompositeX509TrustManager(final List<X509TrustManager> trustManagers)
    {
        this.trustManagers = trustManagers;
    }


    private interface Check
    {
        void check(X509TrustManager trustManager) throws CertificateException;
    }


    private void checkAny(final Check check) throws CertificateException
    {
        // Thrown unchanged only when the list is empty; otherwise each failure replaces it in
        // turn.
        CertificateException last = new CertificateException("No trust manager trusts this chain");
        for (final X509TrustManager trustManager : trustManagers)
        {
            try
            {
                check.check(trustManager);
                return;
            }
            catch (final CertificateException ex)
            {
                last = ex;
            }
        }
        // If managers A and B both refuse, the caller sees B's exception, not A's.
        throw last;
    }


    @Override
    public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException
    {
        checkAny(trustManager -> trustManager.checkClientTrusted(chain, authType));
    }


    @Override
    public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException
    {
        checkAny(trustManager -> trustManager.checkServerTrusted(chain, authType));
    }


    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        final List<X509Certificate> issuers = new ArrayList<>();
        for (final X509TrustManager trustManager : trustManagers)
        {
            for (final X509Certificate issuer : trustManager.getAcceptedIssuers())
            {
                // Duplicates across managers are kept, and no issuer is filtered out.
                issuers.add(issuer);
            }
        }
        return issuers.toArray(new X509Certificate[0]);
    }


    /**
     * The platform's trust manager, built on the system's certificates.
     */
    public static X509TrustManager getDefaultTrustManager() throws NoSuchAlgorithmException, KeyStoreException
    {
        return getTrustManager(null);
    }


    public static X509TrustManager getTrustManager(final KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException
    {
        final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null key store makes the factory fall back to the platform's default certificates.
        factory.init(keyStore);
        for (final TrustManager trustManager : factory.getTrustManagers())
        {
            if (trustManager instanceof X509TrustManager)
            {
                return (X509TrustManager) trustManager;
            }
        }
        // Reached only when the factory offers no X509 manager for its algorithm.
        throw new KeyStoreException("No X509TrustManager");
    }
}
