/*
 * Stand-in for DanmakuFlameMaster's DanmakuView (an Android library, not served): a transparent view
 * that draws its danmakus crossing it from right to left, each on a free line (with overlapping
 * prevented, one waits until a line frees up), in its text size and colour, outlined in its shadow
 * colour (style 2), boxed in its border colour, over its duration from the view time it was given
 * (a waiting one's from when it starts). The view's time runs from start() on and stands still
 * while paused. A tap on a danmaku reports the danmakus under it, a tap elsewhere the view.
 */
package master.flame.danmaku.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.controller.IDanmakuView;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

public class DanmakuView extends View implements IDanmakuView {
    private final List<BaseDanmaku> danmakus = new CopyOnWriteArrayList<>();
    private final List<BaseDanmaku> shown = new ArrayList<>();
    private final DanmakuTimer timer = new DanmakuTimer();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DrawHandler.Callback callback;
    private OnDanmakuClickListener clickListener;
    private DanmakuContext config = DanmakuContext.create();
    private volatile boolean prepared;
    private boolean started;
    private boolean paused;
    private boolean released;
    private long startUptime;
    private long pausedTime;

    public DanmakuView(Context context) {
        super(context);
    }

    @Override
    public void setCallback(DrawHandler.Callback callback) {
        this.callback = callback;
    }

    /** Takes the parser's danmakus; the callback hears prepared() once the view's thread is free. */
    @Override
    public void prepare(BaseDanmakuParser parser, DanmakuContext context) {
        config = context;
        parser.setDisplayer(() -> getResources().getDisplayMetrics().density);
        IDanmakus initial = parser.getDanmakus();
        if (initial instanceof Danmakus) {
            danmakus.addAll(((Danmakus) initial).getCollection());
        }
        post(() -> {
            prepared = true;
            if (callback != null) {
                callback.prepared();
            }
        });
    }

    @Override
    public boolean isPrepared() {
        return prepared;
    }

    @Override
    public void start() {
        started = true;
        paused = false;
        startUptime = SystemClock.uptimeMillis();
        invalidate();
    }

    @Override
    public void show() {
        setVisibility(VISIBLE);
    }

    @Override
    public void hide() {
        setVisibility(INVISIBLE);
    }

    @Override
    public void pause() {
        if (started && !paused) {
            pausedTime = getCurrentTime();
            paused = true;
        }
    }

    @Override
    public void resume() {
        if (paused) {
            startUptime = SystemClock.uptimeMillis() - pausedTime;
            paused = false;
            invalidate();
        }
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public void release() {
        released = true;
        started = false;
        danmakus.clear();
        invalidate();
    }

    @Override
    public long getCurrentTime() {
        if (!started) {
            return 0;
        }
        return paused ? pausedTime : SystemClock.uptimeMillis() - startUptime;
    }

    @Override
    public void addDanmaku(BaseDanmaku danmaku) {
        if (!released) {
            danmakus.add(danmaku);
            postInvalidate();
        }
    }

    @Override
    public void showFPS(boolean show) {
    }

    @Override
    public void enableDanmakuDrawingCache(boolean enable) {
    }

    @Override
    public void setOnDanmakuClickListener(OnDanmakuClickListener listener) {
        clickListener = listener;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!started) {
            return;
        }
        long now = getCurrentTime();
        timer.currMillisecond = now;
        if (callback != null) {
            callback.updateTimer(timer);
        }
        int width = getWidth();
        List<BaseDanmaku> lastOnLine = new ArrayList<>();
        boolean pending = false;
        boolean waiting = false;
        for (BaseDanmaku d : danmakus) {
            long duration = (long) (d.getDuration() * config.scrollSpeedFactor);
            long elapsed = now - d.getTime();
            if (elapsed > duration) {
                danmakus.remove(d);
                continue;
            }
            if (elapsed < 0) {
                pending = true;
                continue;
            }
            pending = true;
            paint.setTextSize(d.textSize * config.scaleTextSize);
            String text = String.valueOf(d.text);
            float textWidth = paint.measureText(text) + 2 * d.padding;
            Paint.FontMetrics metrics = paint.getFontMetrics();
            float height = metrics.descent - metrics.ascent + 2 * d.padding;
            float pitch = height + config.margin;
            float left = width - (width + textWidth) * elapsed / Math.max(1, duration);
            if (d.getLine() < 0) {
                int line = waiting ? -1 : freeLine(lastOnLine, width, pitch, left, (width + textWidth) / Math.max(1f, duration));
                if (line < 0) {
                    // No line is free: it starts once one is, after those waiting before it.
                    waiting = true;
                    d.setTime(now);
                    continue;
                }
                d.setLine(line);
            }
            while (lastOnLine.size() <= d.getLine()) {
                lastOnLine.add(null);
            }
            lastOnLine.set(d.getLine(), d);
            float top = config.margin + d.getLine() * pitch;
            d.layout(left, top, left + textWidth, top + height);
            if (d.borderColor != 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2);
                paint.setColor(d.borderColor);
                canvas.drawRect(left, top, left + textWidth, top + height, paint);
            }
            float baseline = top + d.padding - metrics.ascent;
            if (config.danmakuStyle == 2) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(config.styleValue);
                paint.setColor(d.textShadowColor);
                canvas.drawText(text, left + d.padding, baseline, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(d.textColor);
            canvas.drawText(text, left + d.padding, baseline, paint);
            if (!shown.contains(d)) {
                shown.add(d);
                if (callback != null) {
                    callback.danmakuShown(d);
                }
            }
        }
        shown.retainAll(danmakus);
        if (pending && !paused) {
            postInvalidateOnAnimation();
        }
    }

    /**
     * The first line, within the lines allowed or that fit, whose last danmaku is ahead of a new
     * one at left and leaves before the new one, at its speed (px/ms), would catch it up. When no
     * line is free: -1 if overlapping is prevented, else the first line.
     */
    private int freeLine(List<BaseDanmaku> lastOnLine, int width, float pitch, float left, float speed) {
        int lines = config.maximumLines > 0 ? config.maximumLines : Math.max(1, (int) (getHeight() / pitch));
        for (int i = 0; i < lines; i++) {
            BaseDanmaku last = i < lastOnLine.size() ? lastOnLine.get(i) : null;
            if (last == null) {
                return i;
            }
            float lastSpeed = (width + last.getRight() - last.getLeft()) / Math.max(1f, last.getDuration() * config.scrollSpeedFactor);
            float leaves = last.getRight() / lastSpeed;
            if (last.getRight() < left && (speed - lastSpeed) * leaves <= left - last.getRight()) {
                return i;
            }
        }
        return config.preventOverlapping ? -1 : 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (clickListener == null) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Danmakus hits = new Danmakus();
            for (BaseDanmaku d : danmakus) {
                if (d.contains(event.getX(), event.getY())) {
                    hits.addItem(d);
                }
            }
            if (hits.size() > 0) {
                clickListener.onDanmakuClick(hits);
            } else {
                clickListener.onViewClick(this);
            }
            performClick();
        }
        return true;
    }
}
