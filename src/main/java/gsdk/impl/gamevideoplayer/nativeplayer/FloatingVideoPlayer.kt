/*
 * Drives a floating video player with two layouts, type 0 (window) and type 1 (fullscreen), both
 * inflated through floatingPlayer in init, whose buttons report an event and then close, switch
 * type, or play and pause. Player callbacks are not handled in place: PlayerEventForwarder turns
 * each one into a small Runnable posted to mainHandler, which updates icons, auto-hide and the
 * loading state on the main looper. A repeating progressUpdater on the same handler refreshes the
 * fullscreen time labels and seek bar every 500 ms unless the user is dragging. controlsDisabled
 * and seekBarTracking are the flags these paths share, and release() clears the listeners and
 * every pending handler task, which also stops the progress loop.
 */
package gsdk.impl.gamevideoplayer.nativeplayer

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.bytedance.gmvideoplayer.core.impl_native.floating.FloatingEventReporter
import com.bytedance.gmvideoplayer.core.impl_native.floating.FloatingSwitchListener
import com.bytedance.gmvideoplayer.core.impl_native.floating.FloatingVisibilityListener
import com.bytedance.gmvideoplayer.core.impl_native.floating.OnDragListener
import com.bytedance.gmvideoplayer.player.base.api.PlayerStateListener
import com.bytedance.ttgame.module.gamevideoplayer.api.nativeplayer.IViewController
import com.bytedance.ttgame.module.gamevideoplayer.impl.nativeplayer.R
import com.bytedance.ttgame.module.gamevideoplayer.impl.nativeplayer.floating.LoadingView

