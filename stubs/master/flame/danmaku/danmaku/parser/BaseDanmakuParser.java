/*
 * Stand-in for DanmakuFlameMaster's BaseDanmakuParser (an Android library, not served): gives a
 * view its first danmakus and holds the displayer the view lays them out on.
 */
package master.flame.danmaku.danmaku.parser;

import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.IDisplayer;

public abstract class BaseDanmakuParser {
    private IDisplayer displayer;

    protected abstract IDanmakus parse();

    public IDanmakus getDanmakus() {
        return parse();
    }

    public BaseDanmakuParser setDisplayer(IDisplayer displayer) {
        this.displayer = displayer;
        return this;
    }

    public IDisplayer getDisplayer() {
        return displayer;
    }
}
