package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J57: request codes for activity results, each new one the next number from 2048. */
public class RequestConstTest {
    @Test
    public void eachCodeIsTheNextNumber() {
        int first = RequestConst.getCode();
        assertTrue(first >= 2048);
        assertEquals(first + 1, RequestConst.getCode());
    }
}
