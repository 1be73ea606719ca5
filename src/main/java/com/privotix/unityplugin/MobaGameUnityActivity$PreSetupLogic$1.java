/*
 * Handler bound to the given looper that maps message codes to PreSetupLogic steps: 1 runs
 * _checkExtract with mFrom, 2 runs _setupMobaCpp, and 3 runs _finish; any other what value is
 * ignored.
 */
package com.privotix.unityplugin;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class MobaGameUnityActivity$PreSetupLogic$1
        extends Handler {
    final MobaGameUnityActivity.PreSetupLogic preSetupLogic;

    MobaGameUnityActivity$PreSetupLogic$1(MobaGameUnityActivity.PreSetupLogic preSetupLogic, Looper looper) {
        super(looper);
        this.preSetupLogic = preSetupLogic;
    }

    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (msg.what == 1) {
            preSetupLogic._checkExtract(preSetupLogic.mFrom);
        } else if (msg.what == 2) {
            preSetupLogic._setupMobaCpp();
        } else if (msg.what == 3) {
            preSetupLogic._finish();
        }
    }
}
