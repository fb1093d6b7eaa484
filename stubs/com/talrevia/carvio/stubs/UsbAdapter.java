/*
 * Stand-in for a USB serial adapter and for the system's USB permission dialog, as Robolectric
 * shadows of UsbDeviceConnection, UsbRequest and UsbManager. No adapter can be plugged in here:
 * this one is wired TX to RX, so what is written comes back to be read, and it keeps every
 * control request it gets. Name the three shadows in @Config(shadows = ...).
 */
package com.talrevia.carvio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Looper;

import com.talrevia.carvio.UsbSerial;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

public final class UsbAdapter {

    private static final Map<String, UsbAdapter> plugged = new HashMap<>();
    private static int nextAddress = 2;

    public final UsbDevice device;
    /** The user's answer in the permission dialog for this adapter. */
    public volatile boolean allow = true;
    /** Every control request in order: requestType, request, value, index and data, in hex. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private final int maxPacket0, bcdDevice;
    private final ByteArrayOutputStream wire = new ByteArrayOutputStream();
    private UsbRequest queued;
    private ByteBuffer queuedBuffer;
    private boolean cancelled, unplugged;

    private UsbAdapter(UsbDevice device, int maxPacket0, int bcdDevice) {
        this.device = device;
        this.maxPacket0 = maxPacket0;
        this.bcdDevice = bcdDevice;
    }

    /** Plugs in an adapter of a kind: ch340, cp210x, ft232r, ft232h, pl2303hx, pl2303, cdc or
     *  keyboard. */
    public static synchronized UsbAdapter plug(String kind, boolean hasPermission) {
        int vid, pid, bcd = 0x0100, maxPacket0 = 64, deviceClass = 0;
        UsbInterface[] itfs = {itf(0, 255, 255, bulk(0x81), bulk(0x02))};
        switch (kind) {
            case "ch340": vid = 0x1a86; pid = 0x7523; break;
            case "cp210x": vid = 0x10c4; pid = 0xea60; break;
            case "ft232r": vid = 0x0403; pid = 0x6001; bcd = 0x0600; break;
            case "ft232h": vid = 0x0403; pid = 0x6014; bcd = 0x0900; break;
            case "pl2303hx": vid = 0x067b; pid = 0x2303; break;
            case "pl2303": vid = 0x067b; pid = 0x2303; maxPacket0 = 8; break;
            case "cdc":
                vid = 0x1209; pid = 0x0001; deviceClass = 2;
                itfs = new UsbInterface[] {itf(0, 2, 2, new UsbEndpoint(0x83, 3, 16, 10)),
                        itf(1, 10, 0, bulk(0x81), bulk(0x02))};
                break;
            case "keyboard":
                vid = 0x1209; pid = 0x0002;
                itfs = new UsbInterface[] {itf(0, 3, 1, new UsbEndpoint(0x81, 3, 8, 10))};
                break;
            default: throw new IllegalArgumentException("no adapter kind " + kind);
        }
        UsbConfiguration config = new UsbConfiguration(1, null, 0x80, 50);
        config.setInterfaces(itfs);
        String name = String.format(Locale.ROOT, "/dev/bus/usb/001/%03d", nextAddress++);
        UsbDevice device = new UsbDevice.Builder(name, vid, pid, deviceClass, 0, 0, "Stand-in",
                kind, "1.00", new UsbConfiguration[] {config}, "1", false, false, false, false,
                false).build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String packageName) { return "1"; }
                });
        UsbAdapter adapter = new UsbAdapter(device, maxPacket0, bcd);
        plugged.put(name, adapter);
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, hasPermission);
        return adapter;
    }

    private static UsbInterface itf(int id, int cls, int subclass, UsbEndpoint... endpoints) {
        UsbInterface itf = new UsbInterface(id, 0, null, cls, subclass, 0);
        itf.setEndpoints(endpoints);
        return itf;
    }

    private static UsbEndpoint bulk(int address) {
        return new UsbEndpoint(address, 2 /* bulk */, 64, 0);
    }

    private static UsbManager usbManager() {
        return RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
    }

    /** Unplugs the adapter; the detach broadcast is delivered before this returns. */
    public void unplug() {
        synchronized (this) {
            unplugged = true;
            notifyAll();
        }
        shadowOf(usbManager()).removeUsbDevice(device);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                        .putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits, up to 5 s, until every byte written was handed to a read request and the next one
     *  is queued. */
    public synchronized void drain() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while ((wire.size() > 0 || queued == null) && System.currentTimeMillis() < end) wait(100);
    }

    /** UsbSerial.open() as an app calls it: on a worker thread, while the main looper runs. */
    public static int openOnWorker(Context ctx, String address, int baud)
            throws InterruptedException {
        int[] handle = new int[1];
        Thread opener = new Thread(() -> handle[0] = UsbSerial.open(ctx, address, baud));
        opener.start();
        while (opener.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            opener.join(10);
        }
        return handle[0];
    }

    private byte[] descriptor() {
        int vid = device.getVendorId(), pid = device.getProductId();
        return new byte[] {18, 1, 0x00, 0x02, (byte) device.getDeviceClass(), 0, 0,
            (byte) maxPacket0, (byte) vid, (byte) (vid >> 8), (byte) pid, (byte) (pid >> 8),
            (byte) bcdDevice, (byte) (bcdDevice >> 8), 1, 2, 3, 1};
    }

    private synchronized int write(byte[] data, int length) {
        if (unplugged) return -1;
        wire.write(data, 0, length);
        notifyAll();
        return length;
    }

    private synchronized boolean queue(UsbRequest request, ByteBuffer buffer) {
        queued = request;
        queuedBuffer = buffer;
        notifyAll();
        return true;
    }

    private synchronized boolean cancel() {
        cancelled = queued != null;
        notifyAll();
        return true;
    }

    /** Completes the queued request with what the adapter holds, as a short packet would. */
    private synchronized UsbRequest requestWait() {
        while (!unplugged && (queued == null || !cancelled && wire.size() == 0)) {
            try { wait(); } catch (InterruptedException e) { return null; }
        }
        if (unplugged) return null;
        byte[] held = wire.toByteArray();
        int taken = 0;
        if (!cancelled && device.getVendorId() == 0x0403) {
            // FTDI: every 64-byte IN packet starts with two modem-status bytes.
            while (queuedBuffer.remaining() >= 64 && taken < held.length) {
                int n = Math.min(62, held.length - taken);
                queuedBuffer.put((byte) 0x01).put((byte) 0x60).put(held, taken, n);
                taken += n;
            }
        } else if (!cancelled) {
            taken = Math.min(queuedBuffer.remaining(), held.length);
            queuedBuffer.put(held, 0, taken);
        }
        wire.reset();
        wire.write(held, taken, held.length - taken);
        UsbRequest done = queued;
        queued = null;
        cancelled = false;
        notifyAll();
        return done;
    }

    @Implements(UsbDeviceConnection.class)
    public static class Connection {
        private UsbAdapter adapter;

        @Implementation
        protected void __constructor__(UsbDevice device) {
            synchronized (UsbAdapter.class) { adapter = plugged.get(device.getDeviceName()); }
        }

        /**
         * Always succeeds, and the close() below does nothing. In Android, claiming can fail and
         * close releases the connection.
         */
        @Implementation
        protected boolean claimInterface(UsbInterface itf, boolean force) { return true; }

        @Implementation
        protected boolean releaseInterface(UsbInterface itf) { return true; }

        @Implementation
        protected void close() {}

        /**
         * Returns only the 18-byte device descriptor. Android returns all of the device's raw
         * descriptors, configuration descriptors included.
         */
        @Implementation
        protected byte[] getRawDescriptors() { return adapter.descriptor(); }

        /**
         * Records the request and returns length without reaching a device, and ignores the
         * timeout. IN requests leave the buffer untouched, where Android fills it.
         */
        @Implementation
        protected int controlTransfer(int requestType, int request, int value, int index,
                                      byte[] buffer, int length, int timeout) {
            StringBuilder line = new StringBuilder(String.format(Locale.ROOT, "%02x %02x %04x %04x",
                    requestType, request, value, index));
            if ((requestType & 0x80) == 0 && length > 0) {
                line.append(' ');
                for (int i = 0; i < length; i++)
                    line.append(String.format(Locale.ROOT, "%02x", buffer[i]));
            }
            adapter.requests.add(line.toString());
            return length;
        }

        /**
         * Ignores the endpoint and timeout and never blocks. Android sends to the given endpoint
         * and returns a negative count on failure or timeout.
         */
        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return adapter.write(buffer, length);
        }

        @Implementation
        protected UsbRequest requestWait() { return adapter.requestWait(); }
    }

    @Implements(UsbRequest.class)
    public static class Request {
        @RealObject private UsbRequest real;
        private UsbAdapter adapter;

        /**
         * Ignores the endpoint: all requests share the adapter's single queued slot, and a later
         * queue() replaces an earlier one. Android binds each request to its endpoint.
         */
        @Implementation
        protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
            adapter = ((Connection) Shadow.extract(connection)).adapter;
            return true;
        }

        @Implementation
        protected boolean queue(ByteBuffer buffer) { return adapter.queue(real, buffer); }

        /**
         * Always returns true. Android reports whether the request could be cancelled.
         */
        @Implementation
        protected boolean cancel() { return adapter.cancel(); }

        @Implementation
        protected void close() {}
    }

    /** UsbManager with the permission dialog, answered as the adapter's user would. */
    @Implements(UsbManager.class)
    public static class Manager extends ShadowUsbManager {
        /**
         * Answers at once, on the calling thread, from the adapter's allow field. Android shows a
         * dialog and sends the result later.
         */
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pi) {
            boolean allow;
            synchronized (UsbAdapter.class) { allow = plugged.get(device.getDeviceName()).allow; }
            if (allow) grantPermission(device);
            try {
                pi.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                        .putExtra(UsbManager.EXTRA_DEVICE, device)
                        .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, allow));
            } catch (PendingIntent.CanceledException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
