/*
 * Measures battery current, voltage and derived energy over a session, along with charge state,
 * power-save and doze flags, capacity drop and one ambient temperature reading. Construction
 * checks a debug property and probes sysfs paths for a current file. onStart registers the
 * broadcast receivers and the temperature listener, then records the starting capacity. Each
 * sampleData call reads current two ways: from the service through formatCurrent, and from the
 * sysfs file or the service through formatCurrent2. Each reading is multiplied by voltage and
 * added to a running total, and getCacheData adds cached samples the same way. onStop unregisters
 * everything and stores the cost that getDataBeforeEnd uses to scale the totals into the final
 * JSON.
 */
package com.bytedance.ttgame.valneria

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.util.ArrayMap
import com.bytedance.ttgame.valneria.adapter.IAgent
import com.bytedance.ttgame.valneria.core.ContextProvider
import com.bytedance.ttgame.valneria.core.Logger
import com.bytedance.ttgame.valneria.core.twoDigit
import com.bytedance.ttgame.valneria.status.Display
import com.privotix.unityplugin.SystemProperties
import valneria.battery.DeviceChecker
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import org.json.JSONObject

class BatteryAgent : IAgent, SensorEventListener {
    private val TAG = "BatteryAgent"

    /**
     * Running sums of per-sample current × voltage products, one for each current source;
     * getDataBeforeEnd scales them by the stored cost.
     */
    private var totalConsumption = 0.0
    private var totalConsumption2 = 0.0
    /**
     * These guards make sure the battery receiver and the sensor listener are unregistered at most
     * once, whether the call comes from a callback or from onStop.
     */
    private val unregistered = AtomicBoolean(false)
    private val unregisteredSensor = AtomicBoolean(false)
    /**
     * BatteryChargeReceiver latches this to true, and nothing in this class resets it.
     */
    private var isCharged = false
    @Volatile
    private var batteryManager: BatteryManager? = null
    private var isPowerSave = false
    private var isDozeMode = false
    private var temperature: Float? = null
    private var batteryFile: File? = null
    /**
     * Set when no probed sysfs path yields a nonzero reading, so getCurrentV2 goes straight to the
     * service.
     */
    private var cannotFindFileFromSys = false
    private var cost = 0L
    private var sensorManager: SensorManager? = null
    private var sensorTemperature: Sensor? = null
    private var powerReceiver: PowerStateReceiver? = null
    private var batteryReceiver: BatteryChargeReceiver? = null
    /**
     * Capacity read at the end of onStart; it stays -1 until then, or when no BatteryManager is
     * available.
     */
    private var startCapacity: Long = -1
    /**
     * Sticky flag: any sample or cached sample with a non-positive current or voltage sets it for
     * the rest of the session.
     */
    private var dataInvalid = false

    /*
     * Normalizes a raw current reading per vendor; readings outside ±10,000,000 give -1.
     */
    private fun formatCurrent(current: Long): Double {
        // The -1 result is not positive, so sampleData counts such a sample as invalid.
        if (current < -10000000 || current > 10000000) {
            return -1.0
        }
        return when {
            // First branch: values below -10000 are divided by 1000 and the sign is flipped, so
            // -1,500,000 gives 1500.0 and -800 gives 800.0.
            DeviceChecker.isKirinOrHi() || DeviceChecker.isSamsung() -> {
                -(if (current < -10000L) (current / 1000) else current).toDouble()
            }
            // Second branch: only values above 10000 are divided, so 1,500,000 gives 1500.0, while
            // a negative reading keeps its sign and is later counted as invalid.
            DeviceChecker.isOppo -> {
                (if (current > 10000L) (current / 1000) else current).toDouble()
            }
            else -> {
                // Other devices: large negatives take their absolute value first, so both
                // 1,500,000 and -1,500,000 give 1500.0, but -500 stays -500.0.
                var c2 = current
                if (current < -10000L) {
                    c2 = abs(current)
                }
                (if (c2 > 10000L) (c2 / 1000) else c2).toDouble()
            }
        }
    }

