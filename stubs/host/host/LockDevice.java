/*
 * Stand-in for the Bluetooth fingerprint door lock DEVICE (the BLE peripheral the app talks to).
 * A plain in-memory lock that plugs into Robolectric's Bluetooth shadows so the app's own BLE
 * code (device.BLEDevice, device.BLEEventApi) runs unchanged under Robolectric; not a rebuilt
 * lock. While an LE scan runs it reports itself as "xlock-XXXX" with its MAC (LockScanShadow);
 * connectGatt to its MAC connects; service 00001802 offers the notify characteristic 00002a19
 * (with its 00002902 descriptor) and the write characteristic 00002a06. Every 20-byte frame
 * written is acknowledged (onCharacteristicWrite) and answered with reply frames notified on
 * 00002a19, computed from the frame and the lock's own state: device code (factory "1662"),
 * passwords, fingerprints, NFC cards, event log, battery, locked state, MCU version.
 * Frame: [0..1] device code, [2] command, [3..18] data, [19] CRC-8 (poly 0x07) of [0..18]; on
 * the air the frame is rotated left one bit and bytes 0..18 are XORed with the code's low byte.
 * A frame that does not decode with the lock's code makes it drop the link; a login with a
 * wrong code, or any other command before a login, gets a reply with the fail flag.
 * GATT callbacks reach the app in order on one background thread, as a device's come on a binder
 * thread; scan results come on the main looper.
 * Use inside a running Robolectric test, after the application is created:
 *     LockDevice lock = LockDevice.attach("A1B2C3D4E5F6");
 */
