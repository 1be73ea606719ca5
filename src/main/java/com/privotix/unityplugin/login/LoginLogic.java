/*
 * Defines the callbacks a login UI implementation supplies: lifecycle hooks, requests to show
 * account, privacy, download, network, zone-selection, customer-service and progress-bar views,
 * and the results of zone selection. LogicDataProvider calls onStart on the instance from
 * LoginMgr.getLogic() when the game activity resumes.
 */
package com.privotix.unityplugin.login;

import android.view.View;

public interface LoginLogic {

    public void onStart();

    public void onFinish();

    public void showNetConnectState(int state, String content);

    public void showAccountInfo(String title, String ver, String roleid, boolean show);

    public boolean startGame(View startgameBtn);

    public void showPrivacyAgreement(String lable, int lighttxtstartstartindex, String linktxt, String confirmtxt, boolean hideCheckbox);

    public void onLoading(String title, int downloadedSize, int totalSize, int per, int speed);

    public void showZoneSelect(String title, String json);
    public void closeZoneSelect();

    public void onZoneSelectCanceled();
    public void onZoneSelected(int groupId, int zoneId, boolean skipTutorial);

    public void showCustomerService(boolean show);

    public void showProgressBar(boolean show);

    public void onFragmentCreate(String name);
    public void onFragmentDestroy(String name);
}
