/*
 * Stand-in for DanmakuFlameMaster's IDanmakuView (an Android library, not served): the calls a
 * danmaku view takes, and the click listener it reports to.
 */
package master.flame.danmaku.controller;

import android.view.View;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

public interface IDanmakuView {
    interface OnDanmakuClickListener {
        boolean onDanmakuClick(IDanmakus danmakus);

        boolean onDanmakuLongClick(IDanmakus danmakus);

        boolean onViewClick(IDanmakuView view);
    }

    void setCallback(DrawHandler.Callback callback);

    void prepare(BaseDanmakuParser parser, DanmakuContext context);

    boolean isPrepared();

    void start();

    void show();

    void hide();

    void pause();

    void resume();

    boolean isPaused();

    void release();

    long getCurrentTime();

    void addDanmaku(BaseDanmaku danmaku);

    void showFPS(boolean show);

    void enableDanmakuDrawingCache(boolean enable);

    void setOnDanmakuClickListener(OnDanmakuClickListener listener);

    View getView();
}
