/* Stand-in for DanmakuFlameMaster's IDisplayer (an Android library, not served): the screen a parser lays out for. */
package master.flame.danmaku.danmaku.model;

public interface IDisplayer {
    float getDensity();
}
