/*
 * Adds an https scheme to an Apache DefaultHttpClient whose socket factory wraps the platform's
 * TLS socket factory. httpClientAllowAllSSL builds a TLS SSLContext with default key and trust
 * managers. It hands that context's factory, the protocol list, the listener and the current
 * host-name flag to TlsSchemeSocketFactory. For each socket, that factory enables the protocols
 * and adds the listener. After connecting, or after layering TLS over an existing socket, it
 * forces the handshake and matches the host against the certificate. The flag must be set before
 * registering, because the factory copies it.
 */
package com.sollevel.http;

import com.sollevel.device.Logger2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.internal.tls.OkHostnameVerifier;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Sets up https for the Apache client: an "https" scheme whose sockets use the requested TLS
 * protocol versions, report completed handshakes to a listener and check the host name against
 * the certificate (the platform's rules, as OkHttp's verifier applies them) unless allowAllHostname
 * was called. Certificate chains are checked with the platform's default trust managers.
 */
public class SslHelper {
    private static final String logTag = "OM.SslHelper";

    /**
     * Read only when a scheme is registered, so a later allowAllHostname does not reach factories
     * already registered.
     */
    private boolean allowAllHostnames = false;

    public SslHelper() {
    }

    /**
     * Accept any host name in the server certificate for the schemes registered afterwards.
     */
    public void allowAllHostname() {
        allowAllHostnames = true;
    }

    /**
     * Registers the "https" scheme (port 443) on the client.
     *
     * @param httpClient the client to configure
     * @param tlsProtocols TLS protocol versions to enable; null or empty keeps the platform's
     * @param listener told about each completed handshake; may be null
     */
    public void httpClientAllowAllSSL(DefaultHttpClient httpClient, String[] tlsProtocols,
            HandshakeCompletedListener listener) {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key and trust managers select the platform defaults, so server chains are
            // checked against the system trust store.
            context.init(null, null, new SecureRandom());
            TlsSchemeSocketFactory factory = new TlsSchemeSocketFactory(context.getSocketFactory(),
                    tlsProtocols, listener, allowAllHostnames);
            // Registering under the name "https" replaces any earlier scheme of that name in the
            // client's registry.
            httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", factory, 443));
        } catch (Exception e) {
            // On any failure, the client keeps whatever https scheme it had before.
            Logger2.error(logTag, "Cannot register https scheme: ", e.getMessage());
        }
    }

    private static class TlsSchemeSocketFactory implements LayeredSocketFactory {
        private final SSLSocketFactory delegate;
        private final String[] tlsProtocols;
        private final HandshakeCompletedListener listener;
        private final boolean allowAllHostnames;

        TlsSchemeSocketFactory(SSLSocketFactory delegate, String[] tlsProtocols,
                HandshakeCompletedListener listener, boolean allowAllHostnames) {
            this.delegate = delegate;
            this.tlsProtocols = tlsProtocols;
            this.listener = listener;
            this.allowAllHostnames = allowAllHostnames;
        }

        /**
         * Plain sockets pass through unchanged; a protocol list that is empty counts the same as
         * null.
         */
        private Socket configureSocket(Socket socket) {
            if (socket instanceof SSLSocket) {
                SSLSocket sslSocket = (SSLSocket) socket;
                if (tlsProtocols != null && tlsProtocols.length > 0) {
                    sslSocket.setEnabledProtocols(tlsProtocols);
                }
                if (listener != null) {
                    sslSocket.addHandshakeCompletedListener(listener);
                }
            }
            return socket;
        }

        private void verifyHostname(Socket socket, String host) throws IOException {
            if (allowAllHostnames || !(socket instanceof SSLSocket)) {
                return;
            }
            SSLSocket sslSocket = (SSLSocket) socket;
            // getSession returns an invalid session on a failed handshake instead of throwing.
            // Starting the handshake first makes such failures surface as IOException.
            sslSocket.startHandshake();
            HostnameVerifier verifier = OkHostnameVerifier.INSTANCE;
            // On a mismatch the socket is closed before throwing, so the caller gets no
            // connection. A failed close is only logged, and the SSLPeerUnverifiedException still
            // follows.
            if (!verifier.verify(host, sslSocket.getSession())) {
                try {
                    sslSocket.close();
                } catch (IOException e) {
                    Logger2.error(logTag, e.getMessage());
                }
                throw new SSLPeerUnverifiedException("Host name '" + host + "' does not match the certificate");
            }
        }

        @Override
        public Socket createSocket() throws IOException {
            return configureSocket(delegate.createSocket());
        }

        @Override
        public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress,
                int localPort, HttpParams params) throws IOException {
            Socket socket = (sock != null) ? sock : createSocket();
            // Binds only when a local address or a positive port is given. For example, a null
            // address with port -1 skips binding, while an address with port -1 binds to that
            // address on port 0, any free port.
            if (localAddress != null || localPort > 0) {
                socket.bind(new InetSocketAddress(localAddress, localPort < 0 ? 0 : localPort));
            }
            // Both timeouts come from the client's params; a value of 0 waits without limit, by
            // java.net.Socket's rule.
            socket.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
            socket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
            // The host check comes after connect, because the certificate is known only after the
            // handshake on the connected socket.
            verifyHostname(socket, host);
            return socket;
        }

        @Override
        public boolean isSecure(Socket socket) throws IllegalArgumentException {
            if (socket == null) {
                throw new IllegalArgumentException("Socket may not be null");
            }
            // Any SSLSocket counts as secure and any plain socket does not.
            return socket instanceof SSLSocket;
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            // Lays TLS over a socket that is already connected, such as a tunnel through a proxy.
            // autoClose decides whether closing the TLS socket also closes the one beneath.
            Socket sslSocket = configureSocket(delegate.createSocket(socket, host, port, autoClose));
            verifyHostname(sslSocket, host);
            return sslSocket;
        }
    }
}
