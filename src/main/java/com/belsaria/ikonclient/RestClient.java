/*
 * Wraps an OkHttp client that downloads a certificate authority file, a JSON configuration, a
 * database file and a suite archive, each as an asynchronous GET. Each load method builds a
 * request, enqueues it on the shared client field, and posts every outcome through mainHandler, so
 * the caller's handler callbacks run on the main looper. Binary downloads are streamed into a new
 * temp file in the app cache directory. The database and suite downloads also report fractional
 * progress for each chunk. Transport failures become localized messages through
 * getExceptionMessage, with an SSL flag taken from the exception type.
 */
package com.belsaria.ikonclient;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.belsaria.ikonclient.objects.Configuration;
import com.google.common.collect.ImmutableList;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RestClient
{
    private static final String TAG = RestClient.class.getSimpleName();

    /**
     * Units are seconds; every builder here passes it to readTimeout with TimeUnit.SECONDS.
     */
    private final static int READ_TIMEOUT = 300; // 5 minutos

    private final Context context;
    /**
     * Bound to the main looper. OkHttp runs enqueue callbacks on its own worker threads, so every
     * handler callback is posted through this to reach the UI thread.
     */
    private final Handler mainHandler;
    /**
     * Connect timeout in seconds, given to each OkHttp builder.
     */
    private final int connectTimeout;

    /**
     * Stays null if building the client in the constructor throws, so the load and cancel methods
     * rely on that build succeeding.
     */
    private OkHttpClient client;


    /**
     * Callbacks for loadCertificationAuthority, always posted on the main thread. reason is the
     * HTTP status for a non-2xx response and 500 for local copy errors or transport failures.
     */
    public interface LoadCertificationAuthorityHandler
    {
        void onLoadCertificationAuthoritySucceeded(File certificationAuthorityFile);

        void onLoadCertificationAuthorityFailed(int reason, boolean sslError, boolean timeout, String errorMessage);
    }


    /**
     * Callbacks for loadDatabase. progress is bytes received divided by the body's reported
     * content length; for example, 512 of 2048 bytes gives 0.25.
     */
    public interface LoadDatabaseHandler
    {
        void onLoadDatabaseProgress(double progress);

        void onLoadDatabaseSucceeded(File databaseFile);

        void onLoadDatabaseFailed(int reason, boolean sslError, boolean timeout, String errorMessage);
    }


    /**
     * Callbacks for loadSuite, with the same progress and reason rules as the database handler.
     */
    public interface LoadSuiteHandler
    {
        void onLoadSuiteProgress(double progress);

        void onLoadSuiteSucceeded(File suiteFile);

        void onLoadSuiteFailed(int reason, boolean sslError, boolean timeout, String errorMessage);
    }


    /**
     * onLoadConfigurationUnsupported receives the request URL when the status is not 2xx or the
     * body fails JSON parsing. onLoadConfigurationFailed is reached only from transport failures.
     */
    public interface LoadConfigurationHandler
    {
        void onLoadConfigurationSucceeded(Configuration configuration);

        void onLoadConfigurationUnsupported(String protocolVersion);

        void onLoadConfigurationFailed(boolean sslError, String errorMessage);
    }


    /**
     * Builds the client at once. A failure is only logged, which leaves client null.
     */
    public RestClient(final Context context, final int connectTimeout)
    {
        this.context = context;
        this.connectTimeout = connectTimeout;

        mainHandler = new Handler(context.getMainLooper());

        try
        {
            client = getOkHttpClient();
        }
        catch (final Exception ex)
        {
            Log.e(TAG, ex.getLocalizedMessage());
        }
    }


    /**
     * Builds a TLS client from three trust managers combined through CompositeX509TrustManager:
     * the platform default, one holding the bundled root CA, and one over the Android CA store.
     * The same composite is given to both the SSLContext and OkHttp.
     */
    private OkHttpClient getOkHttpClient() throws Exception
    {
        // CA personalizada
        final CertificateFactory cf = CertificateFactory.getInstance("X.509");
        // Reads the bundled root certificate from raw resources and closes the stream right after
        // parsing it.
        final InputStream caInput = context.getResources().openRawResource(R.raw.rootca_v2);
        final Certificate ca = cf.generateCertificate(caInput);
        caInput.close();

        // Creates an in-memory keystore of the default type, initialized by loading it with a null
        // stream, that holds only the bundled CA under the alias ca.
        final KeyStore caKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        caKeyStore.load(null, null);
        caKeyStore.setCertificateEntry("ca", ca);

        // Tienda de certificados de usuario
        final KeyStore userKeyStore = KeyStore.getInstance("AndroidCAStore");
        // AndroidCAStore is the platform keystore that exposes system and user-installed CA
        // certificates. Loading it with nulls opens it without a password.
        userKeyStore.load(null, null);

        // Gestores de confianza
        final X509TrustManager defaultTrustManager = CompositeX509TrustManager.getDefaultTrustManager();
        final X509TrustManager customTrustManager = CompositeX509TrustManager.getTrustManager(caKeyStore);
        final X509TrustManager userTrustManager = CompositeX509TrustManager.getTrustManager(userKeyStore);

        // Trust managers are handed to the composite in this order: platform default, bundled CA,
        // then the CA store.
        final ImmutableList<X509TrustManager> trustManagers =
                ImmutableList.of(defaultTrustManager, customTrustManager, userTrustManager);

        final SSLContext sslContext = SSLContext.getInstance("TLS");
        // OkHttp is given the same instance below as its trust manager, so its certificate cleanup
        // matches what the SSLContext uses.
        TrustManager[] trustManagerArray = {new CompositeX509TrustManager(trustManagers)};
        // Null key managers mean no client certificate is offered. A null random means the default
        // source.
        sslContext.init(null, trustManagerArray, null);

        // Hostname verification is not overridden here, so OkHttp's default verifier applies.
        return new OkHttpClient.Builder()
                .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                .sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) trustManagerArray[0]).build();
    }


    private OkHttpClient getUnsafeOkHttpClient() throws NoSuchAlgorithmException, KeyManagementException
    {
        // Crear un TrustManager que no haga ninguna comprobación de certificados
        final TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager()
        {
            @Override
            public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {}

            @Override
            public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {}

            @Override
            public X509Certificate[] getAcceptedIssuers()
            {
                return new X509Certificate[0];
            }
        }};

        // Intruducir el gestor de confianza en el contexto SSL
        final SSLContext sslContext = SSLContext.getInstance("SSL");
        sslContext.init(null, trustAllCerts, new SecureRandom());

        // Usar el contexto para crear una factoría de SSL
        final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

        return new OkHttpClient.Builder()
                .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                .sslSocketFactory(sslSocketFactory, (X509TrustManager) trustAllCerts[0])
                .hostnameVerifier(new HostnameVerifier()
                {
                    @Override
                    public boolean verify(String hostname, SSLSession session)
                    {
                        return true;
                    }
                })
                .build();
    }


    public void trustAllCertificates()
    {
        try
        {
            client = getUnsafeOkHttpClient();
        }
        catch (final Exception ex)
        {
            Log.e(TAG, ex.getLocalizedMessage());
        }
    }


    /**
     * Cancels every queued and running call on the current client. In OkHttp, cancelled calls end
     * in onFailure, so handlers receive a failure callback.
     */
    public void cancelAllRequests()
    {
        client.dispatcher().cancelAll();
    }


    /**
     * Downloads url into a new cache temp file and passes that file to the handler on success.
     * This class does not delete the file afterwards.
     */
    public void loadCertificationAuthority(final String url, final LoadCertificationAuthorityHandler handler)
    {
        final Request request = new Request.Builder().url(url).build();

        // enqueue runs the call on OkHttp's dispatcher, so the callback body runs off the main
        // thread.
        client.newCall(request).enqueue(new Callback()
        {
            @Override
            public void onResponse(final Call call, final Response response) throws IOException
            {
                Log.d(TAG, "onResponse(" + call + ", " + response + ")");

                // Only 2xx status codes count as success. Any other status is reported with its
                // code and the generic network message.
                if (response.isSuccessful())
                {
                    try
                    {
                        final InputStream input = new BufferedInputStream(response.body().byteStream());
                        // createTempFile picks a unique name of the form temp_…_handled under the
                        // cache dir, so concurrent downloads do not collide.
                        final File certificationAuthorityFile = File.createTempFile("temp_", "_handled", context.getCacheDir());
                        final OutputStream output = new FileOutputStream(certificationAuthorityFile);

                        int data;
                        final byte bytes[] = new byte[1024];

                        // Copies in 1024-byte chunks. read returns the count of valid bytes in the
                        // chunk, or -1 at the end of the body.
                        while ((data = input.read(bytes)) != -1)
                        {
                            output.write(bytes, 0, data);
                        }

                        // The file is flushed and closed before success is posted, so the handler
                        // sees the complete file.
                        output.flush();
                        output.close();
                        input.close();

                        mainHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                handler.onLoadCertificationAuthoritySucceeded(certificationAuthorityFile);
                            }
                        });
                    }
                    catch (final Exception ex)
                    {
                        // Any exception while opening or copying the body is reported as code 500,
                        // with the timeout flag set and the timed-out message.
                        mainHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                handler.onLoadCertificationAuthorityFailed(500, false, true,
                                        context.getString(R.string.error_timed_out));
                            }
                        });
                    }
                }
                else
                {
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            handler.onLoadCertificationAuthorityFailed(response.code(), false, false,
                                    context.getString(R.string.error_network));
                        }
                    });
                }
            }


            @Override
            public void onFailure(final Call call, final IOException exception)
            {
                Log.e(TAG, "onFailure(" + call + ", " + exception + ")");

                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Transport failure: code 500, the SSL flag set only for an SSLException,
                        // and a message chosen by getExceptionMessage.
                        handler.onLoadCertificationAuthorityFailed(500, (exception instanceof SSLException), false,
                                getExceptionMessage(exception));
                    }
                });
            }
        });
    }


    /**
     * Fetches url, reads the whole body as text, parses it as a JSONObject and builds a
     * Configuration from it.
     */
    void loadConfiguration(final String url, final LoadConfigurationHandler handler)
    {
        final Request request = new Request.Builder().url(url).build();

        client.newCall(request).enqueue(new Callback()
        {
            @Override
            public void onResponse(final Call call, final Response response) throws IOException
            {
                Log.d(TAG, "onResponse(" + call + ", " + response + ")");

                if (response.isSuccessful())
                {
                    try
                    {
                        // string() reads the entire body into memory and closes it.
                        final String stringConfiguration = response.body().string();
                        final JSONObject jsonObject = new JSONObject(stringConfiguration);
                        final Configuration configuration = new Configuration(jsonObject);

                        mainHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                handler.onLoadConfigurationSucceeded(configuration);
                            }
                        });
                    }
                    catch (final JSONException exception)
                    {
                        // A body that fails to parse is reported as unsupported rather than
                        // failed, and the request URL is passed as the argument.
                        mainHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                handler.onLoadConfigurationUnsupported(url);
                            }
                        });
                    }
                }
                else
                {
                    // A non-2xx status is also reported as unsupported, so
                    // onLoadConfigurationFailed fires only from onFailure.
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            handler.onLoadConfigurationUnsupported(url);
                        }
                    });
                }
            }


            @Override
            public void onFailure(final Call call, final IOException exception)
            {
                Log.e(TAG, "onFailure(" + call + ", " + exception + ")");

                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        handler.onLoadConfigurationFailed((exception instanceof SSLException), getExceptionMessage(exception));
                    }
                });
            }
        });
    }


    /**
     * Same flow as loadCertificationAuthority, plus a progress callback posted after every chunk
     * is written.
     */
    public void loadDatabase(final String url, final LoadDatabaseHandler handler)
    {
        final Request request = new Request.Builder().url(url).build();

        client.newCall(request).enqueue(new Callback()
        {
            @Override
            public void onResponse(final Call call, final Response response) throws IOException
            {
                Log.d(TAG, "onResponse(" + call + ", " + response + ")");

                if (response.isSuccessful())
                {
                    try
                    {
                        final InputStream input = new BufferedInputStream(response.body().byteStream());
                        final File databaseFile = File.createTempFile("temp_", "_handled", context.getCacheDir());
                        final OutputStream output = new FileOutputStream(databaseFile);
                        final byte data[] = new byte[1024];
                        long total = 0;
                        int count;
                        // The body's reported length, used as the denominator for progress.
                        final long contentLength = response.body().contentLength();

                        while ((count = input.read(data)) != -1)
                        {
                            total += count;

                            output.write(data, 0, count);

                            // Fraction received so far. For example, after three 1024-byte chunks
                            // of a 4096-byte body it is 3072 / 4096 = 0.75.
                            final double progress = (double) total / (double) contentLength;

                            // One Runnable is posted per chunk. The final local progress is
                            // captured, so each post carries its own value.
                            mainHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    handler.onLoadDatabaseProgress(progress);
                                }
                            });
                        }

                        output.flush();
                        output.close();
                        input.close();

                        // The main Handler runs posts in order, so this success callback arrives
                        // after the last progress update.
                        mainHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                handler.onLoadDatabaseSucceeded(databaseFile);
                            }
                        });
                    }
                    catch (final Exception ex)
                    {
                        mainHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                handler.onLoadDatabaseFailed(500, false, true,
                                        context.getString(R.string.error_timed_out));
                            }
                        });
                    }
                }
                else
                {
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            handler.onLoadDatabaseFailed(response.code(), false, false,
                                    context.getString(R.string.error_network));
                        }
                    });
                }
            }


            @Override
            public void onFailure(final Call call, final IOException exception)
            {
                Log.e(TAG, "onFailure(" + call + ", " + exception + ")");

                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        handler.onLoadDatabaseFailed(500, (exception instanceof SSLException), false, getExceptionMessage(exception));
                    }
                });
            }
        });
    }


    /**
     * Same download and progress flow as loadDatabase, but the URL first gets op=suiteDownload
     * appended as a query parameter.
     */
    public void loadSuite(final String url, final LoadSuiteHandler handler)
    {
        final HttpUrl suiteUrl = HttpUrl.parse(url).newBuilder()
                .addQueryParameter("op", "suiteDownload").build();
        final Request request = new Request.Builder().url(suiteUrl).build();

        client.newCall(request).enqueue(new Callback()
        {
            @Override
            public void onResponse(final Call call, final Response response) throws IOException
            {
                Log.d(TAG, "onResponse(" + call + ", " + response + ")");

                if (response.isSuccessful())
                {
                    try
                    {
                        final InputStream input = new BufferedInputStream(response.body().byteStream());
                        final File suiteFile = File.createTempFile("temp_", "_handled", context.getCacheDir());
                        final OutputStream output = new FileOutputStream(suiteFile);
                        final byte data[] = new byte[1024];
                        long total = 0;
                        int count;
                        final long contentLength = response.body().contentLength();

                        while ((count = input.read(data)) != -1)
                        {
                            total += count;

                            output.write(data, 0, count);

                            final double progress = (double) total / (double) contentLength;

                            mainHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    handler.onLoadSuiteProgress(progress);
                                }
                            });
                        }

                        output.flush();
                        output.close();
                        input.close();

                        mainHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                handler.onLoadSuiteSucceeded(suiteFile);
                            }
                        });
                    }
                    catch (final Exception ex)
                    {
                        mainHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                handler.onLoadSuiteFailed(500, false, true,
                                        context.getString(R.string.error_timed_out));
                            }
                        });
                    }
                }
                else
                {
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            handler.onLoadSuiteFailed(response.code(), false, false,
                                    context.getString(R.string.error_network));
                        }
                    });
                }
            }


            @Override
            public void onFailure(final Call call, final IOException exception)
            {
                Log.e(TAG, "onFailure(" + call + ", " + exception + ")");

                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        handler.onLoadSuiteFailed(500, (exception instanceof SSLException), false, getExceptionMessage(exception));
                    }
                });
            }
        });
    }


    /**
     * Maps an exception to a localized string resource. The order of checks matters: SSLException,
     * SocketTimeoutException and UnknownHostException are all IOException subclasses and would
     * otherwise land in the generic IOException branch.
     */
    private String getExceptionMessage(final Exception exception)
    {
        if (exception instanceof SSLException)
        {
            return context.getString(R.string.error_ssl_certificate);
        }
        else if (exception instanceof SocketTimeoutException)
        {
            return context.getString(R.string.error_timed_out);
        }
        else if (exception instanceof UnknownHostException)
        {
            return context.getString(R.string.error_unknown_host);
        }
        else if (exception instanceof IOException)
        {
            // Other IOExceptions are sorted by message text. A message containing
            // UnknownHostException maps to unknown host, one containing "timed out" maps to
            // timeout, and any other or null message maps to the generic network error.
            if (exception.getMessage() != null)
            {
                if (exception.getMessage().contains("UnknownHostException"))
                {
                    return context.getString(R.string.error_unknown_host);
                }
                else if (exception.getMessage().contains("timed out"))
                {
                    return context.getString(R.string.error_timed_out);
                }
                else
                {
                    return context.getString(R.string.error_network);
                }
            }
            else
            {
                return context.getString(R.string.error_network);
            }
        }
        else
        {
            // Only non-IO exceptions reach this branch; the three callers in this class all pass
            // IOException.
            return exception.getLocalizedMessage();
        }
    }
}
