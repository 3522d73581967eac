/*
 * Single-method listener that receives a ChatService for a connection event.
 */
package chat.listeners;

import chat.ChatService;

public interface ConnectionListener {
    void processConnectionEvent(ChatService chatService);
}
