/*
 * Adapts an optional IParamsProvider to CommonParamsProvider by forwarding each getter; with no
 * provider, getters give null, version code 0 and isOversea false.
 */
package gsdk.impl.gamevideoplayer.glue

import com.bytedance.gmvideoplayer.core.common.CommonParamsProvider
import com.bytedance.ttgame.module.gamevideoplayer.api.glue.IParamsProvider

class ParamsAdapter(private val p: IParamsProvider?): CommonParamsProvider {
    override fun getChannel(): String? = p?.channel

    override fun getDeviceId(): String? = p?.deviceId

    override fun getHostAid(): String? = p?.hostAid

    override fun getUpdateVersionCode(): Int = p?.hostVersionCode ?: 0

    override fun getAppVersion(): String? = p?.hostVersionName

    override fun getConfigUrls(): MutableList<String>? = p?.monitorConfigUrls

    override fun getReportUrls(): MutableList<String>? = p?.monitorReportUrls

    /**
     * The negation of isCNRegion, so only a present provider outside the CN region yields true.
     */
    override fun isOversea(): Boolean = p?.let { !it.isCNRegion } ?: false
}
