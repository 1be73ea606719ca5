package valneria.app

import android.util.Log
import com.bytedance.ttgame.valneria.adapter.ILogger

/**
 * Every level uses the tag "ValneRia", so one logcat filter shows all output.
 */
class LogcatLogger : ILogger {

    override fun d(content: String) {
        Log.d("ValneRia", content)
    }

    override fun e(content: String) {
        Log.e("ValneRia", content)
    }

    override fun v(content: String) {
        Log.v("ValneRia", content)
    }

    override fun w(content: String) {
        Log.w("ValneRia", content)
    }
}
