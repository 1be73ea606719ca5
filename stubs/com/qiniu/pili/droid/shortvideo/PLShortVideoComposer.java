/*
 * Stand-in for the Qiniu short-video SDK (com.qiniu.pili.droid.shortvideo, a vendor SDK that no
 * registry serves): the composer. It checks each range (a readable MP4, within its duration, not
 * ending before it starts) and reports its progress; the encoders that would write the composed
 * video cannot be had here, so a composition then fails with ERROR_NO_ENCODER (-4), and a bad range
 * with ERROR_INVALID_RANGE (-2), off the caller's thread.
 */
package com.qiniu.pili.droid.shortvideo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class PLShortVideoComposer {
    static final int ERROR_INVALID_RANGE = -2;
    static final int ERROR_NO_ENCODER = -4;
    private final Handler main = new Handler(Looper.getMainLooper());

    public PLShortVideoComposer(Context context) {
    }

    public boolean composeVideoRanges(List<PLVideoRange> ranges, String outputPath, PLVideoEncodeSetting setting,
                                      PLVideoSaveListener listener) {
        List<PLVideoRange> copy = new ArrayList<>(ranges);
        new Thread(() -> {
            for (int i = 0; i < copy.size(); i++) {
                PLVideoRange range = copy.get(i);
                long duration = new PLMediaFile(range.getVideoPath()).getDurationMs();
                if (duration <= 0 || range.getStartTime() < 0 || range.getStartTime() > range.getEndTime()
                        || range.getEndTime() > duration) {
                    main.post(() -> listener.onSaveVideoFailed(ERROR_INVALID_RANGE));
                    return;
                }
                float progress = (i + 1f) / (copy.size() + 1f);
                main.post(() -> listener.onProgressUpdate(progress));
            }
            main.post(() -> listener.onSaveVideoFailed(ERROR_NO_ENCODER));
        }, "PLShortVideoComposer").start();
        return true;
    }
}
