/*
 * Stand-in for DanmakuFlameMaster's DrawHandler (an Android library, not served): only its Callback,
 * through which a danmaku view tells its owner that it is prepared, each frame's time and each
 * danmaku it starts to show.
 */
package master.flame.danmaku.controller;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;

public class DrawHandler {
    public interface Callback {
        void prepared();

        void updateTimer(DanmakuTimer timer);

        void danmakuShown(BaseDanmaku danmaku);

        void drawingFinished();
    }
}
