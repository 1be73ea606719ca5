/*
 * Tests UnityBridge by capturing standard output with UnityMessages.printed and checking
 * "UnitySendMessage object method text" lines. A map goes to Unity as a JSON object, and a blank
 * object name or a null method sends nothing. toJson turns a code and message into string fields,
 * a null map into the text null, and a list into a JSON array.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Java to Unity messages through UnityPlayer.UnitySendMessage (the stand-in prints each one). */
@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {

    @Test
    public void aMapGoesToUnityAsJson() throws Exception {
        HashMap<String, Object> data = new HashMap<>();
        data.put("code", 0);
        data.put("msg", "ok");
        String line = UnityMessages.printed(() -> UnityBridge.sendMessage("LoginCtrl", "OnLogin", data));

        // Field order in JSON built from a HashMap is not fixed, so the text is parsed rather than
        // compared whole.
        String prefix = "UnitySendMessage LoginCtrl OnLogin ";
        assertEquals(prefix, line.substring(0, prefix.length()));
        // trim drops the newline that ends the printed line.
        JSONObject json = new JSONObject(line.substring(prefix.length()).trim());
        assertEquals(0, json.getInt("code"));
        assertEquals("ok", json.getString("msg"));
    }

    @Test
    public void aMessageWithoutObjectOrMethodIsDropped() {
        assertEquals("", UnityMessages.printed(() -> {
            UnityBridge.sendMessage("", "OnLogin", "x");
            UnityBridge.sendMessage("LoginCtrl", null, "x");
        }));
    }

    @Test
    public void codeAndMessageGoAsTextAndNothingGoesAsTheJsonNull() throws Exception {
        JSONObject result = new JSONObject(UnityBridge.toJson(5, "failed"));
        // The code 5 is stored as the string "5", not as a number.
        assertEquals("5", result.get("code"));
        assertEquals("failed", result.get("msg"));
        // The cast selects the Map overload of toJson.
        assertEquals("null", UnityBridge.toJson((Map) null));
        assertEquals(2, new JSONArray(UnityBridge.toJson(Arrays.asList("a", "b"))).length());
    }
}
