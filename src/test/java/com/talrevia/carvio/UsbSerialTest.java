package com.talrevia.carvio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.talrevia.carvio.stubs.UsbAdapter;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbAdapter.Connection.class, UsbAdapter.Request.class, UsbAdapter.Manager.class})
public class UsbSerialTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private UsbAdapter adapter;

    /** Plugs in an adapter without permission, which the user then allows, and opens it. */
    private int open(String kind, int baud) throws InterruptedException {
        adapter = UsbAdapter.plug(kind, false);
        return UsbAdapter.openOnWorker(ctx, adapter.device.getDeviceName(), baud);
    }

    private static byte[] pattern(int length) {
        byte[] data = new byte[length];
        // Bytes cycle through 0..250, and 251 divides neither 62 nor 64, so a dropped or repeated
        // packet shifts the data and fails the array comparisons.
        for (int i = 0; i < length; i++) data[i] = (byte) (i % 251);
        return data;
    }

    private void assertSent(String... expected) {
        for (String request : expected)
            assertTrue(request + " in " + adapter.requests, adapter.requests.contains(request));
    }

    // --- each call as an app makes it ---

    @Test
    public void listShowsAdaptersOnly() {
        String ch340 = UsbAdapter.plug("ch340", false).device.getDeviceName();
        UsbAdapter.plug("keyboard", true);
        // One line per known adapter: address, tab, product name, chip family and vid:pid in hex.
        // The keyboard gets no line.
        assertEquals(ch340 + "\tch340 CH340 1a86:7523\n", UsbSerial.list(ctx));
    }

    @Test
    public void openAsksPermissionAndSetsTheChipUp() throws Exception {
        int h = open("cdc", 9600);
        assertTrue(h >= 1);
        // CDC setup: SET_LINE_CODING with 9600 sent low byte first as 80 25 00 00, then one stop
        // bit, no parity and 8 data bits, then SET_CONTROL_LINE_STATE with DTR and RTS on.
        assertEquals(Arrays.asList("21 20 0000 0000 80250000000008", "21 22 0003 0000"),
                adapter.requests);

        // While a second adapter waits for the user's answer, the open port still writes.
        String second = UsbAdapter.plug("ch340", false).device.getDeviceName();
        Thread opener = new Thread(() -> UsbSerial.open(ctx, second, 9600));
        opener.start();
        while (opener.getState() != Thread.State.TIMED_WAITING) Thread.sleep(5);
        int[] wrote = new int[1];
        Thread writer = new Thread(() -> wrote[0] = UsbSerial.write(h, new byte[2], 1000));
        writer.start();
        writer.join(2000);
        // wrote[0] stays 0 if the write is still blocked when join gives up after 2 s.
        assertEquals(2, wrote[0]);
        while (opener.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            opener.join(10);
        }
    }

    @Test
    public void writeAndReadComeBackInOrder() throws Exception {
        int h = open("ch340", 115200);
        byte[] data = pattern(1000);  // more than four packets
        assertEquals(1000, UsbSerial.write(h, data, 1000));
        adapter.drain();
        byte[] first = UsbSerial.read(h, 10, 1000);
        byte[] rest = UsbSerial.read(h, 4096, 1000);
        assertArrayEquals(Arrays.copyOf(data, 10), first);
        assertArrayEquals(Arrays.copyOfRange(data, 10, 1000), rest);
        assertEquals(0, UsbSerial.read(h, 10, 50).length);
        assertEquals(-2, UsbSerial.write(h, data, 0));
    }

    @Test
    public void setDtrSendsEachFamilysLineRequest() throws Exception {
        String[][] cases = {
            {"cdc", "21 22 0002 0000"}, {"pl2303", "21 22 0002 0000"},
            {"ft232r", "40 01 0302 0001"}, {"ch340", "40 a4 00bf 0000"},
            {"cp210x", "41 07 0302 0000"},
        };
        for (String[] c : cases) {
            int h = open(c[0], 115200);
            // Drops the setup requests from open(), so only what setDtr() sends is compared.
            adapter.requests.clear();
            UsbSerial.setDtr(h, false);
            assertEquals(c[0], List.of(c[1]), adapter.requests);
        }
    }

    @Test
    public void flushDropsWhatWasNotRead() throws Exception {
        int h = open("cp210x", 115200);
        UsbSerial.write(h, pattern(100), 1000);
        adapter.drain();
        UsbSerial.flush(h);
        assertEquals(0, UsbSerial.read(h, 100, 50).length);
    }

    @Test
    public void closeDropsTheLinesAndTheHandle() throws Exception {
        int h = open("ch340", 115200);
        adapter.requests.clear();
        UsbSerial.close(h);
        assertEquals(List.of("40 a4 00ff 0000"), adapter.requests);
        assertNull(UsbSerial.read(h, 10, 50));
    }

    // --- the rules behind the calls ---

    @Test
    public void openRefuses() throws Exception {
        // Each case returns handle 0 and explains itself in lastError(): an address never plugged,
        // a device whose only interface is HID, a denied permission dialog, and a rate too low for
        // the CH340.
        assertEquals(0, UsbAdapter.openOnWorker(ctx, "/dev/bus/usb/009/009", 9600));
        assertEquals("/dev/bus/usb/009/009 is not plugged in", UsbSerial.lastError());

        assertEquals(0, open("keyboard", 9600));
        assertTrue(UsbSerial.lastError().endsWith("is not a serial adapter Carvio knows"));

        adapter = UsbAdapter.plug("ch340", false);
        adapter.allow = false;
        assertEquals(0, UsbAdapter.openOnWorker(ctx, adapter.device.getDeviceName(), 9600));
        assertTrue(UsbSerial.lastError().startsWith("no permission to use"));

        assertEquals(0, open("ch340", 40));
        assertEquals("baud rate 40 is too low for the CH340", UsbSerial.lastError());
    }

    @Test
    public void ftdiDivisors() throws Exception {
        // FTDI divisors come from a 3 MHz base. 3000000 / 115200 ≈ 26.04 gives 26. 3000000 / 9600
        // = 312.5 gives 0x138, with the half encoded as 0x4000. 3000000 and 2000000 take divisors
        // 0 and 1.
        int[][] cases = {{115200, 26}, {9600, 0x4138}, {3000000, 0}, {2000000, 1}};
        for (int[] c : cases) {
            open("ft232r", c[0]);
            assertSent(String.format("40 03 %04x 0000", c[1]));
        }
        open("ft232h", 115200);  // 120 MHz clock: bit 17, then the interface in wIndex's low byte
        assertSent("40 03 c068 0201");
    }

    @Test
    public void ch340Prescaler() throws Exception {
        open("ch340", 115200);
        assertSent("40 9a 1312 cc03", "40 9a 0f2c 0008");
        open("ch340", 9600);
        assertSent("40 9a 1312 b202", "40 9a 0f2c 000c");
    }

    @Test
    public void cp210xRateIsLittleEndian() throws Exception {
        open("cp210x", 115200);
        // 115200 is 0x0001c200, sent low byte first as 00 c2 01 00.
        assertSent("41 1e 0000 0000 00c20100");
    }

    @Test
    public void pl2303HxOrNot() throws Exception {
        open("pl2303hx", 9600);
        assertSent("40 01 0002 0044", "40 01 0008 0000", "40 01 0009 0000");
        open("pl2303", 9600);
        assertSent("40 01 0002 0024");
        assertFalse(adapter.requests.contains("40 01 0008 0000"));
    }

    @Test
    public void ftdiStatusBytesNeverReachTheCaller() throws Exception {
        int h = open("ft232r", 115200);
        byte[] data = pattern(300);
        UsbSerial.write(h, data, 1000);
        adapter.drain();
        assertArrayEquals(data, UsbSerial.read(h, 4096, 1000));
    }

    @Test
    public void pastOneMegabyteTheOldestBytesGo() throws Exception {
        int h = open("ch340", 115200);
        int max = 1 << 20;
        byte[] data = pattern(max + 1000);
        assertEquals(data.length, UsbSerial.write(h, data, 10000));
        adapter.drain();
        // Asking for 2 MiB still yields only the last 1 MiB, because the first 1000 bytes were
        // dropped.
        assertArrayEquals(Arrays.copyOfRange(data, 1000, data.length),
                UsbSerial.read(h, 2 * max, 1000));
    }
}
