/*
 * Wraps an EXOPlayerService created in the constructor and reports each interface call to its
 * moduleApiMonitor. onProxyApiEnter runs before delegating and onProxyApiExit after. Each hook
 * gets the module id, interface, implementation, method name, parameter types and return type.
 */
package com.bytedance.ttgame.module.gamevideoplayer.impl.exoplayer;

import com.bytedance.ttgame.module.gamevideoplayer.api.exoplayer.IEXOPlayerService;

public class Proxy__EXOPlayerService implements IEXOPlayerService {

  private EXOPlayerService proxy;

  public Proxy__EXOPlayerService() {
    this.proxy = new EXOPlayerService();
  }

  /**
   * Returns the wrapped instance itself, so calls made through it are not reported.
   */
  public IEXOPlayerService getProxy() {
    return proxy;
  }

  @Override
  public Class getPlayerClass() {
    proxy.moduleApiMonitor.onProxyApiEnter("gamevideoplayer:impl:exoplayer", "com.bytedance.ttgame.module.gamevideoplayer.api.exoplayer.IEXOPlayerService", "com.bytedance.ttgame.module.gamevideoplayer.impl.exoplayer.EXOPlayerService", "getPlayerClass", new String[]{}, "java.lang.Class");
    Class classRet = proxy.getPlayerClass();
    proxy.moduleApiMonitor.onProxyApiExit("gamevideoplayer:impl:exoplayer", "com.bytedance.ttgame.module.gamevideoplayer.api.exoplayer.IEXOPlayerService", "com.bytedance.ttgame.module.gamevideoplayer.impl.exoplayer.EXOPlayerService", "getPlayerClass", new String[]{}, "java.lang.Class");
    return classRet;
  }
}
