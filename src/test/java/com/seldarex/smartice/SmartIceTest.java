/*
 * Tests the SmartIce TCP client against a SmartIceServer started afresh on a free port for each
 * test. The tests cover calls routed to an app's callback, heartbeats, refusal of an empty app id,
 * timeouts, and recovery after a drop or a server restart. Connection changes arrive
 * asynchronously through state_notify, so tests poll with waitFor, for at most 10 seconds, before
 * acting. Each client made by client() is kept, and after the test all are disconnected before the
 * server stops.
 */
package com.seldarex.smartice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import smartice.stub.SmartIceServer;

/** The SmartIce TCP client against the stand-in server. */
public class SmartIceTest {

    /** A callback that answers each call with its name marked as handled, and keeps the state changes. */
    static class Handler extends SITCCallback {
        /**
         * Lists safe for concurrent use: the client's callbacks fill them while the polling test
         * thread reads them.
         */
        final List<SIMsg1> calls = new CopyOnWriteArrayList<SIMsg1>();
        final List<Long> states = new CopyOnWriteArrayList<Long>();

        @Override
        public SIMsg1 call(SIMsg1 msg_in, IntegerHolder i_error) {
            calls.add(msg_in);
            msg_in.m.m1.str1 = "已处理:" + msg_in.m.m1.str_name;
            i_error.value = 0;
            return msg_in;
        }

        @Override
        public SIMsg1 state_notify(long l_type, String time) {
            states.add(l_type);
            return null;
        }
    }

    private SmartIceServer server;
    private final List<SITcpClient> clients = new ArrayList<SITcpClient>();

    @Before
    public void start() throws Exception {
        server = SmartIceServer.start(0);
    }

    @After
    public void stop() {
        for (SITcpClient c : clients) {
            c.disconnect();
        }
        server.stop();
    }

    @Test
    public void callsComeBackFromTheCallbackOfTheAppCalled() {
        Handler door = new Handler();
        SITcpClient doorClient = client("door", door);
        assertEquals(0, doorClient.connect());
        // The call is made only once LOG_IN has been reported, not as soon as connect returns 0.
        waitFor(() -> door.states.contains(SITcpClient.LOG_IN));

        IntegerHolder ret = new IntegerHolder(0);
        // A client's call reaches its own callback, so the reply carries door's handled text.
        SIMsg1 reply = doorClient.call(msg("Control.Lock"), 5000, ret);
        assertEquals(0, (int) ret.value);
        assertEquals("已处理:Control.Lock", reply.m.m1.str1);

        SITcpClient panel = client("panel", new Handler());
        // Panel is never connected explicitly, yet its call_app reaches door and returns 0.
        reply = panel.call_app("door", msg("Control.Unlock"), 5000, ret);
        assertEquals(0, (int) ret.value);
        assertEquals("已处理:Control.Unlock", reply.m.m1.str1);
        // Index 1, because door's first call was Control.Lock.
        assertEquals("Control.Unlock", door.calls.get(1).m.m1.str_name);

        assertNull(panel.call_app("gate", msg("Control.Open"), 5000, ret));
        // An app id with no client behind it gives a null reply and error -4.
        assertEquals(-4, (int) ret.value);
    }

    @Test
    public void heartbeatReachesTheServer() {
        SITcpClient c = client("door", new Handler());
        assertEquals(0, c.connect());
        assertEquals(0, c.heartbeat_connect());
        // heartbeat_connect returning 0 is not enough; the test waits until the server has counted
        // exactly one heartbeat from door.
        waitFor(() -> server.heartbeats("door") == 1);
    }

    @Test
    public void emptyAppIdIsRefused() {
        SITcpClient c = client("", new Handler());
        // The empty id is refused with -100, and call gives the same code with a null reply.
        assertEquals(-100, c.connect());
        IntegerHolder ret = new IntegerHolder(0);
        assertNull(c.call(msg("Control.Lock"), 1000, ret));
        assertEquals(-100, (int) ret.value);
    }

    @Test
    public void droppedClientStaysOffUntilItReconnects() {
        Handler door = new Handler();
        SITcpClient c = client("door", door);
        assertEquals(0, c.connect());
        // drop is retried until it returns true, since the server may not yet have registered
        // door.
        waitFor(() -> server.drop("door"));
        waitFor(() -> door.states.contains(SITcpClient.LOG_OUT));
        // Once dropped, connect gives -104 until re_connect is called.
        assertEquals(-104, c.connect());

        assertEquals(0, c.re_connect());
        // Waits for a LOG_IN later than the first LOG_OUT, that is, a new login after the drop.
        waitFor(() -> door.states.lastIndexOf(SITcpClient.LOG_IN) > door.states.indexOf(SITcpClient.LOG_OUT));
        IntegerHolder ret = new IntegerHolder(0);
        assertEquals("已处理:Control.Lock", c.call(msg("Control.Lock"), 5000, ret).m.m1.str1);
    }

    @Test
    public void aCallNotAnsweredInTimeFails() {
        Handler door = new Handler() {
            @Override
            public SIMsg1 call(SIMsg1 msg_in, IntegerHolder i_error) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag instead of swallowing it.
                    Thread.currentThread().interrupt();
                }
                return super.call(msg_in, i_error);
            }
        };
        assertEquals(0, client("door", door).connect());
        waitFor(() -> door.states.contains(SITcpClient.LOG_IN));
        IntegerHolder ret = new IntegerHolder(0);
        // A 200 timeout against the callback's 1000 ms sleep: call_app returns null and ret gets
        // -2.
        assertNull(client("panel", new Handler()).call_app("door", msg("Control.Lock"), 200, ret));
        assertEquals(-2, (int) ret.value);
    }

    @Test
    public void aClientClosedByTheServerConnectsAgain() throws Exception {
        Handler door = new Handler();
        assertEquals(0, client("door", door).connect());
        waitFor(() -> door.states.contains(SITcpClient.LOG_IN));
        int port = server.port();
        server.stop();
        waitFor(() -> door.states.contains(SITcpClient.LOG_OUT));
        // Restarted on the same port. The test passes once door logs in again by itself, with no
        // re_connect.
        server = SmartIceServer.start(port);
        waitFor(() -> door.states.lastIndexOf(SITcpClient.LOG_IN) > door.states.indexOf(SITcpClient.LOG_OUT));
    }

    private SITcpClient client(String app, SITCCallback callback) {
        SITcpClient c = new SITcpClient();
        c.log_common.setLogPath("target/smartice-log/");
        c.log_history.setLogPath("target/smartice-log/");
        c.m_user_param.mstr_app_id = app;
        c.m_user_param.mstr_server_ip = "127.0.0.1";
        c.m_user_param.mi_server_port = server.port();
        c.set_callback(callback);
        clients.add(c);
        return c;
    }

    private static SIMsg1 msg(String name) {
        SIMsg1 m = new SIMsg1();
        m.m.m1.str_name = name;
        m.m.m1.i1 = 901;
        return m;
    }

    private static void waitFor(BooleanSupplier condition) {
        // Polls every 20 ms for up to 10 seconds; fail throws, which ends the loop.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
