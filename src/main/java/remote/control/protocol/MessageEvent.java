package remote.control.protocol;

import java.net.InetAddress;

/** A datagram received on a ListenerSocket. */
public class MessageEvent {
    private final byte[] data;
    private final InetAddress address;

    public MessageEvent(byte[] data, InetAddress address) {
        this.data = data;
        this.address = address;
    }

    public byte[] getData() {
        return data;
    }

    public InetAddress getAddress() {
        return address;
    }
}
