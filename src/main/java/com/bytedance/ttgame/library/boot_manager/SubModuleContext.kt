/*
 * Carries the app Context and SdkConfig that every BootTask constructor receives.
 */
package com.bytedance.ttgame.library.boot_manager

import android.content.Context
import com.bytedance.ttgame.core.SdkConfig

data class SubModuleContext (
    @JvmField val appContext: Context,
    @JvmField val sdkConfig: SdkConfig,
)
