// The e-learning server stand-in's XMPP service: runs Debian's prosody (the real XMPP server, not a stand-in) as a child process on loopback, TLS required.
package elearning.stub;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.xdata.form.FillableForm;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Collection;
import java.util.Map;

/**
 * prosody with the domain {@link #DOMAIN} and a conference (MUC) service for the chat groups, on a
 * free 127.0.0.1 port, unprivileged, with its config, data and log under target/xmpp/&lt;port&gt;/. It requires
 * TLS, with a self-signed certificate for the domain (see certificate()); this JVM's TLS clients (the app's
 * and the ones here) trust it through the standard javax.net.ssl.trustStore setting, which points at it.
 * The accounts are given (user name and password); one more, the platform's own ({@link #PLATFORM},
 * a server admin), is signed in here: it owns the group rooms, sets who may enter them and sends the
 * group admin messages.
 */
final class XmppService {

    static final String DOMAIN = "localhost";
    static final String PLATFORM = "elearning";
    private static final String STORE_PASSWORD = "xmppstore";

    private final int port;
    private final Process prosody;
    private XMPPTCPConnection platform;

    private XmppService(int port, Process prosody) {
        this.port = port;
        this.prosody = prosody;
    }

    /** Starts prosody with these accounts (user name to password) and signs the platform in. */
    static XmppService start(Map<String, String> accounts, String platformPassword) throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = free.getLocalPort();
        }
        File dir = new File("target/xmpp/" + port).getAbsoluteFile();
        File accountDir = new File(dir, "data/" + DOMAIN + "/accounts");
        new File(dir, "certs").mkdirs();
        accountDir.mkdirs();
        certificate(new File(dir, "certs"));
        write(new File(accountDir, PLATFORM + ".dat"), account(platformPassword));
        for (Map.Entry<String, String> a : accounts.entrySet()) {
            write(new File(accountDir, a.getKey() + ".dat"), account(a.getValue()));
        }
        File config = new File(dir, "prosody.cfg.lua");
        write(config, "admins = { \"" + PLATFORM + "@" + DOMAIN + "\" }\n"
                + "modules_enabled = { \"roster\"; \"saslauth\"; \"tls\"; \"disco\" }\n"
                + "modules_disabled = { \"s2s\"; \"s2s_auth_certs\"; \"posix\" }\n"
                + "data_path = \"" + dir + "/data\"\n"
                + "certificates = \"" + dir + "/certs\"\n"
                + "log = { info = \"" + dir + "/prosody.log\"; error = \"" + dir + "/prosody.err\" }\n"
                + "interfaces = { \"127.0.0.1\" }\n"
                + "c2s_ports = { " + port + " }\n"
                + "authentication = \"internal_plain\"\n"
                + "c2s_require_encryption = true\n"
                + "VirtualHost \"" + DOMAIN + "\"\n"
                + "Component \"conference." + DOMAIN + "\" \"muc\"\n");
        Process p = new ProcessBuilder("prosody", "--config", config.getPath(), "-F").redirectErrorStream(true)
                .redirectOutput(new File(dir, "prosody.out")).start();
        XmppService service = new XmppService(port, p);
        try {
            for (long end = System.currentTimeMillis() + 15000; !listening(port); Thread.sleep(50)) {
                if (!p.isAlive() || System.currentTimeMillis() > end) {
                    throw new IOException("prosody did not start, see " + dir + "/prosody.out");
                }
            }
            service.platform = service.connect(PLATFORM, platformPassword, "server");
            return service;
        } catch (Exception e) {
            service.stop();
            throw e;
        }
    }

    /**
     * A self-signed certificate for the domain and its conference service, made by the JDK's keytool into a
     * PKCS12 store: prosody reads it as certs/DOMAIN.crt and .key, and this JVM's TLS clients trust the store.
     * The first start in the JVM makes it; later ones reuse it, as a TLS provider (Conscrypt, which Robolectric
     * installs) keeps the default trust that it loaded first.
     */
    private static void certificate(File certs) throws Exception {
        File trusted = new File(System.getProperty("javax.net.ssl.trustStore", ""));
        boolean reuse = trusted.getName().equals(DOMAIN + ".p12") && trusted.isFile();
        File store = reuse ? trusted : new File(certs, DOMAIN + ".p12");
        if (!reuse) {
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", DOMAIN, "-keyalg", "RSA", "-keysize", "2048", "-validity", "7",
                    "-dname", "CN=" + DOMAIN, "-ext", "SAN=dns:" + DOMAIN + ",dns:conference." + DOMAIN,
                    "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", STORE_PASSWORD)
                    .redirectErrorStream(true).redirectOutput(new File(certs, "keytool.out")).start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed, see " + certs + "/keytool.out");
            }
            System.setProperty("javax.net.ssl.trustStore", store.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, STORE_PASSWORD.toCharArray());
        }
        write(new File(certs, DOMAIN + ".crt"), pem("CERTIFICATE", ks.getCertificate(DOMAIN).getEncoded()));
        write(new File(certs, DOMAIN + ".key"), pem("PRIVATE KEY", ks.getKey(DOMAIN, STORE_PASSWORD.toCharArray()).getEncoded()));
    }

    private static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }

    /** An account of prosody's internal_plain store. */
    private static String account(String password) {
        return "return {\n\t[\"password\"] = \"" + password + "\";\n};\n";
    }

    private static void write(File f, String text) throws IOException {
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static boolean listening(int port) {
        try (Socket s = new Socket(InetAddress.getByName("127.0.0.1"), port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The host name the login hands out: 127.0.0.1:port. */
    String host() {
        return "127.0.0.1:" + port;
    }

    static String jid(String user) {
        return user + "@" + DOMAIN;
    }

    /** A signed-in connection of this account, as any XMPP client makes it. */
    XMPPTCPConnection connect(String user, String password, String resource) throws Exception {
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setXmppDomain(DOMAIN)
                .setHost("127.0.0.1").setPort(port).setUsernameAndPassword(user, password).setResource(resource)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required).build());
        c.connect();
        c.login();
        return c;
    }

    private MultiUserChat room(String id) throws Exception {
        return MultiUserChatManager.getInstanceFor(platform).getMultiUserChat(JidCreate.entityBareFrom(id + "@conference." + DOMAIN));
    }

    /** Makes the group's room: persistent, members only, with its owner and members. */
    synchronized void createRoom(String id, String name, String desc, String owner, Collection<String> members) throws Exception {
        MultiUserChat room = room(id);
        MultiUserChat.MucCreateConfigFormHandle created = room.createOrJoin(Resourcepart.from(PLATFORM));
        if (created != null) {
            created.makeInstant();
        }
        FillableForm form = room.getConfigurationForm().getFillableForm();
        form.setAnswer("muc#roomconfig_persistentroom", true);
        form.setAnswer("muc#roomconfig_membersonly", true);
        form.setAnswer("muc#roomconfig_roomname", name);
        form.setAnswer("muc#roomconfig_roomdesc", desc);
        room.sendConfigurationForm(form);
        room.grantOwnership(JidCreate.from(jid(owner)));
        for (String m : members) {
            if (!m.equals(owner)) {
                room.grantMembership(JidCreate.from(jid(m)));
            }
        }
        room.leave();
    }

    /** The user may enter the group's room from now on. */
    synchronized void grantMembership(String id, String user) throws Exception {
        room(id).grantMembership(JidCreate.from(jid(user)));
    }

    /** The group's room takes a new name or description (null keeps the one it has). */
    synchronized void configureRoom(String id, String name, String desc) throws Exception {
        MultiUserChat room = room(id);
        FillableForm form = room.getConfigurationForm().getFillableForm();
        if (name != null) {
            form.setAnswer("muc#roomconfig_roomname", name);
        }
        if (desc != null) {
            form.setAnswer("muc#roomconfig_roomdesc", desc);
        }
        room.sendConfigurationForm(form);
    }

    /** A chat message from the platform; prosody keeps it for a user who is not signed in. */
    synchronized void send(String user, String body) throws Exception {
        platform.sendStanza(platform.getStanzaFactory().buildMessageStanza().to(JidCreate.from(jid(user)))
                .ofType(Message.Type.chat).setBody(body).build());
    }

    void stop() {
        if (platform != null) {
            platform.disconnect();
        }
        prosody.destroy();
        try {
            prosody.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
