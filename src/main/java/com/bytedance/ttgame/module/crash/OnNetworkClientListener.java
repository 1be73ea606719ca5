package com.bytedance.ttgame.module.crash;

import java.util.Map;

/**
 * 网络请求回调
 *
 * @see INetworkClient
 */
public interface OnNetworkClientListener {

    /**
     * @param params 网络请求结果数据
     */
    void onFinished(Map<String, String> params);
}
