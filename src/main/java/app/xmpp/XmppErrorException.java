/*
 * Wraps an XMPP stanza error as a checked exception whose message is the error's condition text.
 */
package app.xmpp;

import org.jivesoftware.smack.packet.StanzaError;

public class XmppErrorException extends Exception {

    public XmppErrorException(StanzaError e) {
        super(e.getConditionText());
    }
}
