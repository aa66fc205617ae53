/*
 * Tests SocketConnection against a loopback ServerSocket: bytes pass both ways through the streams
 * it exposes, closing it shows the peer the end of stream, and the constructor throws when nothing
 * listens on the port.
 */
package app.net;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SocketConnectionTest {

    /** Connects to the server and exposes both directions of the socket; close ends it. */
    @Test
    public void connectsAndCarriesBytesBothWays() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The constructor connects at once, and the backlog of one holds the connection until
            // accept below.
            SocketConnection conn = new SocketConnection("127.0.0.1", server.getLocalPort());
            try (Socket peer = server.accept()) {
                peer.getOutputStream().write('A');
                assertEquals('A', conn.openInputStream().read());
                conn.getOutputStream().write('B');
                assertEquals('B', peer.getInputStream().read());
                conn.close();
                // -1 shows the peer saw the connection closed by conn.close.
                assertEquals(-1, peer.getInputStream().read());
            }
        }
    }

    /** Nobody listening: the constructor throws. */
    @Test(expected = Exception.class)
    public void refusedConnectionThrows() throws Exception {
        int port;
        // Binds and then frees a port so the constructor below finds nobody listening there,
        // provided nothing else takes the port in between.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        new SocketConnection("127.0.0.1", port);
    }
}