    // Like formatCurrent, but the generic branch always yields an absolute value.
    private fun formatCurrent2(current: Long): Double {
        if (current < -10000000 || current > 10000000) {
            return -1.0
        }
        return when {
            DeviceChecker.isKirinOrHi() || DeviceChecker.isSamsung() -> {
                -(if (current < -10000L) (current / 1000) else current).toDouble()
            }
            DeviceChecker.isOppo -> {
                (if (current > 10000L) (current / 1000) else current).toDouble()
            }
            else -> {
                var c2 = current
                if (current < -10000L) {
                    c2 = abs(current)
                }
                (if (c2 > 10000L) (c2 / 1000) else c2).toDouble().run {
                    // The final abs only changes readings between -10000 and 0; for example, -500
                    // gives 500.0 here but -500.0 in formatCurrent. The first two branches match
                    // formatCurrent.
                    abs(this)
                }
            }
        }
    }

    /**
     * Double-checked lazy lookup on the volatile field; if ContextProvider has no context, the
     * result stays null and the lookup is retried on the next call.
     */
    private fun getBatterManager(): BatteryManager? {
        if (batteryManager == null) {
            synchronized(this) {
                if (batteryManager == null) {
                    batteryManager = ContextProvider.get()?.getSystemService(Context.BATTERY_SERVICE) as BatteryManager?
                }
            }
        }
        return batteryManager
    }

    /**
     * Reads the raw current value from the sysfs file, -1 on failure.
     */
    private fun getCurrentFromFile(): Long {
        // Reads only the first line of batteryFile on each call; getCurrentV2 treats the -1 result
        // as its cue to fall back to the service.
        var r: FileReader? = null
        var br: BufferedReader? = null
        return try {
            r = FileReader(batteryFile!!)
            br = BufferedReader(r)
            val l = br.readLine()
            if (l.isBlank()) return -1L
            l.toLong()
        } catch (e: Throwable) {
            Logger.e(TAG, "getCurrentFromFile failed $e")
            -1L
        } finally {
            r?.close()
            br?.close()
        }
    }

