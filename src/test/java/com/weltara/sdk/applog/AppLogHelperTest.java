package com.weltara.sdk.applog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** A/B values for Unity: the typed defaults when no experiment reached the device, "" for JSON. */
public class AppLogHelperTest {

    @Test
    public void withoutAnExperimentEachKeyAnswersItsDefault() {
        assertEquals("blue", AppLogHelper.getAbConfig("theme", "blue"));
        assertEquals(3, AppLogHelper.getAbConfig("slots", 3));
        assertFalse(AppLogHelper.getAbConfig("new_shop", false));
        assertEquals("", AppLogHelper.getAbConfigJson("layout"));
    }
}
