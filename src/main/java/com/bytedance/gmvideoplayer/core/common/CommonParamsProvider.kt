/*
 * Host-implemented source of device, app and endpoint values that the SDK monitor reporter
 * validates and reads when it initializes.
 */
package com.bytedance.gmvideoplayer.core.common

interface CommonParamsProvider {

    fun getDeviceId(): String?

    fun getHostAid(): String?

    fun getChannel(): String?

    fun getAppVersion(): String?

    fun getUpdateVersionCode():Int

    fun isOversea():Boolean

    fun getConfigUrls(): List<String>?

    fun getReportUrls():List<String>?
}
