package obnonex.relay;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * Runs the relay on loopback between an agent socket and a local echo "controller".
 */
public class ControllerRelayTest {

    @Test
    public void relayCarriesBytesBothWaysBetweenAgentAndController() throws Exception {
        final ServerSocket controller = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread echo = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        Socket s = controller.accept();
                        InputStream in = s.getInputStream();
                        OutputStream out = s.getOutputStream();
                        for (int b; (b = in.read()) >= 0;) {
                            out.write(Character.toUpperCase(b));
                        }
                        out.write('.'); // answered once the agent's request has ended
                        s.close();
                    }
                } catch (Exception e) {
                    // server closed
                }
            }
        });
        echo.setDaemon(true);
        echo.start();

        ServerSocket probe = new ServerSocket(0);
        int relayPort = probe.getLocalPort();
        probe.close();
        System.setProperty("com.obnonex.ControllerHost", "localhost");
        System.setProperty("com.obnonex.ControllerPort", String.valueOf(controller.getLocalPort()));
        System.setProperty("com.obnonex.ControllerRelayPort", String.valueOf(relayPort));
        System.setProperty("com.obnonex.ControllerRelayDaemon", "true");
        Thread relay = new Thread(new Runnable() {
            public void run() {
                ControllerRelay.main(new String[0]);
            }
        });
        relay.setDaemon(true);
        relay.start();

        Socket agent = null;
        for (int i = 0; agent == null; i++) {
            try {
                agent = new Socket(InetAddress.getLoopbackAddress(), relayPort);
            } catch (java.net.ConnectException e) {
                if (i > 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        for (String name : new String[] {"ControllerHost", "ControllerPort", "ControllerRelayPort", "ControllerRelayDaemon"}) {
            System.clearProperty("com.obnonex." + name);
        }
        agent.setSoTimeout(5000);
        agent.getOutputStream().write("status".getBytes("UTF-8"));
        byte[] answer = new byte[6];
        new DataInputStream(agent.getInputStream()).readFully(answer);
        assertEquals("STATUS", new String(answer, "UTF-8"));
        agent.shutdownOutput(); // request complete; the reply is still to come
        assertEquals('.', agent.getInputStream().read());
        agent.close();
        controller.close();
    }
}
