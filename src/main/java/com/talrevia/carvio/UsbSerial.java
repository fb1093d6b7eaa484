/*
 * Drives USB serial adapters through Android's USB host API: it lists attached adapters, asks the
 * user for permission, opens and sets up one by chip type, and then moves bytes through integer
 * handles. open classifies the device, picks endpoints, claims interfaces, sends the chip's setup
 * requests and starts a daemon thread that keeps one bulk-in request queued and appends each
 * completed transfer to the port's bounded receive buffer. read drains that buffer under the
 * port's rx lock; write sends bulk transfers on the caller's thread against one deadline. The
 * ports map, handle counter and detach receiver are guarded by the class lock, and lastError is
 * one volatile string shared by every port and thread.
 */
package com.talrevia.carvio;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Minimal native USB-serial driver set: the usual bridge chips
 * (CH340, CP210x, FTDI, PL2303) and CDC-ACM devices. Ports and their
 * read buffers are kept in this file.
 */
public final class UsbSerial {

    private UsbSerial() {}

    /** Reason the last operation failed; empty when none. */
    public static String lastError() { return lastError; }
    /**
     * Written by callers and by reader threads alike, so after several ports fail only the latest
     * reason survives.
     */
    private static volatile String lastError = "";

    /**
     * State of one open adapter; rx guards received, receivedLen and readerDone between the reader
     * thread and callers of read and flush.
     */
    private static final class Port {
        int type;                       // FTDI / CDC / CH34x / CP210x / PL2303
        UsbDeviceConnection conn;
        UsbDevice device;
        UsbInterface data;              // claimed interface; holds the endpoints
        UsbInterface control;           // where vendor/class control requests go
        UsbEndpoint in, out;
        int controlIndex;               // interface number / wIndex for control requests
        int ftdiHiSpeed;                // divisor model; 0 = classic 3 MHz clock

        /**
         * Created by startReader; close cancels it to wake the reader out of requestWait.
         */
        UsbRequest request;             // one read in flight
        Thread reader;
        volatile boolean closing;
        volatile boolean detached;      // USB_DEVICE_DETACHED for this port
        boolean dtr = true, rts = true;
        /**
         * Only its length is used, to size the reader's ByteBuffer at eight max-size packets, with
         * a packet taken as at least 64 bytes.
         */
        byte[] buffer;
        final Object rx = new Object();
        /**
         * Starts at 16 KiB and doubles on demand up to MAX_RECEIVED; bytes 0..receivedLen-1 are
         * unread, oldest first.
         */
        byte[] received = new byte[16384];
        int receivedLen;
        boolean readerDone;
    }

    /**
     * Handle to port; reads and writes of this map happen under the UsbSerial class lock.
     */
    private static final Map<Integer, Port> ports = new HashMap<>();
    /**
     * Starts at 1 and only grows, so 0 is free to mean that open failed and a closed handle is not
     * handed out again.
     */
    private static int nextHandle = 1;

    // Chip model codes, private to this file.
    private static final int CDC = 1, FTDI = 2, CH34X = 3, CP210X = 4, PL2303 = 5;

    /**
     * 1 MiB cap on unread bytes per port; past it the oldest bytes are dropped.
     */
    private static final int MAX_RECEIVED = 1 << 20;

    private static final String ACTION_PERMISSION = "com.talrevia.carvio.USB_PERMISSION";
    /**
     * Milliseconds allowed for each control transfer during setup and line changes.
     */
    private static final int CONTROL_TIMEOUT = 2000;

    /**
     * Sets lastError before throwing so that open's catch keeps this specific message rather than
     * a generic one.
     */
    private static void fail(String msg) throws IOException {
        lastError = msg;
        throw new IOException(msg);
    }

    // --- device classification ----------------------------------------------

    private static int typeOf(UsbDevice d) {
        // Vendor ids are tested before the interface scan, so a known bridge that also exposes a
        // communication interface still gets its vendor setup; returns 0 for anything
        // unrecognised.
        int vid = d.getVendorId(), pid = d.getProductId();
        // Every product id under this vendor id counts, unlike the fixed product lists below.
        if (vid == 0x0403) return FTDI;                                   // FTDI
        if (vid == 0x1A86                                                 // QinHeng
            && (pid == 0x7523 || pid == 0x5523 || pid == 0x55D4
                || pid == 0x7522 || pid == 0x5512))
            return CH34X;
        if (vid == 0x10C4
            && (pid == 0xEA60 || pid == 0xEA70 || pid == 0xEA71
                || pid == 0xEA61 || pid == 0xEA63))
            return CP210X;
        if (vid == 0x067B
            && (pid == 0x2303 || pid == 0x23A3 || pid == 0x23B3 || pid == 0x23C3
                || pid == 0x23D3 || pid == 0x23E3 || pid == 0x23F3))
            return PL2303;
        // Anything that is not one of the known bridges but still speaks
        // CDC-ACM.
        for (int i = 0; i < d.getInterfaceCount(); i++) {
            UsbInterface itf = d.getInterface(i);
            // Subclass 2 is the Abstract Control Model of the USB CDC standard, the only subclass
            // accepted here.
            if (itf.getInterfaceClass() == UsbConstants.USB_CLASS_COMM
                && itf.getInterfaceSubclass() == 2)
                return CDC;
        }
        return 0;
    }

