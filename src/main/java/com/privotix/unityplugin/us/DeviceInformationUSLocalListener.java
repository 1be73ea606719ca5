/*
 * Callbacks reporting that local data changed, or whether a local masking request succeeded with a
 * string map or failed with a code and message.
 */
package com.privotix.unityplugin.us;

import java.util.Map;

public interface DeviceInformationUSLocalListener {
    /**
     * Callback - event method
     */
    void onLocalDataChange();

    /**
     * Callback - mask local failed
     * @param errorCode 错误码
     * @param errorInfo 错误信息
     */
    void onMaskLocalFailed(int errorCode, String errorInfo);

    /**
     * Callback - mask local succ
     * @param dataMap 数据
     */
    void onMaskLocalSuccess(Map<String, String> dataMap);

}
