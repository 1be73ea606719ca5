/*
 * Base class for a startup task whose init() runs at most once, started either when every bit of
 * its trigger mask has been cleared through clearFlagAndTryStart() or when waitInit() forces it.
 * doInit() guards the run with an AtomicBoolean under the instance lock. It can skip the task in
 * sub-processes not listed by subProcessOns() and reports the duration to BootManager's monitor
 * when one is set. isFinished turns true only after init() returns normally. The SubModuleContext
 * given to a constructor goes into one companion field shared by all tasks.
 */
package com.bytedance.ttgame.library.boot_manager

import android.os.SystemClock
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean

abstract class BootTask
/**
 * BootTask有三个核心方法
 * 1. [.init]方法：进行初始化工作，必须实现
 * 2. [.dependOns]方法：返回依赖的其它task
 * 3. [.subTasks]方法：返回子task
 * 注意，BootTask 需要有一个参数为 [SubModuleContext] 的构造函数
 */(context: SubModuleContext) {

    @Volatile
    private var initialized = false
    private val initializing = AtomicBoolean(false)

    init {
        moduleContext = context
    }

    // Bitmask filled once during construction from the open triggerOn(); the task starts when it
    // reaches 0.
    private var triggerOnAllFlag: Int = triggerOn()


    /**
     * 初始化方法
     */
    abstract fun init()


    /**
     * 清除相应的标志位,相应位清零，与按位与运算符（&）的组合都会将原数据的特定位归0的功能
     *
     */
    fun clearFlagAndTryStart(
        @TriggerType type: Int
    ) {
        synchronized(this) {
            // Example: a mask of 0b11 cleared with type 0b01 leaves 0b10 and waits; clearing 0b10
            // next leaves 0 and starts doInit().
            triggerOnAllFlag = triggerOnAllFlag and type.inv()
        }
        if (triggerOnAllFlag == 0) {
            doInit()
        }
    }


    @Synchronized
    fun doInit() {
        // Admits one caller per instance. Later callers wait until the running init() returns.
        if (initializing.compareAndSet(false, true)) {
            // When sub-process limiting is on and the task is not marked for all processes, it
            // runs only if subProcessOns() lists the current sub-process name.
            if (BootManager.getInstance().isSubProcessLimitFlag && !runOnAllProcess()) {
                // When the task is skipped here or below, initializing stays set, so later
                // doInit() calls return at once and isFinished stays false.
                val processName = subProcessOns() ?: return
                if (!processName.contains(BootManager.getInstance().subProcessName)) {
                    return
                }
            }

            val start = SystemClock.uptimeMillis()
            init()
            // Reached only if init() returns; an exception propagates with initializing still set.
            initialized = true
            if (BootManager.getInstance().bootTaskMonitor != null) {
                // Reports elapsed uptime in milliseconds, together with the original trigger mask
                // from a fresh triggerOn() call, not the bits that remain.
                BootManager.getInstance().bootTaskMonitor.finishInit(
                    getName(),
                    SystemClock.uptimeMillis() - start,
                    runOn(),
                    triggerOn()
                )
            }
        }
    }

    protected open fun getName(): String {
        return this.javaClass.name
    }

    protected open fun runOnAllProcess(): Boolean {
        return false
    }

    protected open fun subProcessOns(): MutableList<String>? {
        return null
    }

    /**
     * 是否已经初始化完成了
     *
     * @return true:已完成 false:尚未完成
     */


    val isFinished: Boolean
        get() = initialized


    /**
     * 返回所依赖的任务的类名
     *
     * @return 所依赖任务的类名
     */


    protected open fun dependOns(): MutableList<String>? {
        return null
    }

    protected open fun triggerOn(): Int {
        // The default mask of 1 starts the task on the first clear of bit 1.
        return 1
    }

    @RunType
    open fun runOn(): Int {
        return 0
    }


    /**
     * 等待初始化结果
     */


    fun waitInit() {
        try {
            // Checks again under the lock so that a task finished by another thread is not forced
            // a second time.
            if (!isFinished) {
                synchronized(this) {
                    if (!isFinished) {
                        Log.e(
                            "BootManager",
                            "所依赖初始化任务未执行，强制执行" + this.javaClass.canonicalName
                        )
                        doInit()
                        return
                    }
                }
            }
        } catch (e: Throwable) {
            Log.e("BootManager", "强制执行出错，再试一次" + this.javaClass.canonicalName)
            // Resets the gate so the retry runs init() again; a second failure propagates to the
            // caller.
            initializing.set(false)
            doInit()
        }
    }


    /**
     * 返回子任务
     *
     * @return 子任务列表，如果无子任务返回null
     */


    open fun subTasks(): MutableList<BootTask>? {
        return null
    }


    open fun release() {
    }

    override fun toString(): String {
        return "BootTask{" +
                "name=" + getName() +
                '}'
    }

    companion object{
        /**
         * Each BootTask construction overwrites this, so it holds the context passed to the most
         * recent one.
         */
        internal lateinit var moduleContext: SubModuleContext
    }
}
