/*
 * Receives UDP datagrams on a fixed port and passes each one, copied to its exact length, to the
 * current listener as a MessageEvent. start() runs receive() on a named daemon thread that binds
 * the socket and loops until stop(). The socket and the stopped flag are shared between that
 * thread and the caller and are read through volatile fields. Errors end the thread silently.
 */
package remote.control.protocol;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;

/**
 * Listens for the box's messages on a UDP port and hands each datagram to the listener, on the
 * socket's own thread.
 */
public class ListenerSocket {

    public interface MessageListener {
        void onMessage(MessageEvent event);
    }

    private final int port;
    private final String name;
    private MessageListener listener;
    /**
     * Published only after binding, so stop() can close it and unblock a pending receive().
     */
    private volatile DatagramSocket socket;
    private volatile boolean stopped;

    public ListenerSocket(int port, String name) {
        this.port = port;
        this.name = name;
    }

    public void setListener(MessageListener listener) {
        this.listener = listener;
    }

    public void start() {
        Thread thread = new Thread(this::receive, name);
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        stopped = true;
        // Read once into a local so that the null check and the close act on the same socket.
        DatagramSocket s = socket;
        if (s != null)
            s.close();
    }

    private void receive() {
        try {
            DatagramSocket s = new DatagramSocket(null);
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress(port));
            // If stop() ran before this assignment, it saw no socket to close, so the flag is
            // checked again here and the loop below is skipped.
            socket = s;
            if (stopped)
                s.close();
            // One buffer is reused for every packet, so each event gets its own copy of the bytes.
            // Datagrams longer than 2048 bytes are truncated.
            byte[] buffer = new byte[2048];
            while (!stopped) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                s.receive(packet);
                MessageListener l = listener;
                if (l != null)
                    l.onMessage(new MessageEvent(Arrays.copyOf(packet.getData(), packet.getLength())));
            }
        } catch (Exception e) {
            // Closed by stop(), or the port could not be bound.
        }
    }
}
