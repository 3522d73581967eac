/*
 * Listener receiving a ConnectionState together with a connectionClosed boolean.
 */
package chat.listeners;

import chat.ConnectionState;

public interface ConnectionStateListener {
    void processConnectionState(ConnectionState connectionState, boolean connectionClosed);
}
