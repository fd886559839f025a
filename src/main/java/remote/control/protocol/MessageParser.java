/*
 * Builds an outgoing message whose payload is written into the inherited in-memory buffer, or
 * reads the code of a received datagram. A received message takes its code from its first four
 * bytes. writeSensorEvent appends fields to any payload already written.
 */
package remote.control.protocol;

import android.hardware.SensorEvent;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Builds a message to send (writeSensorEvent: sensor type, timestamp, value count, values, all
 * big-endian) or reads the code of one received.
 */
public class MessageParser extends SocketMessage {
    private final DataOutputStream out = new DataOutputStream(payload);

    public MessageParser(int code) {
        super(code);
    }

    public MessageParser(MessageEvent event) {
        super(readCode(event.getData()));
    }

    /**
     * Reads the first four bytes as a big-endian int. Null or shorter data gives -1.
     */
    private static int readCode(byte[] data) {
        return data != null && data.length >= 4 ? ByteBuffer.wrap(data).getInt(0) : -1;
    }

    public int getCode() {
        return code;
    }

    public int getControlType() {
        return code;
    }

    public void writeSensorEvent(SensorEvent event) {
        try {
            out.writeInt(event.sensor != null ? event.sensor.getType() : 0);
            out.writeLong(event.timestamp);
            // For an accelerometer event with 3 values, the payload grows by 4+8+4+3×4 = 28 bytes.
            out.writeInt(event.values.length);
            for (float v : event.values)
                out.writeFloat(v);
        } catch (IOException ignored) {
        }
    }
}
