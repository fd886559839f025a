package remote.control.protocol;

import android.hardware.SensorEvent;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Builds a message to send (writeInt: 4 bytes big-endian, writeString: 2-byte length and UTF-8,
 * writeSensorEvent: sensor type, timestamp, value count, values) or reads the code of one received.
 */
public class MessageParser extends SocketMessage {
    private final DataOutputStream out = new DataOutputStream(payload);

    public MessageParser(int code) {
        super(code);
    }

    public MessageParser(MessageEvent event) {
        super(readCode(event.getData()));
    }

    private static int readCode(byte[] data) {
        return data != null && data.length >= 4 ? ByteBuffer.wrap(data).getInt(0) : -1;
    }

    public int getCode() {
        return code;
    }

    public int getControlType() {
        return code;
    }

    public void writeInt(int value) {
        try {
            out.writeInt(value);
        } catch (IOException ignored) {
        }
    }

    public void writeString(String value) {
        try {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            out.writeShort(bytes.length);
            out.write(bytes);
        } catch (IOException ignored) {
        }
    }

    public void writeSensorEvent(SensorEvent event) {
        try {
            out.writeInt(event.sensor != null ? event.sensor.getType() : 0);
            out.writeLong(event.timestamp);
            out.writeInt(event.values.length);
            for (float v : event.values)
                out.writeFloat(v);
        } catch (IOException ignored) {
        }
    }
}