package host;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class LockDevice {
    public static final String FACTORY_CODE = "1662";
    static final UUID SERVICE = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int MAX_PASSWORDS = 100;
    private static final int MAX_FINGERPRINTS = 100;
    /** Event types as the app reads them (EventListActivity). */
    public static final int EVENT_FINGERPRINT = 6, EVENT_APP = 9, EVENT_PASSWORD = 17;

    /** Locks belong to the application of the test that attached them. */
    private static Application owner;
    private static final Map<String, LockDevice> LOCKS = new LinkedHashMap<>();

    /** A stored password: type 1 normal, 2 cycle (weekdays mask Sun 64 .. Sat 1, hours), 255 super. */
    public static class Password {
        public final int id, type, weekdays, startHour, startMinute, endHour, endMinute;
        public final String value;

        Password(int id, int type, String value, int[] cycle) {
            this.id = id;
            this.type = type;
            this.value = value;
            weekdays = cycle[0];
            startHour = cycle[1];
            startMinute = cycle[2];
            endHour = cycle[3];
            endMinute = cycle[4];
        }
    }

    /** A logged opening: type (6 fingerprint, 9 app, 17 password), password or finger id, unix seconds. */
    public static class Event {
        public final int type, id;
        public final long time;

        Event(int type, int id, long time) {
            this.type = type;
            this.id = id;
            this.time = time;
        }
    }

    private final String mac;
    private final String name;
    private final Handler main = new Handler(Looper.getMainLooper());
    private static final ExecutorService BINDER = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "binder");
            thread.setDaemon(true);
            return thread;
        }
    });
    private int code = Integer.parseInt(FACTORY_CODE, 16);
    private int battery = 80;
    private boolean locked = true;
    private final int[] mcu = {0x01, 0x00, 0x02};
    private final TreeMap<Integer, Password> passwords = new TreeMap<>();
    private final TreeSet<Integer> fingerprints = new TreeSet<>();
    private final List<String> cards = new ArrayList<>();
    private final List<Event> events = new ArrayList<>();
    private int nextEnrolmentFail = -1;
    private long clockBase = System.currentTimeMillis() / 1000;
    private long clockAt = SystemClock.elapsedRealtime();
    private Link link;
    private volatile boolean inRange = true;
    private int connectionError;

    private LockDevice(String mac, String name) {
        this.mac = mac;
        this.name = name;
    }

    /**
     * Turns the Bluetooth adapter and the location provider on and registers a lock with this MAC
     * ("A1B2C3D4E5F6" or "A1:B2:C3:D4:E5:F6") so scans see it and connectGatt reaches it.
     */
    public static LockDevice attach(String mac) {
        Application app = RuntimeEnvironment.getApplication();
        String hex = mac.replace(":", "").toUpperCase(Locale.US);
        final LockDevice lock = new LockDevice(hex.replaceAll("(..)(?!$)", "$1:"), "xlock-" + hex.substring(8));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ((ShadowBluetoothAdapter) Shadow.extract(adapter)).setEnabled(true);
        ShadowLocationManager location = Shadow.extract(app.getSystemService(Context.LOCATION_SERVICE));
        location.setLocationEnabled(true);
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ShadowBluetoothDevice device = Shadow.extract(adapter.getRemoteDevice(lock.mac));
        device.setName(lock.name);
        device.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                lock.connect(gatt);
            }
        });
        synchronized (LOCKS) {
            if (owner != app) {
                LOCKS.clear();
                owner = app;
            }
            LOCKS.put(lock.mac, lock);
        }
        return lock;
    }

    /** Sets the adapter on or off and broadcasts ACTION_STATE_CHANGED as the system does; off drops links. */
    public static void setBluetoothEnabled(boolean on) {
        ((ShadowBluetoothAdapter) Shadow.extract(BluetoothAdapter.getDefaultAdapter())).setEnabled(on);
        if (!on) {
            for (LockDevice lock : locks()) {
                lock.dropLink();
            }
        }
        // In this stub only one ACTION_STATE_CHANGED is sent, straight from off to on or back.
        // Android also broadcasts STATE_TURNING_ON or STATE_TURNING_OFF on the way, so a receiver
        // here never sees those states.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, on ? BluetoothAdapter.STATE_OFF : BluetoothAdapter.STATE_ON)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
    }

    private static List<LockDevice> locks() {
        synchronized (LOCKS) {
            return owner == RuntimeEnvironment.getApplication() ? new ArrayList<>(LOCKS.values()) : new ArrayList<LockDevice>();
        }
    }

    /** Called by LockScanShadow (from any thread) when a scan starts: each lock answers on the main looper. */
    static void advertise(final ShadowBluetoothAdapter adapter, final BluetoothAdapter.LeScanCallback callback) {
        for (final LockDevice lock : locks()) {
            lock.main.post(new Runnable() {
                @Override
                public void run() {
                    if (lock.inRange && adapter.getLeScanCallbacks().contains(callback)) {
                        byte[] record = new byte[lock.name.length() + 2];
                        record[0] = (byte) (lock.name.length() + 1);
                        record[1] = 0x09;
                        System.arraycopy(lock.name.getBytes(), 0, record, 2, lock.name.length());
                        // This stub reports every result with a fixed RSSI of -60, whereas a real
                        // scan reports a signal strength that changes with distance and from one
                        // advertisement to the next.
                        callback.onLeScan(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(lock.mac), -60, record);
                    }
                }
            });
        }
    }

    private void connect(BluetoothGatt gatt) {
        if (!inRange) {
            return;
        }
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        final ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        shadow.setGattCallback(new Link(gatt, shadow.getGattCallback(), notify));
        // Connecting takes a device a moment: connectGatt has returned (the app holds its gatt)
        // before the connection is reported.
        main.post(new Runnable() {
            @Override
            public void run() {
                if (connectionError != 0) {
                    shadow.getGattCallback().onConnectionStateChange(gatt, connectionError, BluetoothProfile.STATE_DISCONNECTED);
                    connectionError = 0;
                } else {
                    shadow.notifyConnection(mac);
                }
            }
        });
    }

    /** One GATT connection: sits between Robolectric's gatt and the app's callback. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final BluetoothGattCharacteristic notify;
        boolean loggedIn;

        Link(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCharacteristic notify) {
            this.gatt = gatt;
            this.app = app;
            this.notify = notify;
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            loggedIn = false;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                link = this;
            } else if (link == this) {
                link = null;
            }
            BINDER.execute(new Runnable() {
                @Override
                public void run() {
                    app.onConnectionStateChange(g, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            BINDER.execute(new Runnable() {
                @Override
                public void run() {
                    app.onServicesDiscovered(g, status);
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor d, final int status) {
            BINDER.execute(new Runnable() {
                @Override
                public void run() {
                    app.onDescriptorWrite(g, d, status);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic c, final int status) {
            byte[] frame = c.getValue() == null ? new byte[0] : c.getValue().clone();
            BINDER.execute(new Runnable() {
                @Override
                public void run() {
                    app.onCharacteristicWrite(g, c, status);
                }
            });
            if (link == this && WRITE.equals(c.getUuid())) {
                receive(this, frame);
            }
        }

        /** Notifies one reply frame, keyed by the lock's code at this moment. */
        void send(int[] r) {
            r[0] = code >> 8;
            r[1] = code & 0xff;
            r[19] = crc8(r, 19);
            final byte[] value = encode(r, code & 0xff);
            BINDER.execute(new Runnable() {
                @Override
                public void run() {
                    notify.setValue(value);
                    app.onCharacteristicChanged(gatt, notify);
                }
            });
        }
    }

    private void receive(Link l, byte[] value) {
        int[] f = value.length == 20 ? decode(value, code & 0xff) : null;
        if (f == null || crc8(f, 20) != 0) {
            // Not spoken with this lock's code: the lock hangs up.
            ((ShadowBluetoothGatt) Shadow.extract(l.gatt)).notifyDisconnection(mac);
            return;
        }
        int cmd = f[2];
        int[] b = Arrays.copyOfRange(f, 3, 19);
        int[] r = frame(cmd, 0);
        if ((f[0] << 8 | f[1]) != code || (cmd == 0 && (b[0] << 8 | b[1]) != code) || (cmd != 0 && !l.loggedIn)) {
            l.send(r);
            return;
        }
        Password p;
        switch (cmd) {
            case 0: // login: data 0..1 code, 2..5 unix seconds (sets the lock's clock), 6 time zone
                l.loggedIn = true;
                clockBase = (long) b[2] << 24 | b[3] << 16 | b[4] << 8 | b[5];
                clockAt = SystemClock.elapsedRealtime();
                r[3] = 1;
                break;
            case 1: // new device code in data 0..1; the reply already uses it
                code = b[0] << 8 | b[1];
                r[3] = 1;
                break;
            case 2: // normal password: data 0..7 start/end seconds, 8..15 ASCII
                store(1, digits(b, 8, 8), new int[5], r);
                break;
            case 15: // cycle (data 0 = 0x02) or super (data 0 = 0xFF) password
                if (b[0] == 0x02) {
                    store(2, digits(b, 8, 8), new int[]{b[1], b[2], b[3], b[4], b[5]}, r);
                } else if (b[0] == 0xFF) {
                    store(255, digits(b, 9, 6), new int[5], r);
                }
                break;
            case 3: // open with a stored password, data 0..7 ASCII
                p = find(digits(b, 0, 8));
                if (p != null) {
                    open(EVENT_APP, p.id);
                    r[3] = 1;
                }
                break;
            case 4: // delete password, id in data 8..9; fail byte (4) 5 = no such password
                if (passwords.remove(b[8] << 8 | b[9]) != null) {
                    r[3] = 1;
                } else {
                    r[4] = 5;
                }
                break;
            case 5: // MCU: 4..6 software version, 7 hardware, 8 mode, 9 model, 10 edition
                r[3] = 1;
                r[4] = mcu[0];
                r[5] = mcu[1];
                r[6] = mcu[2];
                r[7] = 0x10;
                r[10] = 0x10;
                break;
            case 9: // status: 4 battery %, 6 locked
                r[3] = 1;
                r[4] = battery;
                r[6] = locked ? 1 : 0;
                break;
            case 10:
                sendEvents(l);
                return;
            case 11: // set function: data 0 = 0x02 clears all passwords
                if (b[0] == 0x02) {
                    passwords.clear();
                    r[3] = 1;
                }
                break;
            case 12: // NFC: data 0..7 password, 9 = 1 writes a card for it
                p = find(digits(b, 0, 8));
                if (b[9] == 1 && p != null) {
                    cards.add(p.value);
                    r[3] = 1;
                }
                break;
            case 13:
                fingerprint(l, b, r);
                return;
            case 14:
                sendPasswords(l);
                return;
            default:
                break;
        }
        l.send(r);
    }

    /** Stores a password under the lowest free id (reply bytes 4..5, flag 1); else fail byte (4) 4 = full. */
    private boolean store(int type, String value, int[] cycle, int[] r) {
        if (value.length() < 6 || find(value) != null) {
            return false;
        }
        if (passwords.size() >= MAX_PASSWORDS) {
            r[4] = 4;
            return false;
        }
        int id = 1;
        while (passwords.containsKey(id)) {
            id++;
        }
        passwords.put(id, new Password(id, type, value, cycle));
        r[3] = 1;
        r[4] = id >> 8;
        r[5] = id & 0xff;
        return true;
    }

    private Password find(String value) {
        for (Password p : passwords.values()) {
            if (p.value.equals(value)) {
                return p;
            }
        }
        return null;
    }

    private void open(int type, int id) {
        locked = false;
        logEvent(type, id);
    }

    /** The lock logs an event of this type now, for example one of a kind the app does not list. */
    public void logEvent(int type, int id) {
        events.add(new Event(type, id, clockBase + (SystemClock.elapsedRealtime() - clockAt) / 1000));
    }

    /** Out of range the lock answers no scan and takes no connection. */
    public void setInRange(boolean inRange) {
        this.inRange = inRange;
    }

    /** The next connection fails with this GATT status, as Android reports 133 for a link it could not make. */
    public void failNextConnection(int status) {
        connectionError = status;
    }

    /** One frame per password, serial (6..7) counting down to 1 on the last; cycle ones in their own layout. */
    private void sendPasswords(Link l) {
        int left = passwords.size();
        if (left == 0) {
            l.send(frame(14, 1));
        }
        for (Password p : passwords.values()) {
            int[] r = frame(14, 1);
            r[8] = p.type;
            if (p.type == 2) {
                r[3] = 0x81 | (left == 1 ? 0x04 : 0);
                r[4] = p.weekdays << 1 | (p.id >> 8 & 1);
                r[5] = p.id & 0xff;
                r[6] = p.startHour;
                r[7] = p.startMinute;
                r[17] = p.endHour;
                r[18] = p.endMinute;
            } else {
                r[4] = p.id >> 8;
                r[5] = p.id & 0xff;
                r[6] = left >> 8;
                r[7] = left & 0xff;
            }
            for (int i = 0; i < p.value.length(); i++) {
                r[9 + i] = p.value.charAt(i);
            }
            l.send(r);
            left--;
        }
    }

    /** One frame per logged event, event id (4) counting down to 1 on the last; id 0 when none. */
    private void sendEvents(Link l) {
        int left = events.size();
        if (left == 0) {
            l.send(frame(10, 1));
        }
        for (Event e : events) {
            int[] r = frame(10, 1);
            r[4] = Math.min(left--, 255);
            r[5] = e.id >> 8;
            r[6] = e.id & 0xff;
            r[7] = e.type;
            r[8] = (int) (e.time >> 24 & 0xff);
            r[9] = (int) (e.time >> 16 & 0xff);
            r[10] = (int) (e.time >> 8 & 0xff);
            r[11] = (int) (e.time & 0xff);
            l.send(r);
        }
    }

    /** Command 13, data 0: 1 enrol (three touches, then the id), 2 delete (id in 1..2), 3 clear, 5 list. */
    private void fingerprint(Link l, int[] b, int[] r) {
        int id;
        switch (b[0]) {
            case 1:
                if (nextEnrolmentFail >= 0 || fingerprints.size() >= MAX_FINGERPRINTS) {
                    r[4] = nextEnrolmentFail >= 0 ? nextEnrolmentFail : 4;
                    nextEnrolmentFail = -1;
                    break;
                }
                id = addFingerprint();
                for (int count = 1; count <= 3; count++) {
                    int[] t = frame(13, 1);
                    t[5] = count;
                    t[6] = count == 3 ? id >> 8 : 0;
                    t[7] = count == 3 ? id & 0xff : 0;
                    l.send(t);
                }
                return;
            case 2:
                if (fingerprints.remove(b[1] << 8 | b[2])) {
                    r[3] = 1;
                } else {
                    r[4] = 5;
                }
                break;
            case 3:
                fingerprints.clear();
                r[3] = 1;
                break;
            case 5:
                int left = fingerprints.size();
                r[3] = 1;
                for (int finger : fingerprints) {
                    int[] t = frame(13, 1);
                    t[6] = finger >> 8;
                    t[7] = finger & 0xff;
                    t[9] = left >> 8;
                    t[10] = left & 0xff;
                    l.send(t);
                    left--;
                }
                if (!fingerprints.isEmpty()) {
                    return;
                }
                break;
            default:
                break;
        }
        l.send(r);
    }

    private static int[] frame(int cmd, int flag) {
        int[] r = new int[20];
        r[2] = cmd;
        r[3] = flag;
        return r;
    }

    private static String digits(int[] b, int from, int max) {
        StringBuilder s = new StringBuilder();
        for (int i = from; i < from + max && b[i] >= '0' && b[i] <= '9'; i++) {
            s.append((char) b[i]);
        }
        return s.toString();
    }

    static int crc8(int[] d, int n) {
        int crc = 0;
        for (int i = 0; i < n; i++) {
            crc ^= d[i];
            for (int k = 0; k < 8; k++) {
                crc = ((crc & 0x80) != 0 ? crc << 1 ^ 0x07 : crc << 1) & 0xff;
            }
        }
        return crc;
    }

    static byte[] encode(int[] d, int key) {
        byte[] out = new byte[20];
        for (int i = 0; i < 20; i++) {
            int v = (d[i] << 1 | d[(i + 1) % 20] >> 7) & 0xff;
            out[i] = (byte) (i < 19 ? v ^ key : v);
        }
        return out;
    }

    static int[] decode(byte[] c, int key) {
        int[] x = new int[20];
        int[] d = new int[20];
        for (int i = 0; i < 20; i++) {
            x[i] = (c[i] & 0xff) ^ (i < 19 ? key : 0);
        }
        for (int i = 0; i < 20; i++) {
            d[i] = (x[i] >> 1 | (x[(i + 19) % 20] & 1) << 7) & 0xff;
        }
        return d;
    }

    // ---- for the start command and tests ----

    public String getMac() {
        return mac;
    }

    public String getName() {
        return name;
    }

    /** The device code as 4 upper-case hex digits. */
    public String getCode() {
        return String.format(Locale.US, "%04X", code);
    }

    public void setCode(String hex) {
        code = Integer.parseInt(hex, 16);
    }

    public List<Password> getPasswords() {
        return new ArrayList<>(passwords.values());
    }

    /** Stores a normal password as if set on the lock itself; returns its id, or -1 if refused. */
    public int addPassword(String value) {
        int[] r = new int[20];
        return store(1, value, new int[5], r) ? r[4] << 8 | r[5] : -1;
    }

    /** Deletes a password as if on the lock itself; false if there is none with this id. */
    public boolean deletePassword(int id) {
        return passwords.remove(id) != null;
    }

    public List<Integer> getFingerprints() {
        return new ArrayList<>(fingerprints);
    }

    /** Enrols a fingerprint as if on the lock itself; returns its id. */
    public int addFingerprint() {
        int id = 1;
        while (fingerprints.contains(id)) {
            id++;
        }
        fingerprints.add(id);
        return id;
    }

    /** The next enrolment answers one failure frame with this code (0, 4 full, 5, 7 existing, 0x84). */
    public void failNextEnrolment(int failCode) {
        nextEnrolmentFail = failCode;
    }

    /** Passwords an NFC card was written for. */
    public List<String> getCards() {
        return new ArrayList<>(cards);
    }

    public List<Event> getEvents() {
        return new ArrayList<>(events);
    }

    /** Someone types a password on the keypad: opens and logs type 17 if stored. */
    public boolean enterPassword(String value) {
        Password p = find(value);
        if (p != null) {
            open(EVENT_PASSWORD, p.id);
        }
        return p != null;
    }

    /** Someone touches the sensor with an enrolled finger: opens and logs type 6. */
    public boolean touchFingerprint(int id) {
        if (fingerprints.contains(id)) {
            open(EVENT_FINGERPRINT, id);
        }
        return fingerprints.contains(id);
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int percent) {
        battery = percent;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /** The MCU software version as the app prints it, e.g. "01.00.02". */
    public String getMcuVersion() {
        return String.format(Locale.US, "%02x.%02x.%02x", mcu[0], mcu[1], mcu[2]);
    }

    public boolean isConnected() {
        return link != null;
    }

    /** The lock ends the connection (as when it goes out of range). */
    public void dropLink() {
        if (link != null) {
            ((ShadowBluetoothGatt) Shadow.extract(link.gatt)).notifyDisconnection(mac);
        }
    }
}
