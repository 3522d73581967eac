/*
 * Makes TLS sockets whose connect timeout and certificate handling come from setters called before
 * use. tlsFactory builds a fresh SSLContext for each socket, so a setter change affects only
 * sockets made after it. The host-and-port overloads go through connect, which binds when a local
 * address is given, connects with the timeout and closes the socket if either step fails.
 */
package app.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * TLS socket factory. The timeout, in seconds, bounds connecting; with certificate checking off,
 * any server certificate is accepted.
 */
public class ConfigurableSocketFactory extends SocketFactory {
    /**
     * In seconds. The default of 0 is passed on as a zero connect timeout, which Socket treats as
     * no limit.
     */
    private int timeout;
    private boolean checkCertificates = true;

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setCheckCertificates(boolean checkCertificates) {
        this.checkCertificates = checkCertificates;
    }

    private SocketFactory tlsFactory() throws IOException {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // A null trust manager array makes the context use the platform's default trust
            // managers.
            context.init(null, checkCertificates ? null : new TrustManager[] { new AcceptAllTrustManager() }, null);
            return context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private Socket connect(InetSocketAddress remote, InetSocketAddress local) throws IOException {
        Socket socket = createSocket();
        try {
            if (local != null) {
                socket.bind(local);
            }
            // Seconds to milliseconds: a timeout of 15 gives 15000 ms.
            socket.connect(remote, timeout * 1000);
        } catch (IOException e) {
            // Closed here because the caller never receives the socket when binding or connecting
            // throws.
            socket.close();
            throw e;
        }
        return socket;
    }

    @Override
    public Socket createSocket() throws IOException {
        // Returns an unconnected socket; the overloads below connect it.
        return tlsFactory().createSocket();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return connect(new InetSocketAddress(host, port), null);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return connect(new InetSocketAddress(host, port), new InetSocketAddress(localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return connect(new InetSocketAddress(host, port), null);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return connect(new InetSocketAddress(address, port), new InetSocketAddress(localAddress, localPort));
    }

    private static class AcceptAllTrustManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
