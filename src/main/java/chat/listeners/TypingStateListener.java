/*
 * Typing start and stop listener keyed by a string id and user id.
 */
package chat.listeners;

public interface TypingStateListener {
    void processUserIsTyping(String id, Integer userId);
    void processUserStopTyping(String id, Integer userId);
}
