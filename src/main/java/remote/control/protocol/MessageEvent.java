package remote.control.protocol;

/** A datagram received on a ListenerSocket. */
public class MessageEvent {
    private final byte[] data;

    public MessageEvent(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
