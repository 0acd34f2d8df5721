package stub.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the Bluetooth door lock, through Robolectric's Bluetooth shadows. It advertises its
 * serial number as its name (a scan result of the phone's LE scanner), takes the GATT connection
 * (service 0xFFF0: the phone writes frames to 0xFFF2, the lock notifies on 0xFFF1 once its 0x2902
 * descriptor is enabled) and answers each request from its own state, on its own thread as a
 * device does. A frame is [AA, opcode, frame count, countdown to 0] and up to 15 payload bytes; a
 * reply reuses the request's opcode.
 * <ul>
 * <li>4E: its temporary passwords; 51 (payload: record type, 01 passwords, then 02): all its
 * records of that type, admin slots 1-2 and member slots 3-20 alike. Each as a 30-byte record
 * [type, 0, id, 16-byte nickname, 6-byte start, 5-byte end] in two frames (countdown 1, then 0).</li>
 * <li>43 (id, nickname, password, start, end) adds a temporary password, 47 (id, nickname,
 * password, time) a password; 44 / 48 (id) delete one. The result is one byte: C5 done, C9 refused
 * (slot in use or unknown).</li>
 * <li>4B: its unlock records, one frame each: [mode, id, time as ss mm HH dd MM yy].</li>
 * </ul>
 * Times are binary bytes yy MM dd HH mm ss.
 */
public class BleLock {
    static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Record types, as the lock's records carry them. */
    public static final int PASSWORD = 1, TEMPORARY = 3;
    private static final byte DONE = (byte) 0xC5, REFUSED = (byte) 0xC9;

    private final String address;
    /** type → id → record; the password text kept beside it. */
    private final Map<Integer, Map<Integer, byte[]>> records = new TreeMap<>();
    private final Map<String, String> secrets = new TreeMap<>();
    private final List<byte[]> unlockRecords = new ArrayList<>();
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    private final ExecutorService air = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ble-lock");
        t.setDaemon(true);
        return t;
    });
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private int pendingOpcode = -1;
    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    private BluetoothGattCharacteristic notifier;
    private volatile boolean notifying;

    private BleLock(String address) {
        this.address = address;
    }

    /** The lock, switched on near the phone: it advertises sn at address and accepts connections. */
    public static BleLock switchOn(String sn, String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(sn);
        BleLock lock = new BleLock(address);
        shadowOf(device).setGattConnectionInterceptor(lock::accept);
        byte[] name = sn.getBytes(StandardCharsets.UTF_8);
        byte[] adv = new byte[name.length + 2];
        adv[0] = (byte) (name.length + 1);
        adv[1] = 0x09; // complete local name
        System.arraycopy(name, 0, adv, 2, name.length);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(adv), -58, SystemClock.elapsedRealtimeNanos()));
        return lock;
    }

    /** A password the lock already holds; times "yyyy-MM-dd HH:mm:ss", end null for a permanent one. */
    public synchronized void addPassword(int type, int id, String nick, String pwd, String start, String end) {
        byte[] record = new byte[30];
        record[0] = (byte) type;
        record[2] = (byte) id;
        byte[] nickBytes = nick.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(nickBytes, 0, record, 3, Math.min(16, nickBytes.length));
        System.arraycopy(time(start), 0, record, 19, 6);
        if (end != null) System.arraycopy(time(end), 0, record, 25, 5);
        store(type, id, record, pwd);
    }

    /** An unlock the lock recorded: mode (0 finger, 1 password, 2 card, 3-8 two factors), the id used, "yyyy-MM-dd HH:mm:ss". */
    public synchronized void addUnlockRecord(int mode, int id, String when) {
        byte[] t = time(when);
        unlockRecords.add(new byte[]{(byte) mode, (byte) id, t[5], t[4], t[3], t[2], t[1], t[0]});
    }

    /** The passwords of a type that the lock keeps: id → password text. */
    public synchronized Map<Integer, String> passwords(int type) {
        Map<Integer, String> out = new TreeMap<>();
        for (Integer id : slots(type).keySet()) {
            out.put(id, secrets.get(type + ":" + id));
        }
        return out;
    }

    /** Every frame the phone wrote, as hex, in order. */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** The phone connects: the lock's service is offered, and the link comes up from the lock's side. */
    private void accept(BluetoothGatt g) {
        ShadowBluetoothGatt shadow = shadowOf(g);
        gatt = g;
        phone = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notifier = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notifier.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifier);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notifier);
        air.execute(() -> shadow.notifyConnection(address));
    }

    /** The phone's side of the link as the shadow calls it: the lock sees the writes, the phone gets every callback. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState != BluetoothProfile.STATE_CONNECTED) notifying = false;
            phone.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            phone.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (descriptor.getUuid().equals(CCCD)) {
                notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            phone.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (characteristic.getUuid().equals(WRITE)) {
                final byte[] frame = characteristic.getValue().clone();
                received.add(hex(frame));
                air.execute(() -> take(frame));
            }
            phone.onCharacteristicWrite(g, characteristic, status);
        }
    }

    /** Collects the frames of one request until its countdown reaches 0, then answers it. */
    private void take(byte[] frame) {
        if (frame.length < 4 || frame[0] != (byte) 0xAA) return;
        int opcode = frame[1] & 0xFF;
        if (opcode != pendingOpcode) pending.reset();
        pendingOpcode = opcode;
        pending.write(frame, 4, frame.length - 4);
        if (frame[3] != 0) return;
        byte[] payload = pending.toByteArray();
        pending.reset();
        pendingOpcode = -1;
        for (byte[] reply : answer(opcode, payload)) {
            send(reply);
        }
    }

    private synchronized List<byte[]> answer(int opcode, byte[] p) {
        List<byte[]> replies = new ArrayList<>();
        switch (opcode) {
            case 0x4E:
                listRecords(replies, opcode, TEMPORARY);
                break;
            case 0x51:
                if (p.length >= 1) listRecords(replies, opcode, p[0] & 0xFF);
                break;
            case 0x43:
                replies.add(frame(opcode, 1, 0, new byte[]{add(TEMPORARY, p, true)}));
                break;
            case 0x47:
                replies.add(frame(opcode, 1, 0, new byte[]{add(PASSWORD, p, false)}));
                break;
            case 0x44:
            case 0x48:
                int type = opcode == 0x44 ? TEMPORARY : PASSWORD;
                boolean removed = p.length == 1 && slots(type).remove(p[0] & 0xFF) != null;
                if (removed) secrets.remove(type + ":" + (p[0] & 0xFF));
                replies.add(frame(opcode, 1, 0, new byte[]{removed ? DONE : REFUSED}));
                break;
            case 0x4B:
                for (int i = 0; i < unlockRecords.size(); i++) {
                    replies.add(frame(opcode, unlockRecords.size(), unlockRecords.size() - 1 - i, unlockRecords.get(i)));
                }
                break;
            default:
                break;
        }
        return replies;
    }

    private void listRecords(List<byte[]> replies, int opcode, int type) {
        for (byte[] record : slots(type).values()) {
            replies.add(frame(opcode, 2, 1, Arrays.copyOfRange(record, 0, 15)));
            replies.add(frame(opcode, 2, 0, Arrays.copyOfRange(record, 15, 30)));
        }
    }

    /** id, 16-byte nickname, 12-byte password, 6-byte start and (temporary) 5-byte end. */
    private byte add(int type, byte[] p, boolean withEnd) {
        if (p.length != (withEnd ? 40 : 35)) return REFUSED;
        int id = p[0] & 0xFF;
        if (id == 0 || slots(type).containsKey(id)) return REFUSED;
        byte[] record = new byte[30];
        record[0] = (byte) type;
        record[2] = (byte) id;
        System.arraycopy(p, 1, record, 3, 16);
        System.arraycopy(p, 29, record, 19, 6);
        if (withEnd) System.arraycopy(p, 35, record, 25, 5);
        store(type, id, record, text(p, 17, 12));
        return DONE;
    }

    private Map<Integer, byte[]> slots(int type) {
        return records.computeIfAbsent(type, t -> new TreeMap<>());
    }

    private void store(int type, int id, byte[] record, String pwd) {
        slots(type).put(id, record);
        secrets.put(type + ":" + id, pwd);
    }

    /** A notification to the phone, as the platform delivers one: the characteristic holds the value. */
    private void send(byte[] frame) {
        if (!notifying || !shadowOf(gatt).isConnected()) return;
        notifier.setValue(frame);
        phone.onCharacteristicChanged(gatt, notifier, frame);
    }

    private static byte[] frame(int opcode, int count, int countdown, byte[] payload) {
        byte[] f = new byte[4 + payload.length];
        f[0] = (byte) 0xAA;
        f[1] = (byte) opcode;
        f[2] = (byte) count;
        f[3] = (byte) countdown;
        System.arraycopy(payload, 0, f, 4, payload.length);
        return f;
    }

    /** "yyyy-MM-dd HH:mm:ss" as the bytes yy MM dd HH mm ss. */
    private static byte[] time(String when) {
        String d = when.replaceAll("[^0-9]", "");
        byte[] t = new byte[6];
        for (int i = 0; i < 6; i++) t[i] = (byte) Integer.parseInt(d.substring(2 + i * 2, 4 + i * 2));
        return t;
    }

    private static String text(byte[] b, int from, int size) {
        int end = from;
        while (end < from + size && b[end] != 0) end++;
        return new String(b, from, end - from, StandardCharsets.UTF_8);
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X", x & 0xFF));
        return sb.toString();
    }
}
