/* Stand-in for DanmakuFlameMaster's DanmakuFactory (an Android library, not served): makes danmakus. */
package master.flame.danmaku.danmaku.model.android;

import master.flame.danmaku.danmaku.model.BaseDanmaku;

public class DanmakuFactory {
    /** A danmaku of the type (1: right to left), or null for a type that this view cannot scroll. */
    public BaseDanmaku createDanmaku(int type, DanmakuContext context) {
        return type == 1 ? new BaseDanmaku(type) : null;
    }
}
