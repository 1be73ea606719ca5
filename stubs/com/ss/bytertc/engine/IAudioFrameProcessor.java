/*
 * Stand-in for the RTC engine SDK (com.ss.bytertc.engine, a vendor SDK that no registry serves):
 * the host's processor of the audio frames. See RTCEngine.
 */
package com.ss.bytertc.engine;

import com.ss.bytertc.engine.data.RemoteStreamKey;
import com.ss.bytertc.engine.utils.IAudioFrame;

public interface IAudioFrameProcessor {
    int onProcessRecordAudioFrame(IAudioFrame audioFrame);

    int onProcessPlayBackAudioFrame(IAudioFrame audioFrame);

    int onProcessRemoteUserAudioFrame(RemoteStreamKey streamKey, IAudioFrame audioFrame);

    int onProcessEarMonitorAudioFrame(IAudioFrame audioFrame);

    int onProcessScreenAudioFrame(IAudioFrame audioFrame);
}