    /**
     * 获取电池电压 单位v
     */
    private fun getVoltage(context: Context?): Double {
        if (context == null) {
            return -1.0
        }
        // Passing a null receiver returns the current sticky ACTION_BATTERY_CHANGED intent without
        // registering anything.
        val iFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        val batteryStatus: Intent?
        batteryStatus = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(null, iFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(null, iFilter)
        }
        if (batteryStatus == null) {
            return -1.0
        }
        val voltage = batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1).toDouble()
        // Values under 220 are taken as volts already and larger ones as millivolts, so 3850 gives
        // 3.85; a missing extra stays -1.0 and is counted as invalid.
        return if (voltage < 220) voltage else voltage / 1000
    }

    /**
     * True only when the status is charging or full and the plug type is AC, wireless or USB; a
     * null intent or any other combination gives false.
     */
    private fun ifCharged(intent: Intent?): Boolean {
        var result = false
        intent?.let {
            val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            val batteryPlugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
            when (status) {
                BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_STATUS_FULL -> when (batteryPlugged) {
                    BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_PLUGGED_WIRELESS, BatteryManager.BATTERY_PLUGGED_USB -> result = true
                }
            }
        }
        return result
    }

    /**
     * only in power save mode & doze mode
     */
    inner class PowerStateReceiver : BroadcastReceiver() {
        /**
         * Ignores the intent's extras and re-queries the current state through DeviceChecker; both
         * flags stay false until a change broadcast arrives.
         */
        override fun onReceive(context: Context?, intent: Intent?) {
            intent ?: return
            when (intent.action ?: return) {
                PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED -> isDozeMode = DeviceChecker.isDeviceIdle(ContextProvider.get())
                PowerManager.ACTION_POWER_SAVE_MODE_CHANGED -> isPowerSave = DeviceChecker.isPowerSave(ContextProvider.get())
            }
        }
    }

    private fun getCapacity(): Long {
        val bm = getBatterManager() ?: return -1L
        return bm.getLongProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
    }

    inner class BatteryChargeReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The first charging broadcast latches isCharged and stops listening, so unplugging
            // later does not clear it.
            if (ifCharged(intent)) {
                isCharged = true
                unregister(context)
            }
            Logger.d(TAG, "isCharged: $isCharged")
        }
    }

    private fun registerSensorTemp() {
        sensorManager?.registerListener(this, sensorTemperature,
                SensorManager.SENSOR_DELAY_NORMAL)
    }

    override fun onStart() {
        val ver = Build.VERSION.SDK_INT
        val part1 = IntentFilter()
        powerReceiver = PowerStateReceiver()
        part1.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
        if (ver >= Build.VERSION_CODES.M) {
            part1.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)
        }
        // From TIRAMISU on, registration must state the export mode, and both receivers here are
        // registered as not exported.
        if (ver >= Build.VERSION_CODES.TIRAMISU) {
            ContextProvider.get()?.registerReceiver(powerReceiver, part1, Context.RECEIVER_NOT_EXPORTED)
        } else {
            ContextProvider.get()?.registerReceiver(powerReceiver, part1)
        }
        batteryReceiver = BatteryChargeReceiver()
        ContextProvider.get()?.let { context ->
            if (ver >= Build.VERSION_CODES.TIRAMISU) {
                // Registering for this sticky broadcast delivers the current battery state at
                // once, so a device already charging at start is marked charged right away.
                context.registerReceiver(batteryReceiver, IntentFilter(
                        Intent.ACTION_BATTERY_CHANGED), Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(batteryReceiver, IntentFilter(
                        Intent.ACTION_BATTERY_CHANGED))
            }
            sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
            sensorTemperature = sensorManager?.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE)
            // The listener is only registered when an ambient temperature sensor exists; otherwise
            // temperature stays null and is left out of the result.
            sensorTemperature?.let {
                registerSensorTemp()
            }
        }
        // Read after the receivers are in place; getDataBeforeEnd subtracts the end capacity from
        // this value.
        startCapacity = getCapacity()
    }

    private fun unregister(context: Context?) {
        // compareAndSet lets both the charge receiver and onStop call this, while only the first
        // call unregisters.
        if (unregistered.compareAndSet(false, true)) {
            context?.unregisterReceiver(batteryReceiver)
            batteryReceiver = null
        }
    }

    override fun onStop(cost: Long) {
        unregister(ContextProvider.get())
        powerReceiver?.let {
            ContextProvider.get()?.unregisterReceiver(powerReceiver)
        }
        // Stored for getDataBeforeEnd, which reports the energy totals only when it is positive.
        this.cost = cost
        unregisterSensorTemp()
    }

    private var log = false

    /**
     * Probed in this order by tryFindCurrentFile; the first path whose first line parses to a
     * nonzero number is kept.
     */
    private val batteryTempPaths = listOf(
            "/sys/class/power_supply/battery/batt_current",
            "/sys/class/power_supply/battery/current_now",
            "/sys/class/power_supply/battery/batt_current_now",
            "/sys/class/power_supply/battery/batt_power_meter"
    )

    /**
     * Runs after log and batteryTempPaths are set, because initializers and init blocks run in
     * declaration order. If this block throws before probing, neither batteryFile nor
     * cannotFindFileFromSys is set, and getCurrentV2 then reads 0.
     */
    init {
        try {
            if (SystemProperties.get("log.tag.valneria.battery.log", "0") == "1") {
                log = true
                Logger.v("log on")
            }
            tryFindCurrentFile()
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     *@param interval    sample interval
     */
    override fun sampleData(interval: Int): ArrayMap<String, Double> {
        // Keys current, voltage and current2 hold the formatted readings; energy and energy2 hold
        // their products with voltage, or 0.0 when either factor is not positive.
        val result = ArrayMap<String, Double>()
        val current = getCurrent()
        val voltage = getVoltage(ContextProvider.get())
        result["current"] = current
        result["voltage"] = voltage
        val current2 = getCurrentV2()
        result["current2"] = current2
        if (log) {
            Logger.v("format current $current, current2 $current2, voltage $voltage")
        }
        if (current > 0 && voltage > 0) {
            // For example, current 1500.0 and voltage 3.85 give 5775.0 before twoDigit, and that
            // value is also added to totalConsumption.
            val energy = (current * voltage).twoDigit()
            result["energy"] = energy
            totalConsumption += energy
        } else {
            result["energy"] = 0.0
            dataInvalid = true
        }
        if (current2 > 0 && voltage > 0) {
            val energy2 = (current2 * voltage).twoDigit()
            result["energy2"] = energy2
            totalConsumption2 += energy2
        } else {
            result["energy2"] = 0.0
            dataInvalid = true
        }
        return result
    }

    private fun getCurrent(): Double {
        val bm = getBatterManager() ?: return -1.0
        val c = bm.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)
        if (log) Logger.v("raw current(service) $c")
        return formatCurrent(c)
    }

    private fun getCurrentV2(): Double {
        // The service is used when no sysfs file was found. With a file, a -1 read falls back to
        // the service. With neither, the reading is 0, so energy2 is zero and the data is marked
        // invalid.
        val c = when {
            cannotFindFileFromSys -> {
                getBatterManager()?.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW) ?: -1L
            }
            batteryFile != null -> {
                getCurrentFromFile().also { if (log) Logger.v("raw current(file) $it") }.takeIf { it != -1L }
                        ?: getBatterManager()?.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)
                        ?: -1L
            }
            else -> 0L
        }
        return formatCurrent2(c)
    }

    /**
     * Adds the raw product of a cached sample to the totals without twoDigit; a missing key counts
     * as 0.0 and so marks the data invalid.
     */
    override fun getCacheData(cache: ArrayMap<String, Double>?) {
        cache ?: return
        val current = cache["current"] ?: 0.0
        val current2 = cache["current2"] ?: 0.0
        val voltage = cache["voltage"] ?: 0.0
        if (current > 0 && voltage > 0) {
            totalConsumption += current * voltage
        } else {
            dataInvalid = true
        }
        if (current2 > 0 && voltage > 0) {
            totalConsumption2 += current2 * voltage
        } else {
            dataInvalid = true
        }
    }

    override fun getDataBeforeEnd(): JSONObject {
        val result = JSONObject()
        result.put("isCharged", isCharged)
        if (cost > 0) {
            // cost / 1000 is integer division done before the multiply, so a cost of 7,200,000
            // gives 7200, and a total of 100.0 then gives 7200 × 100 / 3600 = 200.0.
            result.put("totalEnergy", (cost / 1000 * totalConsumption / 3600).twoDigit())
            result.put("totalEnergy2", (cost / 1000 * totalConsumption2 / 3600).twoDigit())
        }
        // Capacity drop since onStart; for example, 80 at start and 72 now gives 8. It is skipped
        // when the current capacity is not positive.
        getCapacity().takeIf { it > 0 }?.let {
            result.put("capacity", startCapacity - it)
        }
        result.put("invalid", dataInvalid)
        result.put("lowPower", isPowerSave)
        result.put("dozeMode", isDozeMode)
        temperature?.let { result.put("temperature", it) }
        result.put("refreshRate", Display.refreshRate.toInt())
        if (log) {
            result.toString().let {
                Logger.v(it)
            }
        }
        return result
    }

    override fun getName(): String {
        return "battery"
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    /**
     * Only the first reading is kept, because the listener is removed right after values[0] is
     * stored.
     */
    override fun onSensorChanged(event: SensorEvent?) {
        temperature = event?.values?.get(0)
        unregisterSensorTemp()
    }

    private fun unregisterSensorTemp() {
        // Runs at most once; when no sensor was found, nothing was registered and only the flag
        // flips.
        if (unregisteredSensor.compareAndSet(false, true)) {
            sensorTemperature?.let {
                sensorManager?.unregisterListener(this)
                sensorTemperature = null
            }
        }
    }

    private fun tryFindCurrentFile() {
        var r: FileReader? = null
        var br: BufferedReader? = null
        try {
            var canRead = false
            // Once a path matches, canRead makes every later iteration return at once. Blank
            // lines, zero readings, unparsable text and unreadable paths all move on to the next
            // path.
            batteryTempPaths.forEach {
                if (canRead) return@forEach
                val f = File(it)
                try {
                    br?.close()
                    r?.close()
                    r = FileReader(f)
                    br = BufferedReader(r)
                    val l = br!!.readLine()
                    if (l.isNullOrBlank()) return@forEach
                    if (abs(l.toDouble()) > 0) {
                        if (log) Logger.v("find current file $it")
                        batteryFile = f
                        canRead = true
                    }
                } catch (t: Throwable) {
                    // unreadable path, try the next one
                }
            }
            // With no usable path, getCurrentV2 reads from the BatteryManager service instead.
            if (!canRead) {
                cannotFindFileFromSys = true
                if (log) Logger.v("can not find current file")
            }

        } catch (t: Throwable) {
            Logger.e(TAG, "find battery file error")
            t.printStackTrace()
        } finally {
            r?.close()
            br?.close()
        }
    }

}
