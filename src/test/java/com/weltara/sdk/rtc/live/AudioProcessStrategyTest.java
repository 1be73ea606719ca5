package com.weltara.sdk.rtc.live;

import static org.junit.Assert.assertEquals;

import com.ss.bytertc.engine.utils.IAudioFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.Arrays;

/** The delay line: silence until the target fills, a jump in the server time changes the target, a small drift does not. */
@RunWith(RobolectricTestRunner.class)
public class AudioProcessStrategyTest {
    // 1000 Hz mono: 20-byte frames of 10 ms; at most 5 frames.
    private final AudioProcessStrategy strategy = new AudioProcessStrategy(50, 1000, 1);

    @Test
    public void theDelayFollowsTheServerTimesJumps() {
        assertEquals(7, process(7)); // no target: the frame passes straight through
        assertEquals(30, strategy.doTimeDecision(100, 70, 20)); // 30 ms: 3 frames
        assertEquals(Arrays.asList(0, 0, 0, 1, 2), processAll(1, 2, 3, 4, 5)); // each frame comes out 3 frames later
        strategy.doTimeDecision(100, 60, 20); // 40 ms is within 20 of 30: no change
        assertEquals(3, process(6));
        strategy.doTimeDecision(100, 90, 20); // 10 ms: 1 frame, the older frames are dropped
        assertEquals(6, process(7));
        strategy.setTargetDelay(1000); // capped at 5 frames
        assertEquals(Arrays.asList(0, 0, 0, 0, 7), processAll(8, 9, 10, 11, 12));
        strategy.fastForward(30); // skips 3 buffered frames and shortens the target by as many
        assertEquals(Arrays.asList(11, 12), processAll(13, 14));
        strategy.reset();
        assertEquals(15, process(15));
    }

    private java.util.List<Integer> processAll(int... frames) {
        Integer[] out = new Integer[frames.length];
        for (int i = 0; i < frames.length; i++) {
            out[i] = process(frames[i]);
        }
        return Arrays.asList(out);
    }

    /** Processes one frame filled with the number; gives the number that the frame then holds. */
    private int process(int number) {
        byte[] pcm = new byte[20];
        Arrays.fill(pcm, (byte) number);
        ByteBuffer buffer = ByteBuffer.wrap(pcm);
        IAudioFrame frame = () -> buffer;
        strategy.process(frame);
        return buffer.get(0);
    }
}
