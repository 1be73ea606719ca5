/*
 * Stand-in for the OPPO HyperBoost SDK's notifier (com.oplus.ocs.hyperboost, not served by any
 * registry): what the phone's service reports to the game, as text.
 */
package com.oplus.ocs.hyperboost;

public interface HyperBoostCallback {
    void onResult(String result);
}
