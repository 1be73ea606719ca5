/*
 * Wraps a PlayerGlueService built in the constructor and reports every interface method to that
 * service's moduleApiMonitor. onProxyApiEnter runs before the delegated call and onProxyApiExit
 * after it, both with the same module id, interface name, implementation name, method name,
 * parameter type names and return type name. The three getters return whatever the wrapped service
 * returns, and the two setters pass their argument straight through, so state lives only in the
 * wrapped service.
 */
package com.bytedance.ttgame.module.gamevideoplayer.impl.glue;

import com.bytedance.ttgame.module.gamevideoplayer.api.glue.IGameInfo;
import com.bytedance.ttgame.module.gamevideoplayer.api.glue.IParamsProvider;
import com.bytedance.ttgame.module.gamevideoplayer.api.glue.IPlayerGlueService;
import com.bytedance.ttgame.module.gamevideoplayer.api.glue.IPlayerInjectContainer;

public class Proxy__PlayerGlueService implements IPlayerGlueService {

  /**
   * Created once per wrapper and never replaced; its moduleApiMonitor field supplies the hooks
   * used below.
   */
  private PlayerGlueService proxy;

  public Proxy__PlayerGlueService() {
    this.proxy = new PlayerGlueService();
  }

  /**
   * Hands out the unwrapped service, so calls through this reference skip both monitor hooks.
   */
  public IPlayerGlueService getProxy() {
    return proxy;
  }

  @Override
  public IGameInfo getGameInfo() {
    // The empty String array records that the method takes no parameters.
    proxy.moduleApiMonitor.onProxyApiEnter("gamevideoplayer:impl:glue", "com.bytedance.ttgame.module.gamevideoplayer.api.glue.IPlayerGlueService", "com.bytedance.ttgame.module.gamevideoplayer.impl.glue.PlayerGlueService", "getGameInfo", new String[]{}, "com.bytedance.ttgame.module.gamevideoplayer.api.glue.IGameInfo");
    IGameInfo objRet = proxy.getGameInfo();
    // Reached only if the delegate returns normally; an exception from getGameInfo leaves the
    // enter hook without a matching exit.
    proxy.moduleApiMonitor.onProxyApiExit("gamevideoplayer:impl:glue", "com.bytedance.ttgame.module.gamevideoplayer.api.glue.IPlayerGlueService", "com.bytedance.ttgame.module.gamevideoplayer.impl.glue.PlayerGlueService", "getGameInfo", new String[]{}, "com.bytedance.ttgame.module.gamevideoplayer.api.glue.IGameInfo");
    return objRet;
  }

  @Override
  public IPlayerInjectContainer getInjectContainer() {
    proxy.moduleApiMonitor.onProxyApiEnter("gamevideoplayer:impl:glue", "com.bytedance.ttgame.module.gamevideoplayer.api.glue.IPlayerGlueService", "com.bytedance.ttgame.module.gamevideoplayer.impl.glue.PlayerGlueService", "getInjectContainer", new String[]{}, "com.bytedance.ttgame.module.gamevideoplayer.api.glue.IPlayerInjectContainer");
    // The result is whatever PlayerGlueService.getInjectContainer returns, passed back unchanged
    // after the exit hook.
    IPlayerInjectContainer objRet = proxy.getInjectContainer();
    proxy.moduleApiMonitor.onProxyApiExit("gamevideoplayer:impl:glue", "com.bytedance.ttgame.module.gamevideoplayer.api.glue.IPlayerGlueService", "com.bytedance.ttgame.module.gamevideoplayer.impl.glue.PlayerGlueService", "getInjectContainer", new String[]{}, "com.bytedance.ttgame.module.gamevideoplayer.api.glue.IPlayerInjectContainer");
    return objRet;
  }

  @Override
  public IParamsProvider getParamsProvider() {
    // Same enter, delegate, exit order as the other getters; only the method and return type names
    // differ.
    proxy.moduleApiMonitor.onProxyApiEnter("gamevideoplayer:impl:glue", "com.bytedance.ttgame.module.gamevideoplayer.api.glue.IPlayerGlueService", "com.bytedance.ttgame.module.gamevideoplayer.impl.glue.PlayerGlueService", "getParamsProvider", new String[]{}, "com.bytedance.ttgame.module.gamevideoplayer.api.glue.IParamsProvider");
    IParamsProvider objRet = proxy.getParamsProvider();
    proxy.moduleApiMonitor.onProxyApiExit("gamevideoplayer:impl:glue", "com.bytedance.ttgame.module.gamevideoplayer.api.glue.IPlayerGlueService", "com.bytedance.ttgame.module.gamevideoplayer.impl.glue.PlayerGlueService", "getParamsProvider", new String[]{}, "com.bytedance.ttgame.module.gamevideoplayer.api.glue.IParamsProvider");
    return objRet;
  }

  @Override
  public void setInjectContainer(IPlayerInjectContainer container) {
    // The parameter type list holds the single argument's interface name, and the return type is
    // recorded as void.
    proxy.moduleApiMonitor.onProxyApiEnter("gamevideoplayer:impl:glue", "com.bytedance.ttgame.module.gamevideoplayer.api.glue.IPlayerGlueService", "com.bytedance.ttgame.module.gamevideoplayer.impl.glue.PlayerGlueService", "setInjectContainer", new String[]{"com.bytedance.ttgame.module.gamevideoplayer.api.glue.IPlayerInjectContainer"}, "void");
    // The container is passed on as given, including null; the proxy does no checking.
    proxy.setInjectContainer(container);
    proxy.moduleApiMonitor.onProxyApiExit("gamevideoplayer:impl:glue", "com.bytedance.ttgame.module.gamevideoplayer.api.glue.IPlayerGlueService", "com.bytedance.ttgame.module.gamevideoplayer.impl.glue.PlayerGlueService", "setInjectContainer", new String[]{"com.bytedance.ttgame.module.gamevideoplayer.api.glue.IPlayerInjectContainer"}, "void");
  }

  @Override
  public void setParamsProvider(IParamsProvider provider) {
    proxy.moduleApiMonitor.onProxyApiEnter("gamevideoplayer:impl:glue", "com.bytedance.ttgame.module.gamevideoplayer.api.glue.IPlayerGlueService", "com.bytedance.ttgame.module.gamevideoplayer.impl.glue.PlayerGlueService", "setParamsProvider", new String[]{"com.bytedance.ttgame.module.gamevideoplayer.api.glue.IParamsProvider"}, "void");
    // Passed through unchanged; the exit hook below fires only once this call returns.
    proxy.setParamsProvider(provider);
    proxy.moduleApiMonitor.onProxyApiExit("gamevideoplayer:impl:glue", "com.bytedance.ttgame.module.gamevideoplayer.api.glue.IPlayerGlueService", "com.bytedance.ttgame.module.gamevideoplayer.impl.glue.PlayerGlueService", "setParamsProvider", new String[]{"com.bytedance.ttgame.module.gamevideoplayer.api.glue.IParamsProvider"}, "void");
  }
}
