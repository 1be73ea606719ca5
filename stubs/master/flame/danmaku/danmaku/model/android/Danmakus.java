/* Stand-in for DanmakuFlameMaster's Danmakus (an Android library, not served): danmakus in order. */
package master.flame.danmaku.danmaku.model.android;

import java.util.ArrayList;
import java.util.List;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.IDanmakus;

public class Danmakus implements IDanmakus {
    /**
     * Kept in insertion order here; the library's default Danmakus sorts its items by time.
     */
    final List<BaseDanmaku> items = new ArrayList<>();

    public void addItem(BaseDanmaku danmaku) {
        items.add(danmaku);
    }

    public List<BaseDanmaku> getCollection() {
        return items;
    }

    public int size() {
        return items.size();
    }

    @Override
    public BaseDanmaku first() {
        return items.isEmpty() ? null : items.get(0);
    }
}
