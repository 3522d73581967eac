/*
 * Builds Smack XMPP TCP connections from a ConnectionOptions instance, serving as the
 * ConnectionProvider for TcpConnection. createConnection passes the options' host, port, service
 * name, security mode, socket factory and optional SSL context to an
 * XMPPTCPConnectionConfiguration builder. It then copies the stream management settings onto the
 * new connection. A null options object is replaced with defaults on first use, and getOptions
 * returns that same object.
 */
package app.connection;

import app.net.ConfigurableSocketFactory;
import app.transport.ConnectionProvider;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.sm.predicates.ForEveryStanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

public class ConnectionFactory implements ConnectionProvider<TcpConnection, ConnectionOptions> {
    private ConnectionOptions config;

    public ConnectionFactory(ConnectionOptions config) {
        this.config = config;
    }

    /**
     * Enabled security maps to ifpossible, so TLS is used when the server offers it and the stream
     * stays plain otherwise; disabled turns TLS off.
     */
    private ConnectionConfiguration.SecurityMode securityMode() {
        return config.isSecurityEnabled() ? ConnectionConfiguration.SecurityMode.ifpossible
                : ConnectionConfiguration.SecurityMode.disabled;
    }

    private SocketFactory socketFactory() {
        SocketFactory f;
        // Only a factory built here gets the timeout and certificate-check options; a supplied
        // factory is used as it is.
        if (config.getSocketFactory() == null) {
            f = new ConfigurableSocketFactory();
            ((ConfigurableSocketFactory) f).setTimeout(config.getTimeout());
            ((ConfigurableSocketFactory) f).setCheckCertificates(config.isCheckCertificates());
        } else {
            f = config.getSocketFactory();
        }
        return f;
    }

    @Override
    public TcpConnection createConnection() {
        // This must run before securityMode() and socketFactory(), which both read config.
        if (config == null) {
            config = new ConnectionOptions();
        }
        XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder()
                .setPort(config.getPort())
                .setHost(config.getHost())
                .setServiceName(config.getServiceName())
                .setSecurityMode(securityMode())
                .setSocketFactory(socketFactory());

        SSLContext ctx = config.getSslContext();
        if (ctx != null) {
            builder.setCustomSSLContext(ctx);
        }

        TcpConnection connection = new TcpConnection(builder.build());
        connection.setUseStreamManagement(config.isUseStreamManagement());
        connection.setUseStreamManagementResumption(config.isUseStreamManagementResumption());
        // Zero, the default, leaves the connection's own resumption time untouched.
        if (config.getPreferredResumptionTime() > 0) {
            connection.setPreferredResumptionTime(config.getPreferredResumptionTime());
        }
        // Asks the server for a stream management acknowledgement after every stanza sent.
        connection.addRequestAckPredicate(ForEveryStanza.INSTANCE);
        return connection;
    }

    @Override
    public ConnectionOptions getOptions() {
        return config;
    }
}
