/*
 * The library's example, run by Robolectric with the stand-in adapter of stubs/:
 *   mvn -q test -Dtest=UsbSerialExample -Dchip=ft232h -Dbaud=9600 -Dtext=hi -Dallow=true
 * It plugs in one adapter of -Dchip, without permission, and prints each call and its result.
 */
package com.talrevia.carvio;

import android.content.Context;

import com.talrevia.carvio.stubs.UsbAdapter;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbAdapter.Connection.class, UsbAdapter.Request.class, UsbAdapter.Manager.class})
public class UsbSerialExample {

    @Test
    public void run() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Plugged without permission, so open() has to ask, and the answer is the allow value set
        // next.
        UsbAdapter adapter = UsbAdapter.plug(System.getProperty("chip", "ch340"), false);
        adapter.allow = Boolean.parseBoolean(System.getProperty("allow", "true"));
        int baud = Integer.getInteger("baud", 115200);
        String text = System.getProperty("text", "hello");
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        String address = adapter.device.getDeviceName();

        System.out.print("list():\n" + UsbSerial.list(ctx));
        // open() waits for the permission answer, which reaches it through the main looper, so the
        // helper runs it on a worker thread and idles that looper until the thread ends.
        int h = UsbAdapter.openOnWorker(ctx, address, baud);
        System.out.println("open(" + address + ", " + baud + ") = " + h
                + (h == 0 ? ", lastError() = " + UsbSerial.lastError() : ""));
        if (h == 0) return;
        System.out.println("control requests (requestType request value index data):");
        for (String request : adapter.requests) System.out.println("  " + request);
        System.out.println("write(\"" + text + "\") = " + UsbSerial.write(h, data, 1000));
        byte[] back = UsbSerial.read(h, 256, 1000);
        System.out.println("read() = \"" + new String(back, StandardCharsets.UTF_8) + "\"");
        // Counting the requests first lets the next print show only those that setDtr() added.
        int sent = adapter.requests.size();
        UsbSerial.setDtr(h, false);
        System.out.println("setDtr(false) sent "
                + adapter.requests.subList(sent, adapter.requests.size()));
        UsbSerial.flush(h);
        System.out.println("flush()");
        adapter.unplug();
        System.out.println("unplugged: read() = " + Arrays.toString(UsbSerial.read(h, 256, 100))
                + ", write() = " + UsbSerial.write(h, data, 100));
        UsbSerial.close(h);
        System.out.println("close()");
    }
}
