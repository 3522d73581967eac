/*
 * Listener for incoming and sent chat messages, each reported with a string id.
 */
package chat.listeners;

import com.quickblox.chat.model.QBChatMessage;

public interface ChatMessageListener {
    void processIncomingMessage(String id, QBChatMessage message);
    void processSentMessage(String id, QBChatMessage message);
}
