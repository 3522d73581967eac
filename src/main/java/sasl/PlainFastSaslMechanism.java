package sasl;

import javax.security.auth.callback.CallbackHandler;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smack.sasl.packet.SaslStreamElements;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smack.util.stringencoder.Base64;

/**
 * SASL PLAIN_FAST mechanism.
 */
public class PlainFastSaslMechanism extends SASLMechanism {

    private String buildPasswordXml(String username, String password, String resource) {
        XmlStringBuilder xml = new XmlStringBuilder();
        xml.halfOpenElement("password")
                .rightAngleBracket()
                .append(Base64.encode("\u0000" + username + "\u0000" + password))
                .closeElement("password");
        xml.halfOpenElement("resource")
                .rightAngleBracket()
                .append(resource)
                .closeElement("resource");
        return xml.toString();
    }

    @Override
    protected void authenticateInternal(CallbackHandler cbh) throws SmackException
    {
        throw new UnsupportedOperationException("CallbackHandler not (yet) supported");
    }

    @Override
    protected void authenticate() throws SmackException
    {
        String authenticationText = buildPasswordXml(authenticationId, password, ((XMPPTCPConnection)connection).getResource());
        connection.send(new SaslStreamElements.AuthMechanism(getName(), authenticationText));
    }

    protected PlainFastSaslMechanism createMechanism() {
        return new PlainFastSaslMechanism();
    }

    @Override
    public void checkIfSuccessfulOrThrow() throws SmackException
    {
        // Do nothing here.
    }

    @Override
    protected byte[] getAuthenticationText() throws SmackException
    {
        return new byte[0];
    }

    @Override
    protected void authenticateInternal() throws SmackException
    {
        //Do nothing here!
    }

    @Override
    public String getName() {
        return "PLAIN_FAST";
    }

    @Override
    public int getPriority() {
        return 400;
    }

    @Override
    protected SASLMechanism newInstance() {
        return createMechanism();
    }
}
