/*
 * Stand-in for the Qiniu short-video SDK (com.qiniu.pili.droid.shortvideo, a vendor SDK that no
 * registry serves): a screen recording's settings.
 */
package com.qiniu.pili.droid.shortvideo;

public class PLScreenRecorderSetting {
    String recordFile;
    boolean inputAudioEnabled;
    int width;
    int height;
    int dpi;
    int fps;
    int encodingBitrate;

    public PLScreenRecorderSetting setRecordFile(String path) {
        recordFile = path;
        return this;
    }

    public PLScreenRecorderSetting setInputAudioEnabled(boolean enabled) {
        inputAudioEnabled = enabled;
        return this;
    }

    public PLScreenRecorderSetting setSize(int w, int h) {
        width = w;
        height = h;
        return this;
    }

    public PLScreenRecorderSetting setDpi(int value) {
        dpi = value;
        return this;
    }

    public PLScreenRecorderSetting setFps(int value) {
        fps = value;
        return this;
    }

    public PLScreenRecorderSetting setEncodingBitrate(int bitrate) {
        encodingBitrate = bitrate;
        return this;
    }
}