    private static String chipName(int type) {
        switch (type) {
            case FTDI: return "FTDI";
            case CDC: return "USB serial (CDC)";
            case CH34X: return "CH340";
            case CP210X: return "CP210x";
            case PL2303: return "PL2303";
            default: return "USB";
        }
    }

    // --- detection + permission ---------------------------------------------

    /** One line per attached serial-adapter device: "usb address\tname". */
    public static synchronized String list(Context ctx) {
        UsbManager mgr = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
        if (mgr == null) return "";
        StringBuilder sb = new StringBuilder();
        // Devices that typeOf rejects are skipped, so an empty string means no supported adapter,
        // the same as when there is no USB service.
        for (UsbDevice d : mgr.getDeviceList().values()) {
            int type = typeOf(d);
            if (type == 0) continue;
            String name = null;
            // A failure reading the product name just leaves it out of the line.
            try { name = d.getProductName(); } catch (Exception ignored) {}
            StringBuilder line = new StringBuilder();
            if (name != null && name.length() > 0) line.append(name).append(' ');
            line.append(chipName(type));
            // Example: no product name, vendor 0x10C4, product 0xEA60 gives "CP210x 10c4:ea60"
            // after the tab.
            line.append(String.format(Locale.ROOT, " %04x:%04x",
                    d.getVendorId(), d.getProductId()));
            sb.append(d.getDeviceName()).append('\t')
              .append(line).append('\n');
        }
        return sb.toString();
    }

    /** Permission for this device, asked through a system dialog the
     *  first time. Blocks until the user answers; true = use it now. */
    private static boolean askPermission(Context ctx, UsbManager mgr, UsbDevice d) {
        // Must run off the main thread: the receiver is registered without a Handler, so onReceive
        // runs on the main thread, and waiting there would hold it until the 90 s timeout.
        if (mgr.hasPermission(d)) return true;
        // The receiver is registered before requestPermission so that an answer arriving at once
        // is not missed; the one-element array carries the answer out of the inner class.
        final CountDownLatch latch = new CountDownLatch(1);
        final boolean[] granted = {false};
        BroadcastReceiver recv = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) {
                if (ACTION_PERMISSION.equals(intent.getAction())) {
                    granted[0] = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    latch.countDown();
                }
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_PERMISSION);
        // The reply comes from a PendingIntent created by this app, so a receiver not exported to
        // other apps still gets it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            ctx.registerReceiver(recv, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            ctx.registerReceiver(recv, filter);
        try {
            int flags = 0;
            // The system adds EXTRA_PERMISSION_GRANTED to the intent, which a PendingIntent can
            // only take when it is mutable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                flags |= PendingIntent.FLAG_MUTABLE;
            Intent intent = new Intent(ACTION_PERMISSION);
            // A mutable PendingIntent on newer versions must wrap an explicit intent, hence the
            // package name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                intent.setPackage(ctx.getPackageName());
            mgr.requestPermission(d, PendingIntent.getBroadcast(ctx, 0, intent, flags));
            // Wait up to 90 s for the user's answer.
            latch.await(90, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        } finally {
            try { ctx.unregisterReceiver(recv); } catch (Exception ignored) {}
        }
        // Checking hasPermission again covers a timeout or interrupt after which the user still
        // granted access.
        return granted[0] || mgr.hasPermission(d);
    }

