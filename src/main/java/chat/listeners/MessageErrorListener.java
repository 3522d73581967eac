/*
 * Room-typed listener taking a chat message, with an error variant that also receives an
 * XmppErrorException.
 */
package chat.listeners;

import com.quickblox.chat.model.QBChatMessage;

import chat.ChatRoom;

import app.xmpp.XmppErrorException;

public interface MessageErrorListener<T extends ChatRoom> {
    void processError(T chatRoom, XmppErrorException error, QBChatMessage qbChatMessage);
    void processMessage(T chatRoom, QBChatMessage qbChatMessage);
}
