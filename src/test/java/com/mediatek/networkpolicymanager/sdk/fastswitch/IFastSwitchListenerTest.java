/*
 * Tests IFastSwitchListener.Stub by feeding it parcels as a remote caller would. Code 1 carries a
 * presence flag and then a FastSwitchInfo, and code 2 signals that the native service died. The
 * anonymous Stub records what it receives in heard.
 */
package com.mediatek.networkpolicymanager.sdk.fastswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Fast-switch events arriving through the listener's binder, with FastSwitchInfo's wire format. */
@RunWith(RobolectricTestRunner.class)
public class IFastSwitchListenerTest {
    /**
     * Must match the token the Stub checks before it dispatches a call.
     */
    private static final String DESCRIPTOR = "com.mediatek.networkpolicymanager.fastswitch.IFastSwitchListener";

    private final List<Object> heard = new ArrayList<>();
    private final IFastSwitchListener.Stub listener = new IFastSwitchListener.Stub() {
        @Override
        public void onFastSwitchInfoNotify(FastSwitchInfo info) {
            heard.add(info);
        }

        @Override
        public void onNativeFastSwitchServiceDied() {
            heard.add("died");
        }
    };

    /**
     * Writes the interface token, then, for code 1 only, a 0/1 presence flag followed by the
     * info's own fields.
     */
    private void send(int code, FastSwitchInfo info) throws Exception {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        if (code == 1) {
            data.writeInt(info == null ? 0 : 1);
            if (info != null) {
                info.writeToParcel(data, 0);
            }
        }
        // Rewinds the parcel so the Stub reads from the token onward.
        data.setDataPosition(0);
        // Calls the Stub's transaction path directly, which unpacks the parcel and calls the
        // matching method.
        listener.transact(code, data, Parcel.obtain(), 0);
    }

    @Test
    public void anInfoArrivesWithEveryFieldInPlace() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("iface", "wlan0");
        // 14 constructor values, read back in the same order by toString.
        send(1, new FastSwitchInfo(3, 1, 10, 11, 12, -70, -80, extras, 2, "switch", "x", 1, 4, 500));
        FastSwitchInfo got = (FastSwitchInfo) heard.get(0);
        assertEquals("wlan0", got.extras.getString("iface"));
        assertEquals("FastSwitchInfo(3,1,10,11,12,-70,-80,Bundle[{iface=wlan0}],2,switch,x,1,4,500)", got.toString());
    }

    @Test
    public void noInfoArrivesAsNullAndTheServiceDeathIsTold() throws Exception {
        send(1, null);
        send(2, null);
        // A presence flag of 0 arrives as a null info.
        assertNull(heard.get(0));
        assertEquals("died", heard.get(1));
    }
}
