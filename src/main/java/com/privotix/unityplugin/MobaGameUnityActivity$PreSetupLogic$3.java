/*
 * Runnable that, when run, calls GotoPresetup on the MobaGameUnityActivity instance captured at
 * construction.
 */
package com.privotix.unityplugin;

class MobaGameUnityActivity$PreSetupLogic$3
        implements Runnable {
    final MobaGameUnityActivity.PreSetupLogic preSetupLogic;
    private final MobaGameUnityActivity act;

    MobaGameUnityActivity$PreSetupLogic$3(MobaGameUnityActivity.PreSetupLogic preSetupLogic, MobaGameUnityActivity act) {
        this.preSetupLogic = preSetupLogic;
        this.act = act;
    }

    public void run() {
        act.GotoPresetup();
    }
}
