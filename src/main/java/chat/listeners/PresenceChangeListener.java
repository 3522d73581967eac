/*
 * Presence listener given both the ChatService and the received QBPresence.
 */
package chat.listeners;

import com.quickblox.chat.model.QBPresence;

import chat.ChatService;

public interface PresenceChangeListener {
    void processPresence(ChatService chatService, QBPresence qbPresence);
}
