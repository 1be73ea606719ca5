/*
 * Stand-in for the Qiniu short-video SDK (com.qiniu.pili.droid.shortvideo, a vendor SDK that no
 * registry serves): the microphone's settings for a screen recording (the SDK's defaults).
 */
package com.qiniu.pili.droid.shortvideo;

public class PLMicrophoneSetting {
}
