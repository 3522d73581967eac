/*
 * Opens an XMPP connection when the screen is bound and logs in on a background thread. Chat
 * stanzas from the configured opponent become left-side bubbles. The member's text goes out as a
 * chat stanza and becomes a right-side bubble once the send returns. Connecting, sending and
 * disconnecting each run on their own thread, while bubbles and the connection-lost field are
 * posted to the activity's handler. A failed login, a failed send and a connection closed on error
 * all go through processConnectionState.
 */
package app.screens;

import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.ActionParser;
import com.gardafen.members.sdk.utils.SdkUtils;
import com.gardafen.members.sdk.views.ChatBubble;
import com.quickblox.chat.model.QBChatMessage;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.filter.MessageWithBodiesFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONObject;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

import app.base.ChatPromptScreen;
import app.connection.ConnectionFactory;
import app.connection.ConnectionOptions;
import chat.ConnectionState;
import chat.listeners.ChatMessageListener;
import chat.listeners.ConnectionStateListener;

/**
 * The QuickBlox chat screen: a chat over XMPP with the user that the screen data names, on the
 * chat server that it names. Messages that arrive show on the left, the member's own on the right,
 * and a lost connection shows the screen data's "message_connection_lost".
 */
public class QuickBloxChatScreen extends ChatPromptScreen implements ChatMessageListener, ConnectionStateListener
{
    /**
     * Created in bindScreen and then used by the stanza listener, the login thread, every send
     * thread and onStop, so bindScreen must run before any of them.
     */
    private XMPPTCPConnection connection;

    @Override
    public void bindScreen(Screen screen) {
        super.bindScreen(screen);
        // Integer.parseInt throws when chat_port is absent (data returns null) or not a number, so
        // bindScreen stops before any connection exists. Certificates are checked unless
        // chat_check_certificates is exactly "false"; a missing key keeps the checks on.
        ConnectionOptions options = new ConnectionOptions()
                .withHost(data("chat_host"))
                .withPort(Integer.parseInt(data("chat_port")))
                .withServiceName(data("chat_domain"))
                .withCheckCertificates(!"false".equals(data("chat_check_certificates")));
        connection = new ConnectionFactory(options).createConnection();
        // Runs on a connection thread, not the main thread; the filter passes only message stanzas
        // that carry a body, which is why the cast to Message below holds.
        connection.addAsyncStanzaListener(stanza -> {
            try {
                // The sender is compared as a bare JID, so "user@host/phone" matches an opponent
                // of "user@host". A stanza without a sender, or an opponent value that is not a
                // valid JID, is dropped.
                if (stanza.getFrom() == null
                        || !JidCreate.entityBareFrom(data("chat_opponent")).equals(stanza.getFrom().asBareJid())) {
                    return;
                }
            } catch (XmppStringprepException e) {
                return;
            }
            // Only the body is copied into the QBChatMessage handed on to the ChatMessageListener
            // method.
            QBChatMessage received = new QBChatMessage();
            received.setBody(((Message) stanza).getBody());
            processIncomingMessage(stanza.getFrom().toString(), received);
        }, MessageWithBodiesFilter.INSTANCE);
        // Only a close on error is reported, with connectionClosed true; the disconnect started by
        // onStop reports nothing.
        connection.addConnectionListener(new AbstractConnectionListener() {
            @Override
            public void connectionClosedOnError(Exception e) {
                processConnectionState(ConnectionState.DISCONNECTED, true);
            }
        });
        // connect and login block, so they run off the main thread; a failure in either reports
        // DISCONNECTED with connectionClosed false.
        new Thread(() -> {
            try {
                connection.connect().login(data("chat_user"), data("chat_password"));
            } catch (Exception e) {
                processConnectionState(ConnectionState.DISCONNECTED, false);
            }
        }).start();
    }

    @Override
    public void onStop() {
        // popped for good: the connection, its threads and listeners end
        new Thread(connection::disconnect).start();
        // super.onStop runs at once, without waiting for the disconnect thread.
        super.onStop();
    }

    /**
     * Returns the screen data value as text, or null when the key is absent; callers building a
     * JID or port from it get that null.
     */
    private String data(String key) {
        Object value = SdkUtils.getScreenDataValue(screen, key);
        return value == null ? null : value.toString();
    }

    @Override
    protected void submitMessage(String message) {
        // Null, empty or whitespace-only text sends nothing and leaves the input untouched.
        if (message == null || message.trim().isEmpty()) {
            return;
        }
        QBChatMessage sent = new QBChatMessage();
        sent.setBody(message);
        // The send runs on its own thread while clearInput empties the input right away, so the
        // text leaves the field even when the send later fails.
        new Thread(() -> {
            try {
                Message stanza = new Message(JidCreate.entityBareFrom(data("chat_opponent")), Message.Type.chat);
                stanza.setBody(message);
                connection.sendStanza(stanza);
                // The own bubble appears only after sendStanza returns without throwing.
                processSentMessage(data("chat_opponent"), sent);
            } catch (Exception e) {
                // Any failure, such as an invalid opponent JID or a send error, reports
                // DISCONNECTED; connectionClosed tells whether the connection has also dropped.
                processConnectionState(ConnectionState.DISCONNECTED, !connection.isConnected());
            }
        }).start();
        clearInput();
    }

    @Override
    public void processIncomingMessage(String id, QBChatMessage message) {
        // Called on the listener thread, so the bubble is posted to the handler; the id is not
        // used.
        activity.getHandler().post(() -> addBubble(message.getBody(), false));
    }

    @Override
    public void processSentMessage(String id, QBChatMessage message) {
        activity.getHandler().post(() -> addBubble(message.getBody(), true));
    }

    @Override
    public void processConnectionState(ConnectionState connectionState, boolean connectionClosed) {
        // The connection-lost message appears only when it is a JSON object in the screen data.
        // Each DISCONNECTED report appends another copy.
        Object object = SdkUtils.getScreenDataValue(screen, "message_connection_lost");
        if (connectionState == ConnectionState.DISCONNECTED && object instanceof JSONObject) {
            activity.getHandler().post(() -> addFieldView(contentLayout, -1, ActionParser.parseField((JSONObject) object, null, false, null, null)));
        }
    }

    /**
     * Bubbles carrying TDFieldOptionRight are the ones placed on the right.
     */
    private void addBubble(String text, boolean own) {
        Field2 bubble = new Field2();
        bubble.type = ChatBubble.bubbleTypeName;
        bubble.text = text;
        if (own) {
            bubble.params.add("TDFieldOptionRight");
        }
        // above the prompt, which stays at the end
        addFieldView(contentLayout, -1, bubble);
        // Keeps the newest bubble in view after it is added.
        scheduleScrollToBottom();
    }
}
