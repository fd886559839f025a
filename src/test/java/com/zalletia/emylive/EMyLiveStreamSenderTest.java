/*
 * Unit tests of StreamSender's datagrams with no Android runtime. send builds seeded random bytes
 * and has the sender hand every packet to a listener that keeps a copy in packets. The first test
 * reads each field of the fixed header back with ByteBuffer and joins the payloads. The second
 * test feeds the same packets to FrameAssembler and checks that it rebuilds the bytes and reports
 * the rotation.
 */
package com.zalletia.emylive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalletia.belnenex.tvremote.FrameAssembler;
import com.zalletia.escreen.net.StreamSender;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** The stream sender's datagrams: a 44-byte header and up to 1406 JPEG bytes each. */
public class EMyLiveStreamSenderTest {
    /**
     * Shared by both tests; the first test clears it before each size.
     */
    private final List<byte[]> packets = new ArrayList<>();

    private byte[] send(int size, long frameNo, int rotation) {
        byte[] jpeg = new byte[size];
        // Seeding with the size gives the same bytes on every run for a given size.
        new Random(size).nextBytes(jpeg);
        StreamSender sender = new StreamSender();
        // The same 1450-byte buffer passed below may back every packet, so each one is cloned
        // before it is kept.
        sender.setPacketListener(packet -> packets.add(packet.clone()));
        // The header checks below show where the arguments land: 0 at offset 4, 1234 as the time
        // at 8, frameNo at 28 and rotation at 40.
        sender.sendFrame(0, 1234L, frameNo, rotation, new byte[1450], jpeg);
        return jpeg;
    }

    @Test
    public void cutsJpegsOfSeveralSizesIntoHeaderedChunks() {
        // 1 and 1406 fit in one chunk, 1407 spills one byte into a second, and 5000 needs four
        // (3*1406=4218, last 782).
        for (int size : new int[] {1, 1406, 1407, 5000}) {
            packets.clear();
            byte[] jpeg = send(size, 7, 90);
            // Ceiling division by 1406: (5000+1405)/1406 = 4.
            int count = (size + 1405) / 1406;
            assertEquals(count, packets.size());
            ByteArrayOutputStream joined = new ByteArrayOutputStream();
            for (int i = 0; i < count; i++) {
                ByteBuffer h = ByteBuffer.wrap(packets.get(i));
                // Every datagram is the full 1450 bytes even when its chunk is shorter, so a
                // reader must take the length from offset 36.
                assertEquals(1450, packets.get(i).length);
                assertEquals(1, h.getInt(0));
                assertEquals(0, h.getInt(4));
                assertEquals(1234L, h.getLong(8));
                assertEquals(size, h.getInt(16));
                // Chunk numbers start at 1, not 0.
                assertEquals(i + 1, h.getInt(20));
                assertEquals(count, h.getInt(24));
                assertEquals(7L, h.getLong(28));
                // For 5000 bytes, chunk index 3 carries 5000-3*1406 = 782 bytes.
                assertEquals(Math.min(1406, size - i * 1406), h.getInt(36));
                assertEquals(90, h.getInt(40));
                joined.write(packets.get(i), 44, h.getInt(36));
            }
            assertArrayEquals(jpeg, joined.toByteArray());
        }
    }

    @Test
    public void theAppsFrameReaderPutsTheFrameTogetherWithItsRotation() {
        byte[] jpeg = send(5000, 3, 270);
        final Object[] got = new Object[2];
        FrameAssembler assembler = new FrameAssembler();
        // The first value handed to the listener is checked against the rotation (270 below), and
        // the key flag must be true.
        assembler.setListener((streamId, image, key, flag) -> {
            got[0] = streamId;
            got[1] = image.toByteArray();
            assertTrue(key);
        });
        for (byte[] p : packets) assembler.onPacket("udp", p);
        assertEquals(270, got[0]);
        assertArrayEquals(jpeg, (byte[]) got[1]);
    }
}
