/*
 * Builds OkHttp client builders whose TLS sockets are limited to chosen protocol versions and
 * checked by the platform's default trust managers. One base client is created once, and every
 * call derives a builder from it. getUnsafeOkHttpClientBuilder finds the default X509 trust
 * manager, wraps an SSLContext socket factory in TlsSocketFactory, and installs the two together.
 * TlsSocketFactory then forces its protocol list onto each socket it makes and logs the negotiated
 * version after every handshake.
 */
package com.sollevel.http;

import android.annotation.SuppressLint;

import com.sollevel.device.DeviceIdentity;
import com.sollevel.device.Logger2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.SocketFactory;
import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * Creates {@link OkHttpClient.Builder} instances that use the requested TLS protocol versions.
 */
@SuppressLint({"TrustAllX509TrustManager", "BadHostnameVerifier"})
public class TrustAllClientFactory {

    private final OkHttpClient client;
    private static TrustAllClientFactory instance = null;

    private TrustAllClientFactory() {
        // Builders made by newBuilder on this client share its connection pool and dispatcher.
        client = new OkHttpClient.Builder().build();
    }

    public static TrustAllClientFactory getInstance() {
        if (instance == null) {
            instance = new TrustAllClientFactory();
        }
        return instance;
    }
    /**
     * Creates an {@link OkHttpClient.Builder} which uses the requested TLS protocol versions.
     *
     * @return An {@link OkHttpClient.Builder}
     */
    public OkHttpClient.Builder getUnsafeOkHttpClientBuilder(String url,
                                                             SocketFactory socketFactory,
                                                             String[] tlsProtocols) {
        OkHttpClient.Builder builder = client.newBuilder();
        // When a factory is given, raw sockets come from it; the SSL factory set below layers TLS
        // on top of them.
        if (socketFactory != null)
            builder.socketFactory(socketFactory);
        try {
            // Use the platform's default trust managers to validate certificate chains
            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's default certificate store.
            trustManagerFactory.init((KeyStore) null);
            final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            X509TrustManager x509TrustManager = null;
            // OkHttp receives the first X509TrustManager found; the SSLContext receives the whole
            // array.
            for (TrustManager tm : trustManagers) {
                if (tm instanceof X509TrustManager) {
                    x509TrustManager = (X509TrustManager) tm;
                    break;
                }
            }
            // Install the trust manager
            TlsSocketFactory tls = null;
            try {
                tls = new TlsSocketFactory(url, trustManagers, tlsProtocols);
            } catch(Exception ex) {
                // A construction failure is only logged: tls stays null, and the builder keeps
                // OkHttp's default TLS setup.
                Logger2.error("SMC.OkHttpUtil", "Cannot create TLSSocketFactory : ", ex.getMessage());
            }
            // OkHttp takes the SSL factory together with its trust manager, so either both are set
            // or neither is.
            if (tls != null && x509TrustManager != null) builder.sslSocketFactory(tls, x509TrustManager);
        } catch (Exception e) {
            // Any other failure, such as no default TrustManagerFactory algorithm, surfaces as an
            // unchecked exception.
            throw new RuntimeException(e);
        }
        return builder;
    }

    // Delegating SSLSocketFactory: every socket comes from an SSLContext's factory and passes
    // through configureSocket before it is returned.
    private static class TlsSocketFactory extends SSLSocketFactory {

        /**
         * Holds the url passed in; it is used only in the handshake log line.
         */
        private final String host;
        private SSLSocketFactory delegate;
        /**
         * Stays TLSv1 only when the SDK level is below 17.
         */
        private String[] enabledProtocols = new String[]{"TLSv1"};

        TlsSocketFactory(String host, TrustManager[] trustAllCerts, String[] protocols) throws Exception {
            this.host = host;
            SSLContext context = null;
            try {
                context = SSLContext.getInstance("TLS");
                context.init(null, trustAllCerts, new SecureRandom());
            } catch(NoSuchAlgorithmException | KeyManagementException ex) {
                Logger2.error("SMC.OkHttpUtil", "Cannot create SSLContext", ex.getMessage());
            }
            // A null context ends construction with an exception, which the caller logs.
            if (context == null) throw new Exception("Cannot create socketFactory");
            delegate = context.getSocketFactory();
            // On SDK 17 or higher, the caller's protocols are used, and a null or empty array
            // falls back to TLSv1, TLSv1.1 and TLSv1.2; SDK 16 uses TLSv1 even when {"TLSv1.2"} is
            // passed.
            if(DeviceIdentity.getAndroidSdkVersion() >= 17) {
                if(protocols != null && protocols.length > 0)
                    enabledProtocols = protocols;
                else
                    enabledProtocols = new String[]{"TLSv1", "TLSv1.1", "TLSv1.2"};
            }
        }

        private Socket configureSocket(Socket socket) {
            if (socket != null && socket instanceof SSLSocket) {
                SSLSocket sslSocket = (SSLSocket)socket;
                // setEnabledProtocols throws IllegalArgumentException for an unsupported name, so
                // socket creation then fails with it.
                sslSocket.setEnabledProtocols(enabledProtocols);
                // A listener is added to each socket; it runs after every completed handshake and
                // logs the negotiated protocol.
                sslSocket.addHandshakeCompletedListener(new HandshakeCompletedListener() {
                    @Override
                    public void handshakeCompleted(HandshakeCompletedEvent handshakeCompletedEvent) {
                        if (handshakeCompletedEvent != null) {
                            try {
                                SSLSession session = handshakeCompletedEvent.getSession();
                                if (session != null) {
                                    String protocol = session.getProtocol();
                                    String logMsg = host != null ? String.format("Tls protocol version used for url %s =  %s", host, protocol) : String.format("Tls protocol version used = %s", protocol);
                                    Logger2.info("SMC.OkHttpUtil", logMsg);
                                }
                            } catch(Exception ex) {
                                // Logging errors are caught so they do not escape into the
                                // handshake callback.
                                Logger2.error("SMC.OkHttpUtil", "Exception occurred : " + ex.getMessage());
                            }
                        }
                    }
                });
            }
            // Null and non-SSL sockets come back unchanged.
            return socket;
        }

        @Override public Socket createSocket() throws IOException {
            return configureSocket(delegate.createSocket());
        }

        @Override public Socket createSocket(String host, int port)
                throws IOException {
            return configureSocket(delegate.createSocket(host, port));
        }

        @Override public Socket createSocket(String host, int port, InetAddress localHost,
                                             int localPort) throws IOException {
            return configureSocket(delegate.createSocket(host, port, localHost, localPort));
        }

        @Override public Socket createSocket(InetAddress host, int port) throws IOException {
            return configureSocket(delegate.createSocket(host, port));
        }

        @Override public Socket createSocket(InetAddress address, int port,
                                             InetAddress localAddress, int localPort) throws IOException {
            return configureSocket(delegate.createSocket(address, port, localAddress, localPort));
        }

        @Override public Socket createSocket(Socket s, String host, int port, boolean autoClose)
                throws IOException {
            // OkHttp layers TLS over its already connected raw socket through this overload, so
            // its connections take this path.
            return configureSocket(delegate.createSocket(s, host, port, autoClose));
        }

        /**
         * Cipher suites pass through from the delegate unchanged; only the protocols are
         * restricted.
         */
        @Override public String[] getDefaultCipherSuites() {
            return delegate.getDefaultCipherSuites();
        }

        @Override public String[] getSupportedCipherSuites() {
            return delegate.getSupportedCipherSuites();
        }

    }
}
