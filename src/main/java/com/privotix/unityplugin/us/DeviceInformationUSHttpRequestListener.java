/*
 * Receives either a string map or a code and error from a server request.
 */
package com.privotix.unityplugin.us;

import java.util.Map;

public interface DeviceInformationUSHttpRequestListener {
    void onMaskSuccessFromServer(Map<String, String> usMap);
    void onMaskFailedFromServer(int rCode, String error);
}
