/*
 * Connects two SmartIce clients, door and panel, to a SmartIceServer on this machine. Panel then
 * calls the door app by its app id, and the door callback's answer is printed. Finally the server
 * drops door, and a later connect shows the client staying off until re_connect.
 */
package com.seldarex.smartice;

import org.junit.Test;

import smartice.stub.SmartIceServer;

/**
 * README example (mvn -q test -Dtest=SmartIceExample): two SmartIce clients on the stand-in server; the
 * panel calls the door app, whose callback answers; then the server drops the door.
 */
public class SmartIceExample {

    @Test
    public void run() throws Exception {
        // Port 0 lets the server take any free port; the clients read the real one from
        // server.port().
        SmartIceServer server = SmartIceServer.start(0);

        SITcpClient door = client(server, "door", new SITCCallback() {
            @Override
            public SIMsg1 call(SIMsg1 msg_in, IntegerHolder i_error) {
                // The callback edits the incoming message and returns it as the reply; setting
                // i_error to 0 reports success to the caller.
                System.out.println("door got: " + msg_in.m.m1.str_name);
                msg_in.m.m1.str1 = "门已打开";
                i_error.value = 0;
                return msg_in;
            }

            @Override
            public SIMsg1 state_notify(long l_type, String time) {
                System.out.println("door state " + (l_type == SITcpClient.LOG_IN ? "LOG_IN" : "LOG_OUT") + " at " + time);
                return null;
            }
        });
        // Panel only calls out, so the base callback is enough for it.
        SITcpClient panel = client(server, "panel", new SITCCallback());
        System.out.println("door connect: " + door.connect() + ", panel connect: " + panel.connect());

        SIMsg1 msg = new SIMsg1();
        msg.m.m1.str_name = "Control.Unlock";
        IntegerHolder ret = new IntegerHolder(0);
        // call_app routes the message by app id to door's callback. ret receives the error code,
        // and 5000 bounds the wait for the answer.
        SIMsg1 reply = panel.call_app("door", msg, 5000, ret);
        System.out.println("panel call_app door: " + ret.value + ", reply: " + reply.m.m1.str1);

        server.drop("door");
        // Gives the door client time to notice the drop before connect is tried again.
        Thread.sleep(3000);
        System.out.println("door connect after the drop: " + door.connect() + " (forced off until re_connect)");
        panel.disconnect();
        server.stop();
    }

    private static SITcpClient client(SmartIceServer server, String app, SITCCallback callback) {
        SITcpClient c = new SITcpClient();
        c.log_common.setLogPath("target/smartice-log/");
        c.log_history.setLogPath("target/smartice-log/");
        c.m_user_param.mstr_app_id = app;
        c.m_user_param.mstr_server_ip = "127.0.0.1";
        c.m_user_param.mi_server_port = server.port();
        c.set_callback(callback);
        return c;
    }
}
