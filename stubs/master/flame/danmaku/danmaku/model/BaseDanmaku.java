/*
 * Stand-in for DanmakuFlameMaster's BaseDanmaku (an Android library, not served): one bullet
 * comment, its text and look, the view time it appears at and how long it crosses the view, and
 * where it was last drawn.
 */
package master.flame.danmaku.danmaku.model;

public class BaseDanmaku {
    public CharSequence text;
    public String userHash;
    public byte priority;
    public float textSize;
    public int textColor;
    public int textShadowColor;
    /** 0 draws no border. */
    public int borderColor;
    public int padding;
    public boolean isLive;
    /** Scroll direction: 1 crosses the view from right to left. */
    public final int type;

    long time;
    Duration duration;
    float left;
    float top;
    float right;
    float bottom;
    int line = -1;

    public BaseDanmaku(int type) {
        this.type = type;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    public void setDuration(Duration duration) {
        this.duration = duration;
    }

    public long getDuration() {
        return duration == null ? 0 : duration.value;
    }

    public float getLeft() {
        return left;
    }

    public float getRight() {
        return right;
    }

    public float getBottom() {
        return bottom;
    }

    public int getLine() {
        return line;
    }

    public void setLine(int line) {
        this.line = line;
    }

    /** Where the view drew it last, in the view's coordinates. */
    public void layout(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public boolean contains(float x, float y) {
        return x >= left && x <= right && y >= top && y <= bottom;
    }
}
