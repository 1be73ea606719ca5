/*
 * Starts MemoryReduer with a library path that does not exist and expects onStartCommand still to
 * return START_NOT_STICKY, with no exception escaping the service.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;

import android.app.Service;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The service that loads a native library by path. */
@RunWith(RobolectricTestRunner.class)
public class MemoryReduerTest {

    @Test
    public void aLibraryThatDoesNotLoadLeavesTheServiceRunning() {
        Intent intent = new Intent().putExtra(MemoryReduer.EXTRA_PATH, "/no/such/libreducer.so");
        // create() runs only onCreate; onStartCommand is called directly below with start id 1.
        ServiceController<MemoryReduer> service = Robolectric.buildService(MemoryReduer.class, intent).create();

        assertEquals(Service.START_NOT_STICKY, service.get().onStartCommand(intent, 0, 1));
    }
}
