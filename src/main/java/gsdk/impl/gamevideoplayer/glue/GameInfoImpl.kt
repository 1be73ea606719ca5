/*
 * Holds app, server and role identifiers plus free-form extra parameters, set through chainable
 * setters that return this, and serializes them to JSON. Equality and hashing depend only on the
 * three identifiers.
 */
package gsdk.impl.gamevideoplayer.glue

import com.bytedance.ttgame.module.gamevideoplayer.api.glue.IGameInfo
import org.json.JSONObject

class GameInfoImpl private constructor(
    private var appId: String?,
    private var serverId: String?,
    private var roleId: String?
): IGameInfo {
    /**
     * Extra values from set(); equals, hashCode and toString ignore them.
     */
    private val params: MutableMap<String, Any?> = mutableMapOf()

    constructor() : this(null, null, null)

    override fun setAppId(appId: String?): IGameInfo {
        this.appId = appId
        return this
    }

    override fun setServerId(serverId: String?): IGameInfo {
        this.serverId = serverId
        return this
    }

    override fun setRoleId(roleId: String?): IGameInfo {
        this.roleId = roleId
        return this
    }

    override fun set(key: String, param: Any?): IGameInfo {
        params[key] = param
        return this
    }

    override fun toJSONObject(): JSONObject {
        // The three fixed keys are put after the map is copied, so they override same-named
        // entries from set(); on Android's org.json a null value removes the key instead of
        // storing it.
        return JSONObject(params).apply {
            // A null or empty appId falls back to the provider's host aid, so appId "" with
            // hostAid "123" yields app_id "123"; with no provider the key is dropped.
            put("app_id", appId?.takeIf { it.isNotEmpty() } ?: GlueRegistry.paramsProvider?.hostAid)
            put("server_id", serverId)
            put("role_id", roleId)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GameInfoImpl) return false
        return appId == other.appId && serverId == other.serverId && roleId == other.roleId
    }

    override fun hashCode(): Int {
        var result = appId?.hashCode() ?: 0
        result = 31 * result + (serverId?.hashCode() ?: 0)
        result = 31 * result + (roleId?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "GameInfo(appId=" + appId + ", serverId=" + serverId + ", roleId=" + roleId + ")"
    }
}