// 形态类型：0 为窗口，1 为全屏
internal class FloatingVideoPlayer(
    activity: Activity,
    x: Int,
    y: Int,
    width: Int,
    height: Int,
    private var externalListener: PlayerStateListener?,
    private var floatingWindowListener: FloatingSwitchListener?,
    private var floatingStateListener: OnDragListener?,
    private var floatingActionListener: FloatingVisibilityListener?,
) : BaseFloatingPlayer(
    activity, x, y, width, height
), IViewController {

    /**
     * Builds a player with no external, drag, switch or visibility listener.
     */
    constructor(
        activity: Activity,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
    ) : this(activity, x, y, width, height, null, null, null, null)

    /**
     * Registered with behaviour at the end of init; it forwards every state change to
     * externalListener after posting the UI work.
     */
    private val stateListener = PlayerEventForwarder()

    /**
     * No callback here touches a view directly; each posts a Runnable to mainHandler, so views are
     * only changed on the main looper.
     */
    inner class PlayerEventForwarder : PlayerStateListener {
        override fun onVideoSizeChanged(width: Int, height: Int) {
            mainHandler.post(VideoSizeRunnable(width, height))
        }

        override fun onLoadStateChanged(loadState: Int) {
            mainHandler.post(LoadStateRunnable(loadState))
        }

        override fun onPlayerStateChanged(
            state: Int,
            extra: Int,
            info: String?,
        ) {
            // State 2 picks the pause icon, 3 the play icon, and 4 the play icon only when loop is
            // off; any other state leaves the icon as it is.
            val windowPlayIcon = when (state) {
                2 -> R.drawable.gsdk_videoplayer_ic_window_pause
                3 -> R.drawable.gsdk_videoplayer_ic_window_play
                4 -> {
                    if (!loop) R.drawable.gsdk_videoplayer_ic_window_play
                    else null
                }
                else -> null
            }
            if (windowPlayIcon != null) {
                mainHandler.post(WindowPlayPauseIconRunnable(windowPlayIcon))
            }

            // Same mapping with the fullscreen drawables, since both layouts exist at once and
            // either may be on screen.
            val fullscreenPlayIcon = when (state) {
                2 -> R.drawable.gsdk_videoplayer_ic_fullscreen_pause
                3 -> R.drawable.gsdk_videoplayer_ic_fullscreen_play
                4 -> {
                    if (!loop) R.drawable.gsdk_videoplayer_ic_fullscreen_play
                    else null
                }
                else -> null
            }
            if (fullscreenPlayIcon != null) {
                mainHandler.post(FullscreenPlayPauseIconRunnable(fullscreenPlayIcon))
            }

            // With loop off, state 4 brings the overlay back for the current type and turns
            // auto-hide off so the controls stay visible; state 2 turns auto-hide back on.
            if (!loop && state == 4) {
                mainHandler.post(RestoreStateRunnable())
            } else if (state == 2) {
                mainHandler.post(ShowControlsRunnable())
            }

            // States 1 and 5 also clear the loading state, in addition to load state 1.
            if (state == 1 || state == 5) {
                mainHandler.post(EnableControlsRunnable())
            }

            // Called synchronously on the caller's thread, not through mainHandler.
            externalListener?.onPlayerStateChanged(state, extra, info)
        }

        // Passes the reported video size to floatingPlayer on the main looper.
        inner class VideoSizeRunnable(private val width: Int, private val height: Int) : Runnable {
            override fun run() {
                floatingPlayer.updateVideoSize(width, height)
            }
        }

        inner class LoadStateRunnable(private val loadState: Int) : Runnable {
            override fun run() {
                // Load state 1 hides the loading views and re-enables controls, and 2 shows them
                // and blocks input; any other value is ignored.
                when (loadState) {
                    1 -> {
                        enableControls()
                    }
                    2 -> {
                        disableControls()
                    }
                }
            }
        }

        inner class WindowPlayPauseIconRunnable(private val drawableRes: Int) : Runnable {
            override fun run() {
                windowPlayPauseView.setImageResource(drawableRes)
            }
        }

        inner class FullscreenPlayPauseIconRunnable(private val drawableRes: Int) : Runnable {
            override fun run() {
                fullscreenPlayPauseView.setImageResource(drawableRes)
            }
        }

        inner class EnableControlsRunnable : Runnable {
            override fun run() {
                enableControls()
            }
        }

        inner class ShowControlsRunnable : Runnable {
            override fun run() {
                floatingPlayer.setAutoHideEnabled(true)
            }
        }

        inner class RestoreStateRunnable : Runnable {
            override fun run() {
                floatingPlayer.showOverlay(floatingPlayer.currentType())
                floatingPlayer.setAutoHideEnabled(false)
            }
        }
    }

    /**
     * Reschedules itself 500 ms after each run, so it keeps going until release() removes all
     * mainHandler callbacks.
     */
    private val progressUpdater = object : Runnable {
        override fun run() {
            val time = behaviour.time
            val duration = behaviour.duration
            fullscreenPlayTimeView.text = TimeFormatter.formatTime(time)
            fullscreenDurationTimeView.text = TimeFormatter.formatTime(duration)
            if (!seekBarTracking) {
                // Skipped while the user drags so the thumb is not pulled back; e.g. time 30 and
                // duration 120 give 25 on the 0..100 scale.
                fullscreenSeekBar.progress = (time / duration * 100).toInt()
            }
            mainHandler.postDelayed(this, 500)
        }
    }
    /**
     * Declared after stateListener and progressUpdater, which only read it when they run, and
     * before init, so it is set when init posts progressUpdater.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // 窗口使用
    private lateinit var windowPlayPauseView: ImageView
    /**
     * Nullable, unlike the other views, so a layout without a loading view just skips show and
     * hide.
     */
    private var windowLoadingView: LoadingView? = null
    // 全屏使用
    private lateinit var fullscreenPlayPauseView: ImageView
    private lateinit var fullscreenPlayTimeView: TextView
    private lateinit var fullscreenDurationTimeView: TextView
    private lateinit var fullscreenSeekBar: SeekBar
    private var fullscreenLoadingView: LoadingView? = null

    /**
     * Set while loading; it makes play/pause clicks do nothing, and enableControls or release
     * clears it.
     */
    private var controlsDisabled = false
    /**
     * True from onStartTrackingTouch to onStopTrackingTouch so that progressUpdater leaves the
     * seek bar alone.
     */
    private var seekBarTracking = false

    init {
        // 初始化窗口形态
        floatingPlayer.inflateLayout(
            0,
            R.layout.gsdk_videoplayer_layout_floating_window,
            R.id.layout_overlay,
        )?.let { windowView ->
            // 初始化关闭按钮
            windowView.bindClick<View>(R.id.iv_close, true)
            // 初始化全屏按钮
            windowView.bindClick<View>(R.id.iv_change_type, true)
            // 获取播放/暂停按钮
            windowPlayPauseView = windowView.bindClick(R.id.iv_play_pause, true)
            windowLoadingView = windowView.findViewById(R.id.progress)
        }

        // 初始化全屏形态
        floatingPlayer.inflateLayout(
            1,
            R.layout.gsdk_videoplayer_layout_floating_fullscreen,
            R.id.layout_overlay,
        )?.let { fullscreenView ->
            // 初始化关闭按钮
            fullscreenView.bindClick<View>(R.id.iv_close, false)
            // 初始化切换窗口按钮
            fullscreenView.bindClick<View>(R.id.iv_change_type, false)
            // 获取播放/暂停按钮
            fullscreenPlayPauseView = fullscreenView.bindClick(R.id.iv_play_pause, false)
            // 获取播放时长文本
            fullscreenPlayTimeView = fullscreenView.findViewById<TextView>(R.id.tv_play_time)!!
            // 获取总时长文本
            fullscreenDurationTimeView = fullscreenView.findViewById<TextView>(R.id.tv_duration_time)!!
            // 获取进度条
            fullscreenSeekBar = fullscreenView.findViewById<SeekBar>(R.id.seek_bar)!!
            // 初始化loading视图
            fullscreenLoadingView = fullscreenView.findViewById(R.id.progress)
            // 进度条相关
            fullscreenSeekBar.max = 100
            // The seek bar holds a 0..100 percentage of duration; onProgressChanged is empty, so a
            // seek happens only when the drag ends.
            fullscreenSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                // Progress and time at the start of the drag, kept only for the slide report.
                private var progress: Int = 0
                private var time: Double = 0.0

                override fun onProgressChanged(
                    seekBar: SeekBar,
                    value: Int,
                    fromUser: Boolean,
                ) {}

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                    // Auto-hide is off for the fullscreen layout during the drag so the controls
                    // cannot vanish under the finger.
                    floatingPlayer.setLayoutAutoHideEnabled(1, false)
                    seekBarTracking = true
                    progress = seekBar.progress
                    time = behaviour.time
                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    val duration: Double = behaviour.duration
                    // e.g. progress 40 of a 150 s video gives 60 s.
                    val dragTime = seekBar.progress * duration / 100.0
                    FloatingEventReporter.reportProgressBarSlide(
                        startTime = time,
                        startProgress = progress,
                        endTime = dragTime,
                        endProgress = seekBar.progress,
                        totalDuration = duration,
                    )

                    // Playback starts before the seek, so a drag made while paused also resumes
                    // playback.
                    if (!behaviour.isPlaying) {
                        behaviour.play()
                    }
                    behaviour.seekTo(dragTime)
                    seekBarTracking = false
                    floatingPlayer.setLayoutAutoHideEnabled(1, true)
                }
            })
        }
        // From here on the player's callbacks reach stateListener.
        behaviour.addPlayerStateListener(stateListener)
        floatingPlayer.setOnDragListener(floatingStateListener)
        floatingPlayer.setSwitchListener(floatingWindowListener)
        floatingPlayer.setVisibilityListener(floatingActionListener)
        // Wraps floatingActionListener so that a visibility change with reason 1 first calls
        // release() and then reaches the wrapped listener, which is captured at construction time.
        floatingPlayer.setVisibilityListener(object : FloatingVisibilityListener {
            private val forwardListener = floatingActionListener

            override fun onFloatingVisibilityChanged(visibility: Int) {
                forwardListener?.onFloatingVisibilityChanged(visibility)
            }

            override fun onFloatingVisibilityChangedWithReason(visibility: Int, reason: Int) {
                if (reason == 1) {
                    release()
                }
                forwardListener?.onFloatingVisibilityChangedWithReason(visibility, reason)
            }
        })

        // Starts the 500 ms progress loop; its first run comes after the constructor returns, on
        // the main looper.
        mainHandler.post(progressUpdater)
    }

    /**
     * Finds a child by id, which must exist, wires its click to the action for that id and returns
     * it as the type the caller expects; forWindow picks layout type 0 or 1 for onLayoutClick and
     * the "window" or "fullscreen" label in reports.
     */
    private fun <V : View> View.bindClick(id: Int, forWindow: Boolean): V {
        val view = findViewById<V>(id)!!
        view.setOnClickListener {
            // Each click goes to floatingPlayer with the layout type before the action for the id
            // runs.
            floatingPlayer.onLayoutClick(if (forWindow) 0 else 1)
            val type = if (forWindow) "window" else "fullscreen"
            when (id) {
                R.id.iv_close -> {
                    FloatingEventReporter.reportCloseClick(formType = type)
                    close(true)
                }
                R.id.iv_change_type -> {
                    // The target comes from floatingPlayer's current type, not from forWindow.
                    if (floatingPlayer.currentType() == 0) {
                        FloatingEventReporter.reportFullscreenClick()
                        showFullscreen()
                    } else {
                        FloatingEventReporter.reportWindowClick()
                        showWindow()
                    }
                }
                R.id.iv_play_pause -> {
                    // Clicks made while loading are dropped without a report.
                    if (!controlsDisabled) {
                        if (behaviour.isPlaying) {
                            FloatingEventReporter.reportPauseClick(formType = type)
                            behaviour.pause()
                        } else {
                            FloatingEventReporter.reportPlayClick(formType = type)
                            behaviour.play()
                        }
                    }
                }
            }
        }

        return view
    }

    /**
     * disableControls is posted, not called, so it runs on the main looper; controls stay blocked
     * until load state 1 or player state 1 or 5 enables them.
     */
    override fun setUrl(url: String) {
        super.setUrl(url)

        mainHandler.post(object : Runnable {
            override fun run() {
                disableControls()
            }
        })
    }

    /**
     * Touches views, so it must run on the main thread; it shows the loading views and disables
     * the seek bar.
     */
    fun disableControls() {
        windowLoadingView?.show()
        fullscreenLoadingView?.show()
        fullscreenSeekBar.isEnabled = false
        controlsDisabled = true
    }

    /**
     * Undoes disableControls: it hides the loading views, enables the seek bar and accepts
     * play/pause clicks again.
     */
    fun enableControls() {
        windowLoadingView?.hide()
        fullscreenLoadingView?.hide()
        fullscreenSeekBar.isEnabled = true
        controlsDisabled = false
    }

    /**
     * After the base release, drops the listeners and the whole handler queue, which stops
     * progressUpdater and any icon or control update still pending.
     */
    override fun release() {
        super.release()

        externalListener = null
        floatingStateListener = null
        floatingWindowListener = null
        controlsDisabled = false
        floatingPlayer.setOnDragListener(null as OnDragListener?)
        floatingPlayer.setSwitchListener(null as FloatingSwitchListener?)
        floatingPlayer.setVisibilityListener(null as FloatingVisibilityListener?)
        mainHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Returns itself, since this class implements IViewController.
     */
    override fun getViewController(): IViewController = this

    /**
     * Only the window layout (type 0) is affected; a missing button is ignored.
     */
    override fun setWindowChangeTypeHide(hide: Boolean) {
        if (hide) {
            val view = floatingPlayer.findLayoutView(0, R.id.iv_change_type)
            view?.visibility = View.GONE
        } else {
            val view = floatingPlayer.findLayoutView(0, R.id.iv_change_type)
            view?.visibility = View.VISIBLE
        }
    }

    /**
     * The margins are set only when the button's params are FrameLayout.LayoutParams; assigning
     * layoutParams back makes the view lay out again.
     */
    override fun setWindowChangeTypePosition(marginStart: Int, marginTop: Int) {
        val prevView = floatingPlayer.findLayoutView(0, R.id.iv_change_type)
        val param = prevView?.layoutParams as? FrameLayout.LayoutParams
        param?.marginStart = marginStart
        param?.topMargin = marginTop
        prevView?.layoutParams = param
    }
}
