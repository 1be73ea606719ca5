/*
 * Stand-in for DanmakuFlameMaster's DanmakuContext (an Android library, not served): the settings a
 * danmaku view draws with (outline style, lines, speed, text scale, margin) and its factory.
 */
package master.flame.danmaku.danmaku.model.android;

import java.util.Map;

public class DanmakuContext {
    public final DanmakuFactory mDanmakuFactory = new DanmakuFactory();
    /** 2: the text is outlined in its shadow colour, styleValue wide. */
    public int danmakuStyle;
    public float styleValue;
    public boolean duplicateMerging = true;
    public float scrollSpeedFactor = 1.0f;
    public float scaleTextSize = 1.0f;
    public int margin;
    /** Lines the right-to-left danmakus may take; 0 as many as fit. */
    public int maximumLines;
    public boolean preventOverlapping;

    public static DanmakuContext create() {
        return new DanmakuContext();
    }

    public DanmakuContext setDanmakuStyle(int style, float value) {
        danmakuStyle = style;
        styleValue = value;
        return this;
    }

    public DanmakuContext setDuplicateMergingEnabled(boolean enabled) {
        duplicateMerging = enabled;
        return this;
    }

    public DanmakuContext setScrollSpeedFactor(float factor) {
        scrollSpeedFactor = factor;
        return this;
    }

    public DanmakuContext setScaleTextSize(float scale) {
        scaleTextSize = scale;
        return this;
    }

    public DanmakuContext preventOverlapping(Map<Integer, Boolean> types) {
        preventOverlapping = types != null && Boolean.TRUE.equals(types.get(1));
        return this;
    }

    public DanmakuContext setDanmakuMargin(int margin) {
        this.margin = margin;
        return this;
    }

    public DanmakuContext setMaximumLines(Map<Integer, Integer> lines) {
        Integer value = lines == null ? null : lines.get(1);
        maximumLines = value == null ? 0 : value;
        return this;
    }
}
