package remote.control.protocol;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * One message of the box's message socket (UDP port 12305): a 20-byte big-endian header (int code
 * at 0, int 0 at 4, int 0 at 8, int payload length at 12, int 0 at 16), then the payload.
 */
public class SocketMessage {
    public static final int HEADER_SIZE = 20;

    protected int code;
    protected final ByteArrayOutputStream payload = new ByteArrayOutputStream();
    private String ip;
    private int port;

    public SocketMessage(int code) {
        this.code = code;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public byte[] toBytes() {
        byte[] body = payload.toByteArray();
        byte[] data = new byte[HEADER_SIZE + body.length];
        putInt(data, 0, code);
        putInt(data, 12, body.length);
        System.arraycopy(body, 0, data, HEADER_SIZE, body.length);
        return data;
    }

    /** Sends the message as one datagram to ip:port; errors are printed and dropped. */
    public void send() {
        if (ip == null || ip.isEmpty() || port <= 0)
            return;
        try (DatagramSocket socket = new DatagramSocket()) {
            byte[] data = toBytes();
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(ip), port));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void putInt(byte[] data, int index, int value) {
        data[index] = (byte) (value >> 24);
        data[index + 1] = (byte) (value >> 16);
        data[index + 2] = (byte) (value >> 8);
        data[index + 3] = (byte) value;
    }
}
