// Stand-in for the QuickBlox chat server (XMPP, which can't be had here): a small XMPP server over TLS
// on this machine that does only what the app's Smack client asks of it: the stream and its features,
// SASL PLAIN against its users' passwords, the resource bind, an answer to each iq, and messages
// routed between its users (each one kept; one for a user who is away waits for the user's presence). Its certificate is a self-signed one (data/chat/server.p12).
package stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ChatServer {

    public static final String DOMAIN = "localhost";
    private static final Pattern ATTRIBUTE = Pattern.compile("\\s([\\w:]+)=['\"]([^'\"]*)['\"]");

    private final ServerSocket server;
    /** Each user's password, by user name. */
    private final Map<String, String> users;
    /** The connected users' streams, by user name. */
    private final Map<String, OutputStream> online = new ConcurrentHashMap<>();
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();
    /** The messages kept for each user until the user is online. */
    private final Map<String, List<String>> offline = new ConcurrentHashMap<>();
    /** Every message routed: from, to, body. */
    public final List<String[]> messages = new CopyOnWriteArrayList<>();

    public ChatServer(Map<String, String> users, Path keyStore) throws IOException {
        this.users = users;
        try {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(keyStore)) {
                keys.load(in, "stubchat".toCharArray());
            }
            KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            managers.init(keys, "stubchat".toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(managers.getKeyManagers(), null, null);
            server = tls.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    sockets.add(socket);
                    Thread session = new Thread(() -> serve(socket));
                    session.setDaemon(true);
                    session.start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** The server goes away: no new connections, and the open ones break off without a closing stream. */
    public void stop() throws IOException {
        server.close();
        for (Socket socket : sockets) {
            socket.close();
        }
        online.clear();
    }

    /** A message from one user to another, delivered when the other is online, and kept. */
    public void send(String from, String to, String body) throws IOException {
        messages.add(new String[] {from, to, body});
        offline.computeIfAbsent(to, u -> new CopyOnWriteArrayList<>()).add("<message type='chat' id='m" + messages.size() + "' from='" + from
                + "@" + DOMAIN + "/chat' to='" + to + "@" + DOMAIN + "'><body>" + escape(body) + "</body></message>");
        deliver(to);
    }

    private synchronized void deliver(String user) throws IOException {
        OutputStream out = online.get(user);
        List<String> waiting = offline.remove(user);
        for (String message : out == null || waiting == null ? List.<String>of() : waiting) {
            write(out, message);
        }
        if (out == null && waiting != null) {
            offline.put(user, waiting);
        }
    }

    private void serve(Socket socket) {
        String user = null;
        try (InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
            String stanza;
            while ((stanza = next(in)) != null) {
                if (stanza.startsWith("<stream:stream")) {
                    write(out, "<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' id='s"
                            + System.nanoTime() + "' from='" + DOMAIN + "' version='1.0'><stream:features>" + (user == null
                            ? "<mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>PLAIN</mechanism></mechanisms>"
                            : "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/>") + "</stream:features>");
                } else if (stanza.startsWith("<auth")) {
                    String[] plain = new String(Base64.getDecoder().decode(text(stanza)), StandardCharsets.UTF_8).split("\u0000");
                    if (plain.length == 3 && plain[2].equals(users.get(plain[1]))) {
                        user = plain[1];
                        write(out, "<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>");
                    } else {
                        write(out, "<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/></failure>");
                    }
                } else if (stanza.startsWith("<iq") && user != null) {
                    Map<String, String> iq = attributes(stanza);
                    String answer = "";
                    if (stanza.contains("urn:ietf:params:xml:ns:xmpp-bind")) {
                        String resource = stanza.contains("<resource>") ? stanza.replaceAll("(?s).*<resource>(.*)</resource>.*", "$1") : "chat";
                        answer = "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><jid>" + user + "@" + DOMAIN + "/" + resource + "</jid></bind>";
                        online.put(user, out);
                    } else if (stanza.contains("jabber:iq:roster")) {
                        answer = "<query xmlns='jabber:iq:roster'/>";
                    }
                    if ("get".equals(iq.get("type")) || "set".equals(iq.get("type"))) {
                        write(out, "<iq type='result' id='" + iq.get("id") + "' to='" + user + "@" + DOMAIN + "'>" + answer + "</iq>");
                    }
                } else if (stanza.startsWith("<presence") && user != null && online.containsKey(user)) {
                    // the user is available: what came while away is delivered
                    deliver(user);
                } else if (stanza.startsWith("<message") && user != null && stanza.contains("<body>")) {
                    send(user, attributes(stanza).get("to").replaceAll("@.*", ""), unescape(text(stanza.replaceAll("(?s).*(<body>.*</body>).*", "$1"))));
                } else if (stanza.startsWith("</stream:stream")) {
                    write(out, "</stream:stream>");
                    break;
                }
            }
        } catch (IOException | RuntimeException e) {
            // the client went away
        } finally {
            if (user != null) {
                online.remove(user);
            }
        }
    }

    /** The next top-level element of the stream (a stream's opening tag on its own), or null at its end. */
    private static String next(InputStream in) throws IOException {
        StringBuilder element = new StringBuilder();
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        int depth = 0;
        int c;
        while ((c = in.read()) != -1) {
            bytes.write(c);
            if (c != '>') {
                continue;
            }
            String tag = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            bytes.reset();
            element.append(tag);
            String open = tag.substring(tag.indexOf('<'));
            if (open.startsWith("<?")) {
                element.setLength(0);
            } else if (open.startsWith("<stream:stream") || open.startsWith("</stream:stream")) {
                return open;
            } else if (open.startsWith("</")) {
                depth--;
            } else if (!open.endsWith("/>")) {
                depth++;
            }
            if (depth == 0 && element.length() > 0) {
                return element.toString().trim();
            }
        }
        return null;
    }

    private static Map<String, String> attributes(String stanza) {
        Map<String, String> found = new java.util.HashMap<>();
        Matcher m = ATTRIBUTE.matcher(stanza.substring(0, stanza.indexOf('>')));
        while (m.find()) {
            found.put(m.group(1), m.group(2));
        }
        return found;
    }

    /** The text inside an element of no children. */
    private static String text(String element) {
        return element.substring(element.indexOf('>') + 1, element.lastIndexOf('<'));
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String unescape(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    private static void write(OutputStream out, String xml) throws IOException {
        synchronized (out) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }
}
