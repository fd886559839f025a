/*
 * Feeds FrameAssembler datagrams laid out like the box's frame chunks and records each frame its
 * listener reports as its key flag and data text. The 20-byte JPEG array is cut into chunks 0, 1
 * and 2 of 7, 7 and 6 bytes. The tests cover chunks in order, chunks out of order, and a frame
 * shorter than its announced size.
 */
package com.zalletia.belnenex.tvremote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RemoteFrameAssemblerTest {
    static final byte[] JPEG = "0123456789abcdefghij".getBytes();
    final List<String> frames = new ArrayList<>();
    final FrameAssembler assembler = new FrameAssembler();

    /** Chunk i of 0..last of JPEG, cut in pieces of 7 bytes, with the 44-byte header. */
    static byte[] chunk(int i, int last, int totalSize) {
        // Math.min keeps both ends inside the array, so chunk 2 is bytes 14 to 19.
        byte[] part = Arrays.copyOfRange(JPEG, Math.min(i * 7, JPEG.length), Math.min(i * 7 + 7, JPEG.length));
        // The 44-byte header is nine fields: int 1, int 0, long 0, total size, chunk index, last
        // index, long 0, payload length and int 9, that is 4+4+8+4+4+4+8+4+4 bytes.
        return ByteBuffer.allocate(44 + part.length).putInt(1).putInt(0).putLong(0).putInt(totalSize)
                .putInt(i).putInt(last).putLong(0).putInt(part.length).putInt(9).put(part).array();
    }

    void feed(int... order) {
        assembler.setListener((id, data, key, flag) -> frames.add(key + ":" + data.toString()));
        for (int i : order)
            assembler.onPacket("f", chunk(i, 2, JPEG.length));
    }

    @Test
    public void chunksInOrderMakeTheFrame() {
        feed(0, 1, 2);
        assertEquals(Arrays.asList("true:" + new String(JPEG)), frames);
    }

    @Test
    public void chunksOutOfOrderDropTheFrame() {
        // Chunk 2 arrives right after chunk 0, so the one frame reported must not be marked true.
        feed(0, 2, 1, 2);
        assertEquals(1, frames.size());
        assertEquals(false, frames.get(0).startsWith("true"));
    }

    @Test
    public void aFrameShorterThanAnnouncedIsNotKept() {
        assembler.setListener((id, data, key, flag) -> frames.add(key + ":" + data.toString()));
        // Announcing 30 bytes while the three chunks carry 20 gives a frame marked false that
        // still holds all 20 bytes.
        assembler.onPacket("f", chunk(0, 2, 30));
        assembler.onPacket("f", chunk(1, 2, 30));
        assembler.onPacket("f", chunk(2, 2, 30));
        assertArrayEquals(new Object[]{"false:" + new String(JPEG)}, frames.toArray());
    }
}
