package com.zalletia.belnenex.tvremote;

import java.io.ByteArrayOutputStream;

/**
 * 帧组装器：把分块到达的数据包拼成完整的一帧。
 * <p>
 * 每个包的头部固定 44 字节，格式如下：
 * <pre>
 *  offset  size  field
 *  0       4     msgType   int（大端，仅处理 1）
 *  4       4     opcode    int（大端，未使用）
 *  8       8     reserved  long（大端，未使用）
 *  16      4     totalSize int（大端，此帧总字节数）
 *  20      4     currChunk int（大端，当前块序号）
 *  24      4     numChunks int（大端，总块数）
 *  28      8     tag       long（大端，未使用）
 *  36      4     chunkSize int（大端，本块 payload 字节数）
 *  40      4     streamId  int（流标识）
 *  44+     n     payload   帧数据
 * </pre>
 */
public class FrameAssembler {

    // ─── 状态变量 ──────────────────────────────────────────────────────────────

    /** 上一个包头中的帧总字节数。 */
    private int expectedSize;

    /**
     * 当前帧是否可视为完整帧提交。
     * 初始为 {@code true}；块序号不连续时置为 {@code false}，
     * 提交一帧后重置为 {@code true}。
     */
    private boolean frameReady = true;

    /** 上一个包的块序号，用于检测块是否连续。 */
    private int lastChunk;

    /** 上一个包头中的流 ID，提交帧时传给监听器。 */
    private int streamId;

    /**
     * The listener may stay null. onPacket checks it before each callback, so a frame assembled
     * with no listener set is dropped when the buffer is reset.
     */
    private FrameListener listener;

    /**
     * 帧组装缓冲区（初始容量 500 KB）。
     * <p>
     * 注意：该缓冲区为全类共享的静态资源，所有实例共用同一份数据。
     */
    private static final ByteArrayOutputStream buffer = new ByteArrayOutputStream(500 * 1024);

    // ─── 公开接口 ──────────────────────────────────────────────────────────────

    public void setListener(FrameListener listener) {
        this.listener = listener;
    }

    public interface FrameListener {
        /**
         * 当一帧组装完成时回调。
         *
         * @param streamId     流标识
         * @param imageData    帧字节流
         * @param isKeyFrame   是否视为完整帧
         * @param flag         {@link #onPacket} 传入的标识，原样透传
         */
        void onFrame(int streamId, ByteArrayOutputStream imageData, boolean isKeyFrame, String flag);
    }

    // ─── 主逻辑 ────────────────────────────────────────────────────────────────

    /**
     * 接收并处理一个数据包。
     *
     * @param flag 调用方透传的标识，原样传递给 {@link FrameListener#onFrame}
     * @param data 完整的包字节（含头部）
     */
    public void onPacket(String flag, byte[] data) {
        // Packets shorter than the 44-byte header are ignored, and no state changes.
        if (data == null || data.length < 44) {
            return;
        }
        int msgType = readInt(data, 0);
        int opCode = readInt(data, 4);
        long reserved = readLong(data, 8);
        int totalSize = readInt(data, 16);
        int currChunk = readInt(data, 20);
        int numChunks = readInt(data, 24);
        long tag = readLong(data, 28);
        int chunkSize = readInt(data, 36);
        int newStreamId = readInt(data, 40);

        // Packets with any other type return before expectedSize and streamId are updated, so they
        // leave all state as it was.
        if (msgType != 1) {
            return;
        }

        // A negative chunkSize, or one larger than the bytes after the header, would make
        // buffer.write throw. Such packets are dropped and state is unchanged.
        if (chunkSize < 0 || chunkSize > data.length - 44) {
            return;
        }

        // Chunks are numbered up to numChunks, and this branch needs a prior chunk. A frame with
        // numChunks 1 and lastChunk 0 never completes here.
        if (lastChunk > 0 && lastChunk < numChunks && numChunks == currChunk) {
            // 收到最后一块：追加后提交整帧
            lastChunk = 0;
            buffer.write(data, 44, chunkSize);

            // This uses the current packet's totalSize. For example, totalSize 3000 with 3000
            // buffered bytes gives a key frame; 2990 bytes does not.
            boolean isKeyFrame = frameReady && totalSize == buffer.size();
            if (listener != null) {
                // The listener gets the shared static buffer itself. The reset right after the
                // call clears it, so the listener must copy the bytes before it returns.
                listener.onFrame(streamId, buffer, isKeyFrame, flag);
            }
            frameReady = true;
            buffer.reset();

        } else if (currChunk != 0 || lastChunk != 0) {
            if (currChunk > 0 && currChunk == lastChunk + 1) {
                // 顺序到达：直接累积
                lastChunk = currChunk;
                buffer.write(data, 44, chunkSize);

            } else if (currChunk == 0 && lastChunk > 0) {
                // 块序号归零：提交上一帧，当前块作为新帧的开始
                lastChunk = currChunk;
                // 已收字节数比上一个包头的 totalSize 多 2500 字节以上时才视为完整
                boolean isKeyFrame = frameReady && expectedSize - buffer.size() < -2500;
                // For example, expectedSize 10000 with 12600 buffered gives -2600, which is below
                // -2500, so the frame counts as key.
                if (listener != null) {
                    listener.onFrame(streamId, buffer, isKeyFrame, flag);
                }
                frameReady = true;
                buffer.reset();
                // Chunk zero is written after the reset, so it begins the new frame instead of
                // being lost.
                buffer.write(data, 44, chunkSize);

            } else {
                // 块序号不连续：标记当前帧不完整
                lastChunk = currChunk;
                // The out-of-order payload is discarded. frameReady stays false until the next
                // commit, so that frame is reported as not key.
                frameReady = false;
            }

        } else {
            // lastChunk == 0 && currChunk == 0：直接累积
            buffer.write(data, 44, chunkSize);
        }

        // This runs after every accepted packet, so the chunk-zero branch compares against the
        // previous packet's totalSize.
        expectedSize = totalSize;
        streamId = newStreamId;
    }

    // ─── 字节读取工具方法 ──────────────────────────────────────────────────────

    /**
     * 从 {@code bArr} 的 {@code offset} 处读取一个大端 int（4 字节）。
     */
    public static int readInt(byte[] bArr, int offset) {
        // The masks stop the lower bytes from sign-extending; only the top byte sets the sign. For
        // example, bytes 00 00 01 2C read as 300.
        return (bArr[offset + 3] & 0xFF)
                | ((bArr[offset + 2] << 8) & 0xFF00)
                | ((bArr[offset + 1] << 24) >>> 8)
                | (bArr[offset] << 24);
    }

    /**
     * 从 {@code bArr} 的 {@code offset} 处读取一个大端 long（8 字节）。
     */
    public static long readLong(byte[] bArr, int offset) {
        // XOR works like OR here, because the low 8 bits are zero after each shift.
        long result = 0L;
        for (int i = offset; i < offset + 8; i++) {
            result = (result << 8) ^ (bArr[i] & 0xFF);
        }
        return result;
    }
}
