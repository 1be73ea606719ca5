/*
 * Stand-in for the callback of vivo's VTurbo service client (com.vivo.vturbo, part of the phone's
 * system, not served by any registry): what the service tells the app, under one flag each, with
 * the text under "value" in the bundle.
 */
package com.vivo.vturbo;

import android.os.Bundle;

public interface CallBack {
    void onCallBack(int flag, Bundle bundle);
}
