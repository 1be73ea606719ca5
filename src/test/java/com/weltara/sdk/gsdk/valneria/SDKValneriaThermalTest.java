/*
 * Checks that the thermal poller, once initialised from a JSON config and started, reports levels
 * to Unity from the battery temperature, which is given in tenths of a degree. Unity messages are
 * read from standard output. Each test sends System.out into a buffer before starting, and await
 * polls that buffer for lines naming the Thermal object and OnThermalCallback. Teardown stops the
 * poller and then restores the stream.
 */
package com.weltara.sdk.gsdk.valneria;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** The thermal poller that Unity inits, starts and stops: levels from the battery temperature. */
@RunWith(RobolectricTestRunner.class)
public class SDKValneriaThermalTest {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream saved;
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // 390 tenths is 39.0 degrees. That is at or above the light (30) and moderate (38)
        // thresholds that start sets, but below severe (43), and the first test expects level 2
        // for it.
        battery(390);
        saved = System.out;
        // Autoflush is on, so each printed line is already in the buffer when await next reads it.
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void tearDown() {
        // Stop comes first, while System.out still points at this test's buffer.
        SDKValneriaThermal.Stop();
        System.setOut(saved);
    }

    @Test
    public void aLevelIsSentWhenTheBatteryTemperatureCrossesAThreshold() throws Exception {
        start(0);
        String first = await(0);
        assertTrue(first, first.startsWith("2|39.0|") && first.endsWith("|0"));

        // 45.5 degrees passes the severe threshold of 43 but not critical 48, and the test expects
        // level 3.
        battery(455);
        // await joins messages with a newline, so skipping the first message's length plus one
        // lands on the start of the next message.
        String next = await(first.length() + 1);
        assertTrue(next, next.startsWith("3|45.5|"));
    }

    @Test
    public void withStatDataEveryTickIsSent() throws Exception {
        // With statData 1 the test expects a message on every tick, with level 0, rather than only
        // when the level changes.
        start(1);
        String first = await(0);
        assertTrue(first, first.startsWith("0|39.0|"));
        assertTrue(await(first.length() + 1).startsWith("0|39.0|"));
    }

    private void battery(int tenths) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
                new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, tenths));
    }

    private void start(int statData) {
        SDKValneriaThermal.Init(activity, "{\"gameObject\":\"Thermal\",\"updateDuration\":1,\"lightTemp\":30,"
                + "\"moderateTemp\":38,\"severeTemp\":43,\"criticalTemp\":48,\"statData\":" + statData + "}");
        SDKValneriaThermal.Start();
    }

    /** The next OnThermalCallback message after the first skip characters of those sent so far. */
    private String await(int skip) throws InterruptedException {
        String line = "UnitySendMessage Thermal OnThermalCallback ";
        // 100 rounds of 100 ms gives about ten seconds before the test fails. Each round rebuilds
        // the list from the whole buffer, so messages read earlier still count toward skip.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(100);
            StringBuilder sent = new StringBuilder();
            for (String printed : out.toString().split("\n")) {
                if (printed.startsWith(line)) {
                    // trim drops trailing whitespace such as a carriage return, so the endsWith
                    // checks see only the message.
                    sent.append(printed.substring(line.length()).trim()).append('\n');
                }
            }
            if (sent.length() > skip) {
                // skip is always 0 or a message boundary, and every kept message ends in a
                // newline. So once sent is longer than skip, indexOf finds that message's end.
                return sent.substring(skip, sent.indexOf("\n", skip));
            }
        }
        fail("no " + line + " in\n" + out);
        // fail throws, so this line is never reached; Java still needs a return after the loop.
        return null;
    }
}
