/*
 * Answers questions about the device. Brand and hardware checks are computed once from Build
 * values and remembered in three-state fields. Idle and power-save modes are asked of PowerManager
 * on every call. Each check returns false when its input is empty, the context is null or the
 * service call fails.
 */
package valneria.battery

import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.text.TextUtils
import java.util.Locale

object DeviceChecker {
    private const val VALUE_YES = 1
    private const val VALUE_NO = 2

    /**
     * 表示未赋值
     */
    private const val VALUE_UNKNOWN = 3

    /**
     * Each starts as VALUE_UNKNOWN and holds VALUE_YES or VALUE_NO after the first check, for the
     * life of the process.
     */
    private var oppoState = VALUE_UNKNOWN
    private var hardwareState = VALUE_UNKNOWN
    private var samsungState = VALUE_UNKNOWN

    val isOppo: Boolean
        get() {
            if (oppoState != VALUE_UNKNOWN) {
                return oppoState == VALUE_YES
            }

            if (!TextUtils.isEmpty(Build.BRAND)) {
                // Matching is by lowercase substring, so a brand "OPPO" or "oppo-x" counts, and an
                // empty brand counts as no.
                val brand = Build.BRAND.lowercase(Locale.getDefault())
                oppoState = if (brand.contains("oppo")) {
                    VALUE_YES
                } else {
                    VALUE_NO
                }
            } else {
                oppoState = VALUE_NO
            }
            return oppoState == VALUE_YES
        }

    fun isKirinOrHi(): Boolean {
        if (hardwareState != VALUE_UNKNOWN) {
            return hardwareState == VALUE_YES
        }

        if (!TextUtils.isEmpty(Build.HARDWARE)) {
            val hardware = Build.HARDWARE.lowercase(Locale.getDefault())
            // Any hardware name containing "hi" counts, not only names starting with it, so the
            // kirin branch only adds names without "hi".
            hardwareState = if (hardware.contains("hi")) {
                VALUE_YES
            } else if (hardware.contains("kirin")) {
                VALUE_YES
            } else {
                VALUE_NO
            }
        } else {
            hardwareState = VALUE_NO
        }
        return hardwareState == VALUE_YES
    }

    fun isSamsung(): Boolean {
        if (samsungState != VALUE_UNKNOWN) {
            return samsungState == VALUE_YES
        }

        if (!TextUtils.isEmpty(Build.BRAND)) {
            val brand = Build.BRAND.lowercase(Locale.getDefault())
            samsungState = if (brand.contains("samsung")) {
                VALUE_YES
            } else {
                VALUE_NO
            }
        } else {
            samsungState = VALUE_NO
        }
        return samsungState == VALUE_YES
    }

    fun isDeviceIdle(ctx: Context?): Boolean {
        // Below Android M the idle check is not attempted and the result is false.
        if (ctx != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                val pxm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager?
                if (pxm != null) {
                    return pxm.isDeviceIdleMode
                }
            } catch (throwable: Exception) {
                // ignore
            }
        }
        return false
    }

    /**
     * 是否处于省电模式
     */
    fun isPowerSave(ctx: Context?): Boolean {
        if (ctx != null) {
            try {
                // Any exception from the lookup is swallowed and treated as not in power-save
                // mode.
                val pxm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager?
                if (pxm != null) {
                    return pxm.isPowerSaveMode
                }
            } catch (throwable: Exception) {
                // ignore
            }
        }
        return false
    }
}
