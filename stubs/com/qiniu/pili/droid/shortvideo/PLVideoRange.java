/*
 * Stand-in for the Qiniu short-video SDK (com.qiniu.pili.droid.shortvideo, a vendor SDK that no
 * registry serves): a range of a video file, in ms.
 */
package com.qiniu.pili.droid.shortvideo;

public class PLVideoRange {
    private final String videoPath;
    private long startTime;
    private long endTime;

    public PLVideoRange(String path) {
        videoPath = path;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long ms) {
        startTime = ms;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long ms) {
        endTime = ms;
    }
}
