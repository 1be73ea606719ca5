/* Stand-in for DanmakuFlameMaster's DanmakuTimer (an Android library, not served): a view's time in ms. */
package master.flame.danmaku.danmaku.model;

public class DanmakuTimer {
    public long currMillisecond;
}
