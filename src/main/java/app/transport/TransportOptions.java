/*
 * Holds the host, port, service name, socket factory and security flag for a connection. The
 * defaults are localhost on port 5222 with security enabled. Each with... setter returns self(),
 * so chained calls on a subclass keep the subclass type.
 */
package app.transport;

import javax.net.SocketFactory;

import org.jxmpp.jid.DomainBareJid;
import org.jxmpp.jid.impl.JidCreate;

public abstract class TransportOptions<T> {
    private String host = "localhost";
    private int port = 5222;
    private DomainBareJid serviceName = JidCreate.domainBareFromOrThrowUnchecked("localhost");
    private SocketFactory socketFactory;
    private boolean securityEnabled = true;

    protected abstract T self();

    public T withHost(String host) {
        this.host = host;
        return self();
    }

    public T withPort(int port) {
        this.port = port;
        return self();
    }

    public T withServiceName(String serviceName) {
        // An invalid domain name throws an unchecked exception here, when the options are set up,
        // rather than later at connect time.
        this.serviceName = JidCreate.domainBareFromOrThrowUnchecked(serviceName);
        return self();
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public DomainBareJid getServiceName() {
        return serviceName;
    }

    public SocketFactory getSocketFactory() {
        return socketFactory;
    }

    public boolean isSecurityEnabled() {
        return securityEnabled;
    }
}
