/*
 * Callback pair taking an id, chat message and user id, the error variant adding an
 * XmppErrorException.
 */
package chat.listeners;

import com.quickblox.chat.model.QBChatMessage;

import app.xmpp.XmppErrorException;

public interface ChatMessageCallback {
    void processMessageSuccess(String id, QBChatMessage message, Integer userId);
    void processMessageError(String id, XmppErrorException error, QBChatMessage message, Integer userId);
}
