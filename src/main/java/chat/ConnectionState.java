/*
 * The two states a chat connection can be in: connected or disconnected.
 */
package chat;

public enum ConnectionState {
    CONNECTED,
    DISCONNECTED
}
