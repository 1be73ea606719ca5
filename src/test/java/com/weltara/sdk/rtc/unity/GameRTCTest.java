/*
 * Checks GameRTC as Unity drives it: joining a room, enabling the microphone, volume reports and
 * leaving. Each event goes to the RTC object's OnRTC method as JSON. Timed events only arrive as
 * the test advances Robolectric's main looper with idle. event turns each message into its result
 * name plus its data fields sorted by key, so the expected strings do not depend on JSON key
 * order.
 */
package com.weltara.sdk.rtc.unity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.privotix.unityplugin.UnityMessages;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/** Voice chat as Unity drives it: a room joined as the given user, the microphone, volumes and leaving. */
@RunWith(RobolectricTestRunner.class)
public class GameRTCTest {

    @Test
    public void aRoomIsJoinedAsTheUserAndItsEventsReachUnity() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        try (UnityMessages messages = new UnityMessages()) {
            GameRTC rtc = new GameRTC(activity, "{\"device_id\":\"7300012345\",\"aid\":\"1001\",\"app_version\":\"1.0\",\"app_id\":\"rtc-app\"}", "RTC", "OnRTC");
            assertEquals(0, rtc.joinRoom("r1", "token-1", "u1", 1, true, true, 500, 0));
            // The join result is only recorded once the looper tasks due now have run.
            idle(Duration.ZERO);
            rtc.enableMicrophone("r1", true);
            // Advancing a second of looper time lets the volume indication come out. The test
            // expects userNames to hold u1 with a volume of 0.
            idle(Duration.ofMillis(1000));
            rtc.leaveRoom("r1");
            idle(Duration.ZERO);

            List<String> events = messages.of("RTC", "OnRTC");
            assertEquals("onJoinRoomResult {code=1, elapsed=0, isRejoined=false, roomId=r1, userId=u1}", event(events.get(0)));
            assertEquals("onMicrophoneEnabled {enable=true, roomId=r1, userId=u1}", event(events.get(1)));
            assertEquals("onAudioVolumeIndication {roomId=, totalVolume=0, userNames=[\"u1\"], volumes=[0]}", event(events.get(2)));
            // Only the last event is checked for leaving, so any number of volume reports before
            // it is accepted.
            assertEquals("onLeaveRoom {roomId=r1}", event(events.get(events.size() - 1)));

            // Joining with an empty token still returns 0. The failure arrives afterwards as
            // onRoomError with code 1.
            assertEquals(0, rtc.joinRoom("r2", "", "u1", 0, false, true, 0, 0));
            idle(Duration.ZERO);
            // events was read before this join. Index events.size() + 1 is the second message sent
            // after those, and that is where the room error is expected.
            assertEquals("onRoomError {code=1, roomId=r2}", event(messages.of("RTC", "OnRTC").get(events.size() + 1)));
            rtc.destroyEngine();
        }
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** The message's result and its data's fields in key order. */
    private static String event(String message) throws Exception {
        JSONObject outer = new JSONObject(message);
        JSONObject data = new JSONObject(outer.getString("data"));
        TreeMap<String, String> fields = new TreeMap<>();
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // String.valueOf prints arrays in JSON form and numbers and booleans as text, which
            // gives volumes=[0] and userNames=["u1"].
            fields.put(key, String.valueOf(data.get(key)));
        }
        // A TreeMap prints as {key=value, ...} in key order, giving strings such as onLeaveRoom
        // {roomId=r1}.
        return outer.getString("result") + " " + fields;
    }
}
