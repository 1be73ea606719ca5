/*
 * Stand-in for the Adjust OAID plugin (an AAR no registry here serves), which reads the phone's
 * open anonymous device id from the phone maker's id service. The phone is not rebuilt: it is the
 * phone of the run, which has such a service when the system property device.oaid holds its id,
 * and none otherwise (then there is no id, and null is returned as the plugin does).
 */
package com.adjust.sdk.oaid;

import android.content.Context;

import com.adjust.sdk.ILogger;

import java.util.HashMap;
import java.util.Map;

public class Util {
    public static Map<String, String> getOaidParameters(Context context, ILogger logger) {
        String oaid = System.getProperty("device.oaid", "");
        if (oaid.isEmpty()) {
            logger.debug("Fail to read the OAID: the phone has no id service");
            return null;
        }
        Map<String, String> parameters = new HashMap<>();
        parameters.put("oaid", oaid);
        return parameters;
    }
}
