/* Stand-in for DanmakuFlameMaster's Duration (an Android library, not served): a length in ms. */
package master.flame.danmaku.danmaku.model;

public class Duration {
    public final long value;

    public Duration(long value) {
        this.value = value;
    }
}
