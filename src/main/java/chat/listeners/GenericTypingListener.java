/*
 * Typing start and stop listener, generic over the ChatRoom subtype, given the user id.
 */
package chat.listeners;

import chat.ChatRoom;

public interface GenericTypingListener <T extends ChatRoom> {
    void processUserIsTyping(T chatRoom, Integer userId);
    void processUserStopTyping(T chatRoom, Integer userId);
}
