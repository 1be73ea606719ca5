/*
 * Checks that CrashInitConfig.Builder reports its missing required fields one at a time, in a
 * fixed order. It also checks that repeated params calls merge into one map.
 */
package com.bytedance.ttgame.module.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The config's required fields, checked in order, and its params merged across calls. */
public class CrashInitConfigTest {

    @Test
    public void buildChecksActivityAidChannelAndRegionInThatOrder() {
        CrashInitConfig.Builder builder = new CrashInitConfig.Builder();
        // Each failed build throws IllegalArgumentException naming the first field not yet set.
        assertFails(builder, "Must set a gameActivityName!");
        // An empty string counts as set, so the next check is reached.
        builder.gameActivityName("");
        assertFails(builder, "Must set aid!");
        builder.aid("");
        assertFails(builder, "Must set channel!");
        builder.channel("");
        // An unset server region is reported as -1, while 0 is accepted.
        assertFails(builder, "Please set correct serverRegion, current is -1");
        assertEquals(Integer.valueOf(0), builder.serverRegion(0).build().getServerRegion());
    }

    @Test
    public void paramsAccumulateAndSkipEmptyMaps() {
        Map<String, Object> first = new HashMap<>();
        first.put("app_version", "1.0");
        first.put("version_code", "1");
        // The null map and the empty map leave the first entries in place. The last map replaces
        // app_version with "2.0", and version_code "1" stays.
        CrashInitConfig config = new CrashInitConfig.Builder().gameActivityName("A").aid("1").channel("c").serverRegion(20)
                .params(first).params(null).params(Collections.emptyMap())
                .params(Collections.singletonMap("app_version", "2.0")).build();
        Map<String, Object> expected = new HashMap<>(first);
        expected.put("app_version", "2.0");
        assertEquals(expected, config.getParams());
    }

    private static void assertFails(CrashInitConfig.Builder builder, String message) {
        try {
            // The AssertionError from fail() is not an IllegalArgumentException, so a build that
            // succeeds fails the test.
            builder.build();
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
