package com.bytedance.ttgame.module.crash;

import android.util.Pair;

import java.util.List;
import java.util.Map;

/**
 * 网络请求接口
 *
 * @see OnNetworkClientListener
 */
public interface INetworkClient {

    /**
     * POST 请求
     *
     * @param url         请求地址
     * @param paramsCount 请求参数键值对
     * @param headers     请求Header
     */
    String post(String url, List<Pair<String, String>> paramsCount, Map<String, String> headers);

    /**
     * GET请求
     *
     * @param originUrl 请求地址
     * @param headers   请求Header
     */
    String get(String originUrl, Map<String, String> headers);

    /**
     * POST请求
     *
     * @param url     请求地址
     * @param content 请求Body的byte数组
     * @param headers 请求Header
     */
    String post(String url, byte[] content, Map<String, String> headers);

}
