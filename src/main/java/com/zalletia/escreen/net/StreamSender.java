package com.zalletia.escreen.net;

import java.nio.ByteBuffer;

/**
 * Cuts one JPEG into datagrams for UDP port 48689 of the box. Each datagram is the caller's buffer:
 * a 44-byte big-endian header, then up to buf.length - 44 bytes of the JPEG.
 * <pre>
 *  0 int  msgType 1        4 int  opcode          8 long time (ms)
 * 16 int  JPEG size       20 int  chunk number (1..n)   24 int chunk count n
 * 28 long frame number    36 int  payload size in this datagram   40 int rotation in degrees
 * </pre>
 * The box puts a frame together from the chunks with the same frame number.
 */
public class StreamSender {
	public static final int HEADER_SIZE = 44;

	public interface PacketListener {
		/** Gets the whole buffer passed to sendFrame, once per chunk. */
		void onPacket(byte[] packet);
	}

	private PacketListener packetListener;

	public void setPacketListener(PacketListener listener) {
		packetListener = listener;
	}

	public void sendFrame(int opcode, long time, long frameNo, int rotation, byte[] buf, byte[] jpeg) {
		int room = buf.length - HEADER_SIZE;
		int count = (jpeg.length + room - 1) / room;
		ByteBuffer header = ByteBuffer.wrap(buf);
		for (int i = 0; i < count; i++) {
			int offset = i * room;
			int size = Math.min(room, jpeg.length - offset);
			header.clear();
			header.putInt(1).putInt(opcode).putLong(time).putInt(jpeg.length).putInt(i + 1).putInt(count)
					.putLong(frameNo).putInt(size).putInt(rotation);
			System.arraycopy(jpeg, offset, buf, HEADER_SIZE, size);
			if (packetListener != null) {
				packetListener.onPacket(buf);
			}
		}
	}
}
