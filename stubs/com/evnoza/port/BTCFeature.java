/*
 * Stand-in for the ByteBench device-benchmark SDK (com.evnoza, a vendor SDK that no registry
 * serves): the device features that a strategy scores, each under the name the host reads it by.
 */
package com.evnoza.port;

public enum BTCFeature {
    DEVICE_OVERALL_SCORE("overall_score"),
    DEVICE_CPU_SCORE("cpu_score"),
    DEVICE_GPU_SCORE("gpu_score"),
    DEVICE_MEMORY_SCORE("memory_score"),
    DEVICE_VIDEO_SCORE("video_score"),
    DEVICE_IO_SCORE("io_score"),
    DEVICE_VIDEO_PLAY_SCENE_SCORE("video_play_scene"),
    DEVICE_APP_LAUNCH_SCENE_SCORE("app_launch_scene"),
    DEVICE_VIDEO_RECORD_SCENE_SCORE("video_record_scene");

    private final String key;

    BTCFeature(String key) {
        this.key = key;
    }

    public String key() {
        return key;
    }
}
