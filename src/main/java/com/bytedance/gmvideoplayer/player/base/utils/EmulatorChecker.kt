/*
 * Single-method hook that reports whether the device is an emulator.
 */
package com.bytedance.gmvideoplayer.player.base.utils

/**
 * 模拟器检测接口。
 * 实现类提供模拟器检测逻辑。
 */
interface EmulatorChecker {
    fun checkEmulator(): Boolean
}
