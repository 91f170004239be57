// Stand-in for the SmartIce forwarding server that com.seldarex.smartice.SITcpClient talks to: its framed protocol over TCP on 127.0.0.1.
package smartice.stub;

import com.seldarex.smartice.IntegerHolder;
import com.seldarex.smartice.SIMsg1;
import com.seldarex.smartice.SIMsg1Extend;
import com.seldarex.smartice.SIProtocolMgr;
import com.seldarex.smartice.SITcpClient;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every frame ends with a 0 byte. From a client: "$:app" registers it under its app id, "@" is a
 * heartbeat, "!" says goodbye; any other frame is an SIProtocolMgr packet. A call (action 1) goes to
 * the app that its message names under "Smartice.Forword.App" (call_app), else to the app of its head;
 * that client's callback answers (action 2), and the answer goes back to the caller under the caller's
 * call id. A call for an app that is not connected is answered at once with "Smartice.Forword.CallFail".
 * {@link #drop} sends the frame "#", with which the server tells a client to disconnect.
 */
public final class SmartIceServer {

    private static final String FORWARD_APP = "Smartice.Forword.App";

    /** A connected client. */
    private static final class Client {
        final Socket socket;
        String app = "";

        Client(Socket socket) {
            this.socket = socket;
        }

        synchronized void send(byte[] frame, int len) throws IOException {
            OutputStream out = socket.getOutputStream();
            out.write(frame, 0, len);
            out.flush();
        }
    }

    /** A call handed to another client: who asked, under which call id. */
    private static final class Pending {
        final Client caller;
        final String callId;

        Pending(Client caller, String callId) {
            this.caller = caller;
            this.callId = callId;
        }
    }

    private final ServerSocket server;
    private final Map<String, Client> apps = new ConcurrentHashMap<String, Client>();
    private final Map<String, Pending> pending = new ConcurrentHashMap<String, Pending>();
    private final Map<String, Integer> heartbeats = new ConcurrentHashMap<String, Integer>();

    private SmartIceServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(this::accept, "smartice-accept");
        accept.setDaemon(true);
        accept.start();
    }

    /** Listens on 127.0.0.1 (port 0 = any free port). */
    public static SmartIceServer start(int port) throws IOException {
        return new SmartIceServer(port);
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Heartbeats received from the app's clients. */
    public int heartbeats(String app) {
        Integer n = heartbeats.get(app);
        return n == null ? 0 : n;
    }

    /** Tells the app's client to disconnect; false if it is not connected. */
    public boolean drop(String app) {
        Client c = apps.get(app);
        if (c == null) {
            return false;
        }
        try {
            c.send(new byte[] {'#', 0}, 2);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void stop() {
        try {
            server.close();
            for (Client c : apps.values()) {
                c.socket.close();
            }
        } catch (IOException e) {
            // closing anyway
        }
    }

    /** Port from args[0] (default 20000, the client's); serves until killed. */
    public static void main(String[] args) throws IOException {
        SmartIceServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 20000);
        System.out.println("SmartIce stand-in on 127.0.0.1:" + s.port());
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Client c = new Client(server.accept());
                Thread t = new Thread(() -> serve(c), "smartice-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Client c) {
        try (InputStream in = new BufferedInputStream(c.socket.getInputStream())) {
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != -1; ) {
                if (b != 0) {
                    frame.write(b);
                } else if (!frame(c, frame.toByteArray())) {
                    break;
                } else {
                    frame.reset();
                }
            }
        } catch (IOException e) {
            // the client is gone
        } finally {
            apps.remove(c.app, c);
            try {
                c.socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /** Handles one frame; false when the client said goodbye. */
    private boolean frame(Client c, byte[] f) throws IOException {
        String text = new String(f, StandardCharsets.ISO_8859_1);
        if (text.startsWith("$:")) {
            c.app = text.substring(2);
            apps.put(c.app, c);
        } else if (text.equals("@")) {
            heartbeats.merge(c.app, 1, Integer::sum);
        } else if (text.equals("!")) {
            return false;
        } else {
            SIMsg1Extend ext = new SIMsg1Extend();
            SIMsg1 msg = new SIMsg1();
            if (SIProtocolMgr.get_msg_from_packet(f, f.length, ext, msg) == 0) {
                packet(c, ext, msg);
            }
        }
        return true;
    }

    private void packet(Client c, SIMsg1Extend ext, SIMsg1 msg) throws IOException {
        if (ext.c_action == 1) {
            Map<String, String> ms = msg.m.m1.ms;
            String app = ms != null && ms.containsKey(FORWARD_APP) ? ms.get(FORWARD_APP) : ext.str_app_id;
            Client to = apps.get(app);
            if (to == null) {
                SIMsg1 fail = new SIMsg1();
                fail.m.m1.ms = new HashMap<String, String>();
                fail.m.m1.ms.put(SITcpClient.SI_CALL_ERROR, SITcpClient.SI_CALL_ERROR_DETAIL_CALLAPP_FAIL);
                send(c, 2, ext.str_call_id, fail);
                return;
            }
            String id = UUID.randomUUID().toString();
            pending.put(id, new Pending(c, ext.str_call_id));
            send(to, 1, id, msg);
        } else if (ext.c_action == 2) {
            Pending p = pending.remove(ext.str_call_id);
            if (p != null) {
                send(p.caller, 2, p.callId, msg);
            }
        }
    }

    private void send(Client to, int action, String callId, SIMsg1 msg) throws IOException {
        SIMsg1Extend ext = new SIMsg1Extend();
        ext.c_action = (byte) action;
        ext.str_call_id = callId;
        ext.str_app_id = to.app;
        IntegerHolder len = new IntegerHolder(0);
        byte[] frame = SIProtocolMgr.make_packet_from_msg(ext, msg, len);
        to.send(frame, len.value);
    }
}
