/*
 * Tests NPMBooster.configBooster with services written as lambdas. Only groups 1 to 4 reach the
 * service, and the result is false for null info, other groups, a RemoteException or a service
 * that answers false.
 */
package com.mediatek.networkpolicymanager.sdk.booster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.RemoteException;

import com.mediatek.networkpolicymanager.sdk.INetworkPolicyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Booster settings handed to MediaTek's network policy service. */
@RunWith(RobolectricTestRunner.class)
public class NPMBoosterTest {

    @Test
    public void groupsOneToFourReachTheServiceAndOthersDoNot() {
        List<Integer> configured = new ArrayList<>();
        // Records each group it is given; List.add returns true, so the service answers yes.
        INetworkPolicyService service = info -> configured.add(info.group);
        assertTrue(NPMBooster.configBooster(new BoosterInfo(1), service));
        assertTrue(NPMBooster.configBooster(new BoosterInfo(4), service));
        assertFalse(NPMBooster.configBooster(new BoosterInfo(0), service));
        assertFalse(NPMBooster.configBooster(new BoosterInfo(5), service));
        assertFalse(NPMBooster.configBooster(null, service));
        // Groups 0 and 5 and the null info never reached the service.
        assertEquals(List.of(1, 4), configured);
    }

    @Test
    public void aServiceThatFailsOrRefusesGivesFalse() {
        assertFalse(NPMBooster.configBooster(new BoosterInfo(2), info -> {
            // The RemoteException is caught and reported as false.
            throw new RemoteException("service died");
        }));
        // The service was reached but refused.
        assertFalse(NPMBooster.configBooster(new BoosterInfo(2), info -> false));
    }
}
