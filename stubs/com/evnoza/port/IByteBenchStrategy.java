/*
 * Stand-in for the ByteBench device-benchmark SDK (com.evnoza, a vendor SDK that no registry
 * serves): an app's benchmark strategy: init fetches the device's scores, getDeviceFeature hands
 * them out.
 */
package com.evnoza.port;

import android.os.Bundle;

import com.evnoza.settings.StrategySettings;

public interface IByteBenchStrategy {
    void init(StrategySettings settings);

    void getDeviceFeature(BTCFeature[] features, Bundle out);
}
