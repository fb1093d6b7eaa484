/*
 * Opens one FTDI adapter that already has permission, unplugs it, and checks that afterwards the
 * port refuses both reading and writing.
 */
package com.talrevia.carvio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.talrevia.carvio.stubs.UsbAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A class of its own: only the first open() in a JVM registers a receiver that sees the unplug. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbAdapter.Connection.class, UsbAdapter.Request.class, UsbAdapter.Manager.class})
public class UsbSerialUnplugTest {

    @Test
    public void unplugMarksThePort() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Permission is granted at plug, so open() needs no dialog answer.
        UsbAdapter adapter = UsbAdapter.plug("ft232r", true);
        int h = UsbAdapter.openOnWorker(ctx, adapter.device.getDeviceName(), 115200);
        adapter.unplug();
        // Once the detach broadcast has arrived, read gives null and write gives -1 instead of
        // data or a byte count.
        assertNull(UsbSerial.read(h, 10, 1000));
        assertEquals(-1, UsbSerial.write(h, new byte[] {1}, 1000));
    }
}
