/*
 * Hands out request codes counting up from 2048, one per getCode call.
 */
package com.privotix.unityplugin;

public class RequestConst {
    private static int code = 2048;

    public static int getCode() {
        int i = code;
        code = i + 1;
        return i;
    }
}
