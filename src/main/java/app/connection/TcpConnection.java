/*
 * Wraps the Smack XMPP TCP connection behind the TransportConnection interface, always reporting
 * it as persistent and reconnectable; the configuration passes straight through.
 */
package app.connection;

import app.transport.TransportConnection;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

public class TcpConnection extends XMPPTCPConnection implements TransportConnection {

    public TcpConnection(XMPPTCPConnectionConfiguration configuration) {
        super(configuration);
    }

    @Override
    public boolean isPersistent() {
        return true;
    }

    @Override
    public boolean isReconnectable() {
        return true;
    }
}
