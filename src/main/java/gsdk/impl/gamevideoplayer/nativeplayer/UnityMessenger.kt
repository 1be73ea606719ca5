/*
 * Sends messages to Unity by calling UnityPlayer.UnitySendMessage through reflection, resolving
 * the class, method and currentActivity field on first use.
 */
package gsdk.impl.gamevideoplayer.nativeplayer

import java.lang.reflect.Field
import java.lang.reflect.Method

/**
 * 通过反射调 com.unity3d.player.UnityPlayer.UnitySendMessage
 */
object UnityMessenger {

    /** UnityPlayer 类，initUnityReflection 后赋值 */
    var unityPlayerClass: Class<Any>? = null

    /** UnityPlayer.currentActivity 字段（已设为可访问） */
    var currentActivityField: Field? = null

    /**
     * UnitySendMessage is static, so invoke is given null as its target.
     */
    private var unitySendHandle: Method? = null

    private const val UNITY_CLASS_NAME = "com.unity3d.player.UnityPlayer"

    fun sendMessage(gameObject: String, name: String, message: String) {
        // Lookup runs until unityPlayerClass is set; if Class.forName throws, the exception
        // reaches the caller and the next send tries again.
        if (unityPlayerClass == null) {
            initUnityReflection()
        }
        // If the handle is null, the send does nothing.
        unitySendHandle?.invoke(null, gameObject, name, message)
    }

    fun initUnityReflection() {
        @Suppress("UNCHECKED_CAST")
        unityPlayerClass = Class.forName(UNITY_CLASS_NAME) as Class<Any>?
        unitySendHandle = unityPlayerClass?.getDeclaredMethod(
            "UnitySendMessage",
            String::class.java,
            String::class.java,
            String::class.java
        )
        // Made accessible so the field can be read even when it is not public.
        currentActivityField = unityPlayerClass?.getDeclaredField("currentActivity")
        currentActivityField?.isAccessible = true
    }
}
