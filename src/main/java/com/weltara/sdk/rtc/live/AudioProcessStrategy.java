/*
 * Delays a stream of PCM frames by a chosen number of 10 ms frames, rewriting each frame's data
 * buffer in place. Each process call stores the incoming frame in a ring buffer and puts back
 * either the frame stored targetDelayFrames calls earlier or silence while the buffer fills. A
 * target of zero passes frames straight through and empties the buffer. setTargetDelay,
 * fastForward, doTimeDecision and reset change the target between calls, and process trims or pads
 * toward it on the next frame.
 */
package com.weltara.sdk.rtc.live;

import android.util.Log;

import com.ss.bytertc.engine.utils.IAudioFrame;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class AudioProcessStrategy {

    private static final String TAG = "AudioProcessStrategy";
    private static final int FRAME_INTERVAL_MS = 10;
    private final RingBuffer frameBuffer;
    private final byte[] silentFrame;
    /**
     * Zero means pass-through; otherwise the delay in frames, from 0 to maxBufferFrames.
     */
    private int targetDelayFrames = 0;

    private final int frameSizeInBytes;
    private final int maxBufferFrames;
    /**
     * Previous server-minus-local difference seen by doTimeDecision; starts at 0 and reset leaves
     * it unchanged.
     */
    private int lastdiff = 0;

    // =========================
    //  Constructor
    // =========================

    /**
     * @param maxBufferTimeMs  缓冲区的最大容量（毫秒）
     * @param sampleRate       采样率 (例如 48000)
     * @param channelsCount    通道数 (例如 2 for stereo)
     */
    public AudioProcessStrategy(int maxBufferTimeMs, int sampleRate, int channelsCount) {
        // 每帧的大小 = 采样率(Hz) * 通道数 * 双字节(Short) * 帧间隔(s) = Bytes
        this.frameSizeInBytes = sampleRate * channelsCount * 2 * FRAME_INTERVAL_MS / 1000;
        // Only whole frames count. Example: 48000 Hz stereo gives 1920-byte frames, and 500 ms
        // gives 50 frames. The buffer holds one frame more: the delayed frames and the newest.
        this.maxBufferFrames = maxBufferTimeMs / FRAME_INTERVAL_MS;
        this.frameBuffer = new RingBuffer(maxBufferFrames + 1, frameSizeInBytes);
        this.silentFrame = new byte[frameSizeInBytes];
    }

    // =========================
    //  Public API
    // =========================

    /**
     * 设置目标延迟时间。
     */
    public void setTargetDelay(int delayTimeMs) {
        // Integer division: 125 ms gives 12 frames (120 ms), and anything under 10 ms gives 0,
        // which switches process to pass-through.
        int targetFrames = delayTimeMs / FRAME_INTERVAL_MS;
        if (targetFrames > maxBufferFrames) {
            Log.w(TAG, "Target delay exceeds max buffer size. Capping to " + maxBufferFrames * FRAME_INTERVAL_MS + "ms");
            targetFrames = maxBufferFrames;
        }
        this.targetDelayFrames = Math.max(0, targetFrames);

        Log.i(TAG, "Target delay set to " + targetDelayFrames * FRAME_INTERVAL_MS + "ms. Current buffer: " + frameBuffer.availableRead() * FRAME_INTERVAL_MS + "ms.");
    }

    /**
     * 处理一个音频帧。
     */
    public void process(IAudioFrame babyAudioFrame) {
        ByteBuffer originalBuffer = babyAudioFrame.getDataBuffer();
        byte[] newAudioData = new byte[frameSizeInBytes];
        // Longer input is cut to one frame; shorter input fills only the front of newAudioData and
        // the rest stays zero, so every stored frame has the same length.
        if (originalBuffer.remaining() >= frameSizeInBytes) {
            originalBuffer.get(newAudioData);
        } else {
            originalBuffer.get(newAudioData, 0, originalBuffer.remaining());
        }
        ((Buffer) originalBuffer).rewind();

        // Frames left from an earlier delay are discarded, so a later nonzero target starts
        // filling from empty.
        if (targetDelayFrames == 0) {
            if (frameBuffer.availableRead() > 0) {
                Log.i(TAG, "Switching to real-time, clearing buffer of " + frameBuffer.availableRead() + " frames.");
                frameBuffer.moveReadPtr(frameBuffer.availableRead());
            }
            ByteBuffer outputBuffer = babyAudioFrame.getDataBuffer();
            ((Buffer) outputBuffer).clear();
            outputBuffer.put(newAudioData);
            ((Buffer) outputBuffer).flip();
            return;
        }

        if (frameBuffer.availableWrite() < 1) {
            frameBuffer.moveReadPtr(1);
            Log.w(TAG, "Buffer overflow, dropping oldest frame.");
        }
        frameBuffer.write(newAudioData, 1);

        int currentFramesInBuffer = frameBuffer.availableRead();
        // After this the count never exceeds the target and the newest frame, so lowering the
        // target takes effect on the next frame.
        if (currentFramesInBuffer > targetDelayFrames + 1) {
            // Lowering the target from 5 to 2 with 5 frames held: the write makes 6, so 6 - 2 - 1
            // = 3 oldest frames go and the read below takes the next one.
            int framesToDrop = currentFramesInBuffer - targetDelayFrames - 1;
            frameBuffer.moveReadPtr(framesToDrop);
            Log.i(TAG, "Decreasing delay. Dropped " + framesToDrop + " frames.");
            currentFramesInBuffer = frameBuffer.availableRead();
        }

        byte[] dataToProcess;
        // Silence is output until the target's frames are buffered before the newest. After that,
        // each call writes one frame and reads the one written target frames ago.
        if (currentFramesInBuffer > targetDelayFrames) {
            // With target 3, calls one to three hold 1, 2 and 3 frames and output silence; call
            // four holds 4 and reads back frame one. Raising the target to 5 after that gives two
            // more silent frames before reading resumes.
            dataToProcess = new byte[frameSizeInBytes];
            frameBuffer.read(dataToProcess, 1);
        } else {
            dataToProcess = silentFrame;
        }

        ByteBuffer outputBuffer = babyAudioFrame.getDataBuffer();
        ((Buffer) outputBuffer).clear();
        outputBuffer.put(dataToProcess);
        ((Buffer) outputBuffer).flip();
    }

    /**
     * 加速音频处理，相当于丢弃缓冲区中的旧数据。
     */
    public void fastForward(int amountMs) {
        // Clamped to what is buffered, so fast-forwarding an empty buffer moves nothing.
        int amountFrames = amountMs / FRAME_INTERVAL_MS;
        int availableFrames = frameBuffer.availableRead();
        if (amountFrames > availableFrames) {
            amountFrames = availableFrames;
        }
        // The target shrinks by the same count so process does not refill the gap with silence:
        // target 5 with 5 frames buffered and 30 ms drops 3 frames and leaves a target of 2.
        int movedFrames = frameBuffer.moveReadPtr(amountFrames);

        Log.i(TAG, "Fast forwarded by " + movedFrames * FRAME_INTERVAL_MS + "ms.");

        // 更新目标延迟，以反映快进
        this.targetDelayFrames = Math.max(0, this.targetDelayFrames - movedFrames);
        Log.i(TAG, "New target delay is now " + targetDelayFrames * FRAME_INTERVAL_MS + "ms.");
    }

    public int doTimeDecision(long serverTime, long localTime, long threshold) {
        // Math.toIntExact throws ArithmeticException if the difference overflows an int; the value
        // is then used as milliseconds of delay.
        int diff = Math.toIntExact(serverTime - localTime);
        // Retargets only on a jump larger than threshold: last 100, now 180, threshold 50 sets 180
        // ms (18 frames). lastdiff updates on every call, so steps that each stay within threshold
        // never retarget, however far they add up.
        if (Math.abs(diff - lastdiff) > threshold) {
            this.setTargetDelay(diff);
        }
        lastdiff = diff;
        return diff;
    }

    /**
     * 重置音频缓冲区和延迟状态。
     */
    public void reset() {
        frameBuffer.init();
        this.targetDelayFrames = 0;
        Log.i(TAG, "Audio processing strategy has been reset. Buffer cleared.");
    }


}
