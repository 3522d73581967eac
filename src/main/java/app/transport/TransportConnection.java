/*
 * Tells whether a transport connection persists and whether it can reconnect.
 */
package app.transport;

public interface TransportConnection {
    boolean isPersistent();

    boolean isReconnectable();
}
