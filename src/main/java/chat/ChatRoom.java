/*
 * An empty interface for a chat room that declares no methods.
 */
package chat;

public interface ChatRoom {
}
