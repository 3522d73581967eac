/*
 * Room-typed listener told, per chat message, whether it was sent or failed.
 */
package chat.listeners;

import com.quickblox.chat.model.QBChatMessage;

import chat.ChatRoom;

public interface MessageStatusListener<T extends ChatRoom> {
    void processMessageSent(T chatRoom, QBChatMessage qbChatMessage);
    void processMessageFailed(T chatRoom, QBChatMessage qbChatMessage);

}
