/* Stand-in for DanmakuFlameMaster's IDanmakus (an Android library, not served): a list of danmakus. */
package master.flame.danmaku.danmaku.model;

public interface IDanmakus {
    /** The first danmaku, or null when there is none. */
    BaseDanmaku first();
}
