/*
 * Runs one Android message loop that receives coded requests and hands each code to the matching
 * method of the shared ValneRiaImpl, which keeps scene handling on this thread. The handler and a
 * shared two-thread scheduled executor are created only in start, so both are null before then.
 * quitSafely sets a flag first, which the public entry points check to stop posting.
 */
package valneria.app

import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

internal class ValneRiaLoopThread(name: String) : HandlerThread(name) {

    var isQuitRequested = false
        private set

    override fun quitSafely(): Boolean {
        isQuitRequested = true
        return super.quitSafely()
    }

    var handler: Handler? = null
        private set

    override fun start() {
        super.start()
        executor = Executors.newScheduledThreadPool(2)
        // The looper getter blocks until the thread has prepared its looper, so the handler is
        // bound to this thread.
        handler = Handler(looper, MessageCallback())
    }

    class MessageCallback : Handler.Callback {
        override fun handleMessage(msg: Message): Boolean {
            when (msg.what) {
                0 -> {
                    // Returning false marks code 0 as unhandled, so the Handler's own
                    // handleMessage is called too.
                    ValneRiaImpl.getInstance().refreshCommonParams()
                    return false
                }
                1 -> ValneRiaImpl.getInstance().handleStartScene(msg)
                2 -> ValneRiaImpl.getInstance().handleStopScene(msg)
                4 -> ValneRiaImpl.getInstance().handleUpdateHeader(msg)
                5 -> ValneRiaImpl.getInstance().flushDataCache()
                100 -> ValneRiaImpl.getInstance().quitLoop()
                else -> return false
            }
            return true
        }
    }

    companion object {
        internal var executor: ScheduledExecutorService? = null
    }
}
