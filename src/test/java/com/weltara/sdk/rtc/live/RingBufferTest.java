package com.weltara.sdk.rtc.live;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Frames go round the buffer, never overwrite unread ones, and keep their order when it grows. */
public class RingBufferTest {

    @Test
    public void framesWrapAroundAndAFullBufferTakesNoMore() {
        RingBuffer buffer = new RingBuffer(4, 2);
        assertEquals(3, buffer.write(frames(1, 2, 3), 3));
        assertEquals(2, buffer.read(new byte[4], 2));
        assertEquals(3, buffer.write(frames(4, 5, 6), 3)); // 5 and 6 wrap to the start
        assertEquals(0, buffer.write(frames(7), 1));
        assertEquals(0, buffer.availableWrite());
        byte[] out = new byte[8];
        assertEquals(4, buffer.read(out, 5));
        assertArrayEquals(frames(3, 4, 5, 6), out);
        assertEquals(-4, buffer.moveReadPtr(-9)); // back over the four frames just read
        assertEquals(4, buffer.availableRead());
    }

    @Test
    public void growingAWrappedBufferKeepsTheFramesInOrder() {
        RingBuffer buffer = new RingBuffer(4, 2);
        buffer.write(frames(1, 2, 3, 4), 4);
        buffer.read(new byte[6], 3);
        buffer.write(frames(5, 6), 2); // 4 | 5 6 wrapped
        buffer.growBuffer(2);
        assertEquals(3, buffer.availableRead());
        assertEquals(3, buffer.availableWrite());
        assertEquals(3, buffer.write(frames(7, 8, 9), 3));
        byte[] out = new byte[12];
        assertEquals(6, buffer.read(out, 6));
        assertArrayEquals(frames(4, 5, 6, 7, 8, 9), out);
    }

    /** Two-byte frames, each filled with its number. */
    static byte[] frames(int... numbers) {
        byte[] bytes = new byte[numbers.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) numbers[i / 2];
        }
        return bytes;
    }
}
