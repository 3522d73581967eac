/*
 * Presence listener keyed by a string id rather than a ChatService.
 */
package chat.listeners;

import com.quickblox.chat.model.QBPresence;

public interface PresenceUpdateListener {
    void processPresence(String id, QBPresence qbPresence);
}