    /** Marks ports whose adapter was unplugged, so reads stop and the
     *  caller gets an error instead of silence. */
    private static BroadcastReceiver detachReceiver;
    /**
     * Registered once, on the first successful open, and left registered for all later ports.
     */
    private static void watchDetach(Context ctx) {
        if (detachReceiver != null) return;
        // Only sets the detached flag; the reader loop, read and write then end or fail based on
        // that flag.
        detachReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) {
                UsbDevice gone = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        ? intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class)
                        : intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (gone == null) return;
                synchronized (UsbSerial.class) {
                    // Matches by device name, so every open port on the unplugged device is
                    // marked.
                    for (Port p : ports.values())
                        if (p.device.getDeviceName().equals(gone.getDeviceName()))
                            p.detached = true;
                }
            }
        };
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // The detach broadcast comes from the system, so this receiver must be exported to get it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            ctx.registerReceiver(detachReceiver, filter, Context.RECEIVER_EXPORTED);
        else
            ctx.registerReceiver(detachReceiver, filter);
    }

    // --- open ----------------------------------------------------------------

    /** Opens a device by its name at the given baud rate. Returns a
     *  handle, or 0 with {@link #lastError} naming the cause.
     *  Blocks for the permission dialog. */
    public static int open(Context ctx, String address, int baud) {
        // Reset first so that a successful open leaves lastError empty.
        lastError = "";
        try {
            UsbManager mgr = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
            if (mgr == null) fail("no USB host service");
            // The device list is keyed by device name, the same string list() puts before the tab.
            UsbDevice device = mgr.getDeviceList().get(address);
            if (device == null) fail(address + " is not plugged in");
            int type = typeOf(device);
            if (type == 0) fail(address + " is not a serial adapter Carvio knows");
            // Done outside the class lock because it can block for up to 90 s waiting for the
            // user.
            if (!askPermission(ctx, mgr, device))
                fail("no permission to use " + address
                        + " (Android asked; allow it and connect again)");
            // The class lock is taken only after the permission dialog, so other ports go on.
            synchronized (UsbSerial.class) {
                // From here on the connection belongs to this call until the port is stored; any
                // setup failure closes it in the catch below.
                UsbDeviceConnection conn = mgr.openDevice(device);
                if (conn == null) fail("cannot open " + address);

                Port p = new Port();
                p.type = type;
                p.device = device;
                p.conn = conn;
                try {
                    findEndpoints(p);
                    // The second argument forces the claim even if a kernel driver holds the
                    // interface; CDC devices also claim their separate control interface.
                    if (!conn.claimInterface(p.data, true))
                        fail("cannot claim the interface of " + address);
                    if (p.control != null && p.control != p.data
                            && !conn.claimInterface(p.control, true))
                        fail("cannot claim the control interface of " + address);
                    // Example: a 64-byte max packet gives a 512-byte read buffer; a 512-byte
                    // packet gives 4096.
                    p.buffer = new byte[Math.max(64, p.in.getMaxPacketSize()) * 8];
                    switch (type) {
                        case CDC: initCdc(p, baud); break;
                        case FTDI: initFtdi(p, baud); break;
                        case CH34X: initCh34x(p, baud); break;
                        case CP210X: initCp210x(p, baud); break;
                        case PL2303: initPl2303(p, baud); break;
                    }
                    startReader(p);
                } catch (IOException e) {
                    // Closing the connection on failure is why the port is only put in the map
                    // after init and reader start have both succeeded.
                    conn.close();
                    throw e;
                }
                watchDetach(ctx);
                // Handles are handed out and stored under the class lock, so two opens never share
                // one.
                int handle = nextHandle++;
                ports.put(handle, p);
                return handle;
            }
        } catch (IOException e) {
            // Keeps the message fail() already stored; other IOExceptions supply their own.
            if (lastError.length() == 0) lastError = e.getMessage();
            return 0;
        } catch (Exception e) {
            lastError = e.toString();
            return 0;
        }
    }

    /** Endpoints: vendor chips use the first interface with a bulk
     *  pair; CDC devices carry the pair on the data interface and the
     *  control requests on the communication one. */
    private static void findEndpoints(Port p) throws IOException {
        UsbDevice d = p.device;
        // For CDC the first communication-class interface becomes control and only data-class
        // interfaces are searched for endpoints; vendor chips take the first interface that has a
        // bulk pair.
        for (int i = 0; i < d.getInterfaceCount(); i++) {
            UsbInterface itf = d.getInterface(i);
            if (p.type == CDC) {
                if (itf.getInterfaceClass() == UsbConstants.USB_CLASS_COMM
                        && p.control == null) {
                    p.control = itf;
                    continue;
                }
                if (itf.getInterfaceClass() != UsbConstants.USB_CLASS_CDC_DATA) continue;
            } else if (p.data != null) {
                // Vendor chip interface: first one carrying a bulk pair.
                break;
            }
            // Keeps the first bulk endpoint in each direction; interrupt endpoints are ignored.
            UsbEndpoint bulkIn = null, bulkOut = null;
            for (int e = 0; e < itf.getEndpointCount(); e++) {
                UsbEndpoint ep = itf.getEndpoint(e);
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                    if (bulkIn == null) bulkIn = ep;
                } else if (bulkOut == null) {
                    bulkOut = ep;
                }
            }
            if (bulkIn != null && bulkOut != null) {
                p.data = itf;
                p.in = bulkIn;
                p.out = bulkOut;
                // CDC stops at the first data interface with a pair; vendor chips stop on the next
                // iteration through the p.data check above.
                if (p.type == CDC) break;
            }
        }
        if (p.data == null)
            fail(d.getDeviceName() + " has no bulk serial endpoints");
        // Vendor chips and CDC devices without a communication interface send control requests to
        // the data interface, which close relies on when deciding whether to release a second
        // interface.
        if (p.control == null) p.control = p.data;
        // FTDI setup replaces this with a 1-based index.
        p.controlIndex = p.control.getId();
    }

    // --- chip setup -----------------------------------------------------------

    private static void control(Port p, int reqType, int req, int value, int index,
                                byte[] data, String what) throws IOException {
        // A negative count means the transfer failed or timed out; the what text becomes the error
        // message.
        int n = p.conn.controlTransfer(reqType, req, value, index, data,
                data == null ? 0 : data.length, CONTROL_TIMEOUT);
        if (n < 0) fail(what + " failed on " + p.device.getDeviceName());
    }

    /**
     * Used for the reads that the CH34X and PL2303 handshakes require; callers discard the bytes
     * and only the success of the transfer matters.
     */
    private static byte[] controlIn(Port p, int reqType, int req, int value,
                                    int index, int len) throws IOException {
        byte[] buf = new byte[len];
        int n = p.conn.controlTransfer(reqType, req, value, index, buf, len,
                CONTROL_TIMEOUT);
        if (n < 0)
            fail("a read of the adapter's state failed on "
                    + p.device.getDeviceName());
        return buf;
    }

    // CDC-ACM: set-line-coding + control lines.

    private static void initCdc(Port p, int baud) throws IOException {
        // Line coding is sent before the control lines; PL2303 reuses both steps after its own
        // handshake.
        setLineCoding(p, baud);
        setCdcLines(p);
    }

    private static void setLineCoding(Port p, int baud) throws IOException {
        // Baud is little-endian in the first four bytes, then stop bits, parity and data bits;
        // example 9600 = 0x2580 gives 80 25 00 00 00 00 08.
        byte[] coding = {
            (byte) baud, (byte) (baud >> 8), (byte) (baud >> 16), (byte) (baud >> 24),
            0, 0, // 1 stop bit
            8,    // 8 data bits
        };
        control(p, 0x21, 0x20 /* SET_LINE_CODING */, 0, p.controlIndex,
                coding, "setting the baud rate");
    }

    private static void setCdcLines(Port p) throws IOException {
        // Bit 0 carries DTR and bit 1 RTS, taken from the port's current flags, which start true.
        control(p, 0x21, 0x22 /* SET_CONTROL_LINE_STATE */,
                (p.dtr ? 1 : 0) | (p.rts ? 2 : 0), p.controlIndex,
                null, "setting DTR/RTS");
    }

    // FTDI: fixed-point clock divisor, modem lines, purges.

    private static void initFtdi(Port p, int baud) throws IOException {
        p.controlIndex = p.data.getId() + 1;   // ftdi wIndex is 1-based
        // bcdDevice sits little-endian at bytes 12 and 13 of the device descriptor; when the
        // descriptors are missing or short, 0x0600 is assumed.
        byte[] raw = p.conn.getRawDescriptors();
        int bcdDevice = 0x0600;
        if (raw != null && raw.length >= 14)
            bcdDevice = (raw[13] & 0xff) << 8 | (raw[12] & 0xff);
        // Only these three bcdDevice values select the 120 MHz clock path below.
        p.ftdiHiSpeed = bcdDevice == 0x0700 || bcdDevice == 0x0800
                || bcdDevice == 0x0900 ? 1 : 0;
        // Chips using the fractional form send divisor bits 16 and up in the high byte of wIndex,
        // with the interface index in its low byte.
        boolean fractional = bcdDevice == 0x0500 || p.ftdiHiSpeed != 0;
        control(p, 0x40, 0 /* SIO_RESET */, 0, p.controlIndex, null,
                "resetting the adapter");
        control(p, 0x40, 4 /* SET_DATA */, 8 /* 8N1 */, p.controlIndex,
                null, "setting 8N1");
        control(p, 0x40, 2 /* FLOW_CONTROL */, 0, p.controlIndex, null,
                "setting no flow control");
        control(p, 0x40, 9 /* LATENCY */, 1, p.controlIndex, null,
                "setting the latency timer");
        int base = 48000000, divisor = 16;
        // baud * 10 > 7324 means 733 baud or more; only then, on hi-speed chips, are 120 MHz and
        // divisor 10 used.
        if (p.ftdiHiSpeed != 0 && baud * 10L > 7324L) {
            base = 120000000;
            divisor = 10;
        }
        // Example on the classic path at 9600: fixPoint 5000, fix 2500, fraction code 1 at bit 14
        // plus 312 gives 0x4138, sent as wValue with 0 in the upper bits.
        long value = ftdiClockBits(baud, base, divisor);
        // Bit 17 marks the 120 MHz clock; with the fractional form it reaches wIndex as 0x0200, so
        // interface index 1 gives wIndex 0x0201.
        if (p.ftdiHiSpeed != 0 && divisor == 10) value |= 0x20000;
        control(p, 0x40, 3 /* SET_BAUDRATE */, (int) (value & 0xffff),
                (int) (fractional
                        ? ((value >> 8) & 0xff00) | p.controlIndex
                        : (value >> 16) & 0xffff),
                null, "setting the baud rate");
        setFtdiLines(p);
        control(p, 0x40, 0, 1 /* PURGE_RX */, p.controlIndex, null,
                "purging the receive buffer");
        control(p, 0x40, 0, 2 /* PURGE_TX */, p.controlIndex, null,
                "purging the transmit buffer");
    }

    /**
     * The FTDI divisor in fixed point with three fractional bits. The
     * three fastest rates get the special codes 0, 1 and 2; otherwise
     * the fraction code sits at bit 14 above the integer part.
     */
    private static long ftdiClockBits(int baud, int base, int divisor) {
        final int[] fractionCode = {0, 3, 2, 4, 1, 5, 6, 7};
        // With base 48 MHz and divisor 16 these three thresholds are 3,000,000, 2,000,000 and
        // 1,500,000 baud.
        if (baud >= base / divisor) return 0;
        if (baud >= base / (divisor / 2 + divisor)) return 1;
        if (baud >= base / (divisor * 2)) return 2;
        // Evaluated left to right in int; the largest product, 120000000 * 16, still fits below
        // 2^31.
        int fixPoint = base * 16 / divisor / baud;
        // Halved, rounding up, to three fractional bits.
        int fix = fixPoint / 2;
        if ((fixPoint & 1) != 0) fix += 1;
        // Clamps to the largest value the integer part can hold, 131071.
        if (fix > 4 * 32768) fix = 4 * 32768 - 1;
        // The low three bits of fix pick the fraction code through the table; the remaining bits
        // are the integer divisor.
        return fractionCode[fix & 7] << 14 | fix >> 3;
    }

    private static void setFtdiLines(Port p) throws IOException {
        // Bits 8 and 9 are always set along with the DTR and RTS values in bits 0 and 1.
        control(p, 0x40, 1 /* MODEM_CTRL */,
                (p.dtr ? 1 : 0) | 0x100 | (p.rts ? 2 : 0) | 0x200,
                p.controlIndex, null, "setting DTR/RTS");
    }

    // CH340: init handshake, baud prescaler pair, modem lines.

    private static void initCh34x(Port p, int baud) throws IOException {
        // The order of these reads and writes is the handshake; the baud rate is written twice,
        // before and after the second init request.
        controlIn(p, 0xc0, 0x5f /* READ_VERSION */, 0, 0, 8);
        control(p, 0x40, 0xa1 /* INIT */, 0, 0, null, "initialising the adapter");
        setCh34xBaud(p, baud);
        controlIn(p, 0xc0, 0x95, 0x2518, 0, 2);
        control(p, 0x40, 0x9a /* SET_REGISTER */, 0x2518, 0xc3, null,
                "setting 8N1");
        controlIn(p, 0xc0, 0x95, 0x0706, 0, 2);
        control(p, 0x40, 0xa1, 0x501f, 0xd90a, null, "initialising the adapter");
        setCh34xBaud(p, baud);
        setCh34xLines(p);
    }

    private static void setCh34xBaud(Port p, int baud) throws IOException {
        final long base = 1532620800L;
        // Example at 9600: a = 159648, which exceeds 0xfff0, so one shift by 3 gives 19956 with b
        // = 2.
        long a = base / baud;
        int b = 3;
        // Each step divides a by 8 and lowers the prescaler b, at most three times.
        while (a > 0xfff0 && b > 0) { a >>= 3; b--; }
        // After three shifts (a division by 512) a still exceeds 0xfff0 for 45 baud and below, so
        // those rates are refused.
        if (a > 0xfff0)
            fail("baud rate " + baud + " is too low for the CH340");
        // Continuing 9600: 0x10000 - 19956 = 0xB20C, so the first write's index is 0xB202 and the
        // second's is 0x0C.
        a = 0x10000 - a;
        control(p, 0x40, 0x9a, 0x1312, (int) ((a & 0xff00) | b), null,
                "setting the baud rate");
        control(p, 0x40, 0x9a, 0x0f2c, (int) (a & 0xff), null,
                "setting the baud rate");
    }

    private static void setCh34xLines(Port p) throws IOException {
        // The value written is inverted: DTR and RTS both on gives bits 0x60 and writes 0x9F.
        int bits = ((p.dtr ? 1 << 5 : 0) | (p.rts ? 1 << 6 : 0)) & 0xff;
        control(p, 0x40, 0xa4 /* MODEM_CTRL */, ~bits & 0xff, 0, null,
                "setting DTR/RTS");
    }

    // CP210x: enable, baud rate, 8N1, modem lines.

    private static void initCp210x(Port p, int baud) throws IOException {
        // Enable comes before the baud rate and line settings.
        control(p, 0x41, 0x00 /* IFC_ENABLE */, 1 /* UART_ENABLE */,
                p.controlIndex, null, "enabling the interface");
        // Little-endian rate for the data stage; 115200 = 0x1C200 gives 00 C2 01 00.
        byte[] rate = {
            (byte) baud, (byte) (baud >> 8), (byte) (baud >> 16), (byte) (baud >> 24),
        };
        control(p, 0x41, 0x1e /* SET_BAUDRATE */, 0, p.controlIndex,
                rate, "setting the baud rate");
        // 8 data bits, no parity, 1 stop bit.
        control(p, 0x41, 0x03 /* SET_LINE_CTL */, 0x800, p.controlIndex,
                null, "setting 8N1");
        setCp210xLines(p);
    }

    /**
     * Bits 8 and 9 are set with every write, beside DTR in bit 0 and RTS in bit 1.
     */
    private static void setCp210xLines(Port p) throws IOException {
        control(p, 0x41, 0x07 /* SET_MHS */,
                ((p.dtr ? 1 : 0) | (p.rts ? 2 : 0)) | 0x300, p.controlIndex,
                null, "setting DTR/RTS");
    }

    // PL2303: vendor handshake, then CDC-style line coding.

    private static void initPl2303(Port p, int baud) throws IOException {
        // Byte 7 of the device descriptor is read as the endpoint-0 max packet size; a device
        // whose class is communication is never treated as hx.
        byte[] raw = p.conn.getRawDescriptors();
        boolean hx = false;
        if (raw != null && raw.length > 7)
            hx = (raw[7] & 0xff) == 0x40 /* endpoint 0 max packet 64 */
                    && p.device.getDeviceClass() != UsbConstants.USB_CLASS_COMM;
        // Vendor reads and writes, in this order, before the line coding.
        controlIn(p, 0xc0, 0x01, 0x8484, 0, 1);
        control(p, 0x40, 0x01, 0x0404, 0, null, "initialising the adapter");
        controlIn(p, 0xc0, 0x01, 0x8484, 0, 1);
        controlIn(p, 0xc0, 0x01, 0x8383, 0, 1);
        controlIn(p, 0xc0, 0x01, 0x8484, 0, 1);
        control(p, 0x40, 0x01, 0x0404, 1, null, "initialising the adapter");
        controlIn(p, 0xc0, 0x01, 0x8484, 0, 1);
        controlIn(p, 0xc0, 0x01, 0x8383, 0, 1);
        control(p, 0x40, 0x01, 0x0000, 1, null, "initialising the adapter");
        control(p, 0x40, 0x01, 0x0001, 0, null, "initialising the adapter");
        // The only handshake step that depends on hx.
        control(p, 0x40, 0x01, 0x0002, hx ? 0x44 : 0x24, null, "initialising the adapter");
        setLineCoding(p, baud);
        setCdcLines(p);
        // These two extra writes come only after the line coding and control lines.
        if (hx) {
            control(p, 0x40, 0x01, 0x08, 0, null, "resetting the adapter");
            control(p, 0x40, 0x01, 0x09, 0, null, "resetting the adapter");
        }
    }

    // --- reading ---------------------------------------------------------------

    private static Port port(int h) {
        // The class lock is taken only for the lookup, so a handle closed right after still
        // returns its Port to this caller.
        synchronized (UsbSerial.class) { return ports.get(h); }
    }

    private static void startReader(Port p) throws IOException {
        // If initialize fails the request is cleared before fail(), and open then closes the
        // connection.
        p.request = new UsbRequest();
        if (!p.request.initialize(p.conn, p.in)) {
            p.request = null;
            fail("cannot read from " + p.device.getDeviceName());
        }
        // Daemon, so an unclosed port does not keep the process alive.
        p.reader = new Thread(() -> readLoop(p), "Carvio USB read");
        p.reader.setDaemon(true);
        p.reader.start();
    }

    private static void readLoop(Port p) {
        // A separate heap buffer is used so its backing array can be filtered in place for FTDI.
        ByteBuffer buf = ByteBuffer.allocate(p.buffer.length);
        // FTDI status bytes repeat at each packet boundary, so the stripping below needs this
        // size.
        int packet = Math.max(64, p.in.getMaxPacketSize());
        try {
            // Ends on close, detach, a failed queue, an interrupt or an exception; any of them
            // sets readerDone in finally.
            while (!p.closing && !p.detached) {
                ((Buffer) buf).clear();
                // ((Buffer) buf).clear() binds to Buffer.clear rather than the ByteBuffer override
                // of newer Java versions; from Android O the queue call reads the length from the
                // buffer.
                boolean queued = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? p.request.queue(buf)
                        : p.request.queue(buf, buf.capacity());
                if (!queued) break;
                // requestWait returns whichever request completed on this connection, and each
                // port keeps only its own request queued.
                UsbRequest done = p.conn.requestWait();
                if (p.closing) break;
                // A null return is retried after 5 ms unless the device is gone.
                if (done == null) {
                    if (p.detached) break;
                    try { Thread.sleep(5); } catch (InterruptedException e) { break; }
                    continue;
                }
                // The received length is read from the buffer position the completed request
                // leaves behind.
                int n = buf.position();
                if (n <= 0) continue;
                byte[] data = buf.array();
                // FTDI prefixes every packet with two status bytes; strip
                // them in place.
                if (p.type == FTDI) {
                    // Compacts in place: out never passes i, so no byte is overwritten before it
                    // is copied. Example with 64-byte packets and n = 130: 62 + 62 + 0 bytes, n
                    // becomes 124.
                    int out = 0;
                    for (int off = 0; off < n; off += packet) {
                        int end = Math.min(n, off + packet);
                        for (int i = off + 2; i < end; i++)
                            data[out++] = data[i];
                    }
                    n = out;
                    if (n == 0) continue;
                }
                // Packets holding only status bytes were skipped above, so only real data reaches
                // the receive buffer.
                received(p, data, n);
            }
        } catch (Exception e) {
            lastError = e.toString();
        } finally {
            // Wakes any read waiting on rx so that it returns null instead of timing out.
            synchronized (p.rx) {
                p.readerDone = true;
                p.rx.notifyAll();
            }
        }
    }

    private static void received(Port p, byte[] data, int n) {
        synchronized (p.rx) {
            // Bounded: a stream nobody reads keeps the newest bytes and
            // sheds the oldest.
            if (p.receivedLen + n > p.received.length && p.received.length < MAX_RECEIVED) {
                // Growth example: length 16384, 16000 unread and n = 512 gives a new length of
                // max(32768, 16512) = 32768.
                byte[] bigger = new byte[Math.min(MAX_RECEIVED,
                        Math.max(p.received.length * 2, p.receivedLen + n))];
                System.arraycopy(p.received, 0, bigger, 0, p.receivedLen);
                p.received = bigger;
            }
            // Only reached once the buffer is at MAX_RECEIVED; keep is the count of oldest bytes
            // dropped.
            if (p.receivedLen + n > p.received.length) {
                // Example: length 1048576, 1048000 unread and n = 1000 drops the oldest 424 bytes.
                int keep = Math.min(p.receivedLen, p.receivedLen + n - p.received.length);
                System.arraycopy(p.received, keep, p.received, 0, p.receivedLen - keep);
                p.receivedLen -= keep;
            }
            System.arraycopy(data, 0, p.received, p.receivedLen, n);
            p.receivedLen += n;
            // Called only with n > 0, so every wake-up here means data is waiting.
            p.rx.notifyAll();
        }
    }

    /** Up to maxLen bytes (at least 1), waiting up to timeoutMs for the
     *  first. Empty array = timeout. null = the adapter went away. */
    public static byte[] read(int h, int maxLen, int timeoutMs) {
        Port p = port(h);
        // After a detach this returns null even if unread bytes are still buffered.
        if (p == null || p.detached) return null;
        synchronized (p.rx) {
            // Waits once at most; a timeout of 0 or less polls without waiting.
            if (p.receivedLen == 0 && !p.readerDone && timeoutMs > 0) {
                try { p.rx.wait(timeoutMs); } catch (InterruptedException ignored) {}
            }
            // Empty with the reader ended or the device detached means null; otherwise an empty
            // array reports the timeout.
            if (p.receivedLen == 0)
                return p.readerDone || p.detached ? null : new byte[0];
            // maxLen of 0 or less is treated as 1.
            int n = Math.min(Math.max(1, maxLen), p.receivedLen);
            byte[] out = new byte[n];
            System.arraycopy(p.received, 0, out, 0, n);
            // Remaining bytes shift to the front, keeping unread data at index 0.
            System.arraycopy(p.received, n, p.received, 0, p.receivedLen - n);
            p.receivedLen -= n;
            return out;
        }
    }

    // --- writing / control lines / close --------------------------------------

    /** Bytes written; -2 on timeout or a failed transfer, -1 when the
     *  adapter went away. */
    public static int write(int h, byte[] data, int timeoutMs) {
        Port p = port(h);
        if (p == null || p.detached) return -1;
        // One deadline covers every chunk, so timeoutMs bounds the whole call rather than each
        // transfer.
        long end = System.currentTimeMillis() + timeoutMs;
        int written = 0;
        while (written < data.length) {
            // Chunks are four packets, at least 256 bytes; a 512-byte max packet gives 2048.
            int chunk = Math.min(data.length - written,
                    Math.max(64, p.out.getMaxPacketSize()) * 4);
            byte[] part = new byte[chunk];
            System.arraycopy(data, written, part, 0, chunk);
            int left = (int) (end - System.currentTimeMillis());
            // A timeout returns -2 even when earlier chunks were already sent.
            if (left <= 0) return -2;
            int n = p.conn.bulkTransfer(p.out, part, chunk, left);
            // A failed transfer is reported as -1 only when the detach flag has already been set.
            if (n < 0) return p.detached ? -1 : -2;
            written += n;
        }
        return written;
    }

    /** Sets the DTR line. */
    public static void setDtr(int h, boolean value) {
        // Unlike read and write, a detached port is not refused here; the control request fails
        // and sets lastError instead.
        Port p = port(h);
        if (p == null) return;
        // The stored flag changes first and stays changed even if the request below fails.
        p.dtr = value;
        try {
            // Both lines are resent with each change, RTS at its stored value; PL2303 uses the CDC
            // request.
            switch (p.type) {
                case CDC: setCdcLines(p); break;
                case FTDI: setFtdiLines(p); break;
                case CH34X: setCh34xLines(p); break;
                case CP210X: setCp210xLines(p); break;
                case PL2303: setCdcLines(p); break;
            }
        } catch (IOException e) { lastError = e.getMessage(); }
    }

    /**
     * Drops unread bytes only; a transfer already completing in the reader is appended afterwards.
     */
    public static void flush(int h) {
        Port p = port(h);
        if (p == null) return;
        synchronized (p.rx) { p.receivedLen = 0; }
    }

    /**
     * Holds the class lock throughout, so port lookups, opens and the detach receiver's updates
     * wait, possibly for the 500 ms join.
     */
    public static synchronized void close(int h) {
        // Removed first so that later read and write calls see no port and report the adapter as
        // gone.
        Port p = ports.remove(h);
        if (p == null) return;
        p.closing = true;
        // Cancelling the queued request makes requestWait return so the reader can see closing and
        // exit.
        if (p.request != null)
            try { p.request.cancel(); } catch (Exception ignored) {}
        if (p.reader != null)
            try { p.reader.join(500); } catch (InterruptedException ignored) {}
        try {
            // Both lines are dropped before the interfaces are released; failures are ignored
            // because the device may already be gone.
            p.dtr = false;
            p.rts = false;
            switch (p.type) {
                case CDC: setCdcLines(p); break;
                case FTDI: setFtdiLines(p); break;
                case CH34X: setCh34xLines(p); break;
                case CP210X: setCp210xLines(p); break;
                case PL2303: setCdcLines(p); break;
            }
        } catch (Exception ignored) {}
        // The control interface is released separately only when it differs from the data
        // interface.
        try { p.conn.releaseInterface(p.data); } catch (Exception ignored) {}
        if (p.control != p.data)
            try { p.conn.releaseInterface(p.control); } catch (Exception ignored) {}
        try { p.conn.close(); } catch (Exception ignored) {}
        // The request is closed last, after the connection.
        if (p.request != null)
            try { p.request.close(); } catch (Exception ignored) {}
    }
}
