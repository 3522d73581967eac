/*
 * An empty interface for the chat service that declares no members.
 */
package chat;

public interface ChatService {
}
