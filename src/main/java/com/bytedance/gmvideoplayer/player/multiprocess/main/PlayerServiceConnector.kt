/*
 * Binds to PlayerService and tracks the resulting IPlayerService proxy. connect stores the action
 * to run on connection and puts a MainPlayerInfoProvider binder in the intent extras so the
 * service can query this process; the stored action runs on every onServiceConnected, including
 * rebinds. service is cleared when the binder dies or the connection drops, but the disconnected
 * action runs only when the connection drops.
 */
package com.bytedance.gmvideoplayer.player.multiprocess.main

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import com.bytedance.gmvideoplayer.core.common.PlayerLog
import com.bytedance.gmvideoplayer.player.multiprocess.IPlayerService
import com.bytedance.gmvideoplayer.player.multiprocess.sub.PlayerService
import com.bytedance.gmvideoplayer.player.multiprocess.utils.BinderCallHelper

/**
 * 跨进程Service连接器，负责绑定和解绑服务
 * */
class PlayerServiceConnector(private val context: Context) {
    companion object {
        const val TAG = "ServiceConnector"
    }

    private var connectedAction: ((IPlayerService) -> Unit)? = null

    private var disconnectedAction: (() -> Unit)? = null

    var service: IPlayerService? = null
        private set


    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            val playerService = IPlayerService.PlayerServiceStub.asInterface(binder)
            // The action runs before service is assigned, so inside it service still holds the
            // previous value, null on first connect.
            connectedAction?.apply {
                BinderCallHelper.callSafely(playerService, this)
            }
            service = playerService
            // 服务进程死亡时清空引用
            binder?.apply {
                try {
                    // The death recipient only nulls service; it does not call disconnectedAction.
                    linkToDeath({
                        unlinkService()
                    }, 0)
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }
        }

        private fun unlinkService() {
            service = null
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            service = null
            disconnectedAction?.invoke()
        }

    }

    fun connect(connectedAction: (IPlayerService) -> Unit) {
        this.connectedAction = connectedAction
        val intent = Intent(context, PlayerService::class.java)
        val bundle = Bundle()
        bundle.putBinder("common_service", MainPlayerInfoProvider())
        intent.putExtra("binders", bundle)
        // BIND_AUTO_CREATE starts the service if needed; ServiceConnection callbacks are delivered
        // on the main thread.
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
    }

    fun disconnect() {
        try {
            // unbindService throws IllegalArgumentException when not bound, so an extra disconnect
            // is logged instead of crashing.
            context.unbindService(connection)
        } catch (e: Exception) {
            PlayerLog.errorWithThrowable(TAG, "disconnect exception", e)
        }
    }

    fun setDisconnectedAction(disconnectedAction: () -> Unit) {
        this.disconnectedAction = disconnectedAction
    }
}
