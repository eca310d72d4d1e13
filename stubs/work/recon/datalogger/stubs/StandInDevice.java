/*
 * Stand-in for the Bluetooth LE data-logging device: not the real device, a plain replacement that
 * lets the app's own code run under Robolectric's Bluetooth shadows (the host). It advertises, serves
 * the ffe1 characteristic and answers the protocol of ../shared/PROJECT.md from its own fields,
 * settings and clock.
 */
package work.recon.datalogger.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class StandInDevice {

    public static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Time a reply takes over the link, in ms. */
    public static final int LINK_DELAY = 20;

    /** Error codes of the [0, 0, code, detail] reply. */
    public static final int ERR_UNKNOWN = 1, ERR_INDEX = 2, ERR_VALUE = 3;

    // Fields: size byte (byteCount << 1 | signed), scale byte (1 x1, 2 /10, 4 /100, 8 /1000).
    public static final String[] FIELD_NAMES = {"temp", "level", "pressure"};
    private static final byte[] FIELD_SIZES = {2 << 1 | 1, 1 << 1, 4 << 1};
    private static final byte[] FIELD_SCALES = {2, 1, 4};
    private static final int[] DIVISORS = {10, 1, 100};

    // Settings: the sample interval (seekbar), a LED (switch) and zeroing the level (button).
    public static final String[] SETTING_TITLES = {"Sample interval (ms)", "LED", "Zero level"};
    public static final String[] SETTING_KEYS = {"SR", "LE", "ZR"};
    public static final int MIN_INTERVAL = 100, MAX_INTERVAL = 5000, INTERVAL_STEP = 100;

    public final BluetoothDevice device;
    /** Every command the device received, in order. */
    public final List<String> received = new ArrayList<>();
    /** When set, the next reply to GC is this instead. */
    public byte[] nextConfigReply;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic characteristic;
    private int interval = 500;
    private boolean led;
    private long clockStart = SystemClock.uptimeMillis();
    private long levelStart = clockStart;
    private float[] lastRecord;
    /** Records sent since the device started. */
    public int recordsSent;

    private final Runnable stream = new Runnable() {
        @Override public void run() {
            notifyApp(record());
            handler.postDelayed(this, interval);
        }
    };

    /** Passes the app's GATT callbacks on and hears what the app writes. */
    private final BluetoothGattCallback link = new BluetoothGattCallback() {
        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState != BluetoothProfile.STATE_CONNECTED) handler.removeCallbacks(stream);
            app.onConnectionStateChange(g, status, newState);
        }
        @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }
        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }
        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            final String command = new String(c.getValue(), StandardCharsets.US_ASCII);
            app.onCharacteristicWrite(g, c, status);
            // Every answer reaches the app exactly LINK_DELAY ms after the write in this stub,
            // whereas over a real BLE link the delay varies with the connection interval and radio
            // conditions.
            handler.postDelayed(() -> answer(command), LINK_DELAY);
        }
    };

    public StandInDevice(String address, String name) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setGattConnectionInterceptor(this::accept);
    }

    /** Makes the device seen by a running scan, or by the next one. */
    public void advertise() {
        byte[] name = device.getName().getBytes(StandardCharsets.US_ASCII);
        byte[] ad = new byte[6 + 2 + name.length];
        // Flags (LE general discoverable, no BR/EDR), TX power 0 dBm, complete local name.
        ad[0] = 2; ad[1] = 0x01; ad[2] = 0x06;
        ad[3] = 2; ad[4] = 0x0A; ad[5] = 0;
        ad[6] = (byte) (name.length + 1); ad[7] = 0x09;
        System.arraycopy(name, 0, ad, 8, name.length);
        // The signal strength is fixed at -60 dBm here, unlike a real scan, where it is measured
        // for each received packet and changes from one to the next.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(ad), -60, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        if (scanner.getScanCallbacks().isEmpty()) scanner.addScanResult(result);
        // Each advertise() call delivers this one result once, whereas a real advertiser keeps
        // sending its packet at intervals until it stops, so scanners see it again and again.
        for (ScanCallback callback : scanner.getScanCallbacks())
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }

    /** The values of the last record sent, in the fields' units. */
    public float[] lastRecord() {
        return lastRecord;
    }

    public int interval() {
        return interval;
    }

    public boolean led() {
        return led;
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        final ShadowBluetoothGatt shadow = shadowOf(newGatt);
        app = shadow.getGattCallback();
        shadow.setGattCallback(link);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        // Connecting in this stub always succeeds after LINK_DELAY ms, while a real connection
        // attempt can fail or time out and report an error status instead.
        handler.postDelayed(() -> shadow.notifyConnection(device.getAddress()), LINK_DELAY);
    }

    private void notifyApp(byte[] value) {
        characteristic.setValue(value);
        app.onCharacteristicChanged(gatt, characteristic);
    }

    private void answer(String command) {
        received.add(command);
        notifyApp(reply(command));
    }

    private byte[] reply(String command) {
        String key = command.length() < 2 ? command : command.substring(0, 2);
        String arg = command.substring(key.length());
        switch (key) {
            case "SS":
                handler.removeCallbacks(stream);
                if (arg.equals("1")) handler.postDelayed(stream, interval);
                else if (!arg.equals("0")) return error(ERR_VALUE, 0);
                return ok();
            case "GC":
                byte[] config = nextConfigReply != null ? nextConfigReply
                        : new byte[]{(byte) SETTING_KEYS.length, (byte) recordLength(), (byte) FIELD_NAMES.length};
                nextConfigReply = null;
                return config;
            case "GT":
                return FIELD_SIZES.clone();
            case "GF":
                return FIELD_SCALES.clone();
            case "GR":
                return new byte[]{(byte) interval, (byte) (interval >> 8)};
            case "GU":
            case "GN":
            case "GS":
            case "GP":
                int index = number(arg);
                String[] names = key.equals("GU") ? FIELD_NAMES : SETTING_TITLES;
                if (index < 0 || index >= names.length) return error(ERR_INDEX, Math.max(index, 0));
                if (key.equals("GS")) return SETTING_KEYS[index].getBytes(StandardCharsets.US_ASCII);
                if (key.equals("GP")) return control(index);
                return names[index].getBytes(StandardCharsets.US_ASCII);
            case "SR":
                int value = number(arg);
                if (value < MIN_INTERVAL || value > MAX_INTERVAL) return error(ERR_VALUE, 0);
                interval = value;
                return ok();
            case "LE":
                if (!arg.equals("0") && !arg.equals("1")) return error(ERR_VALUE, 0);
                led = arg.equals("1");
                return ok();
            case "ZR":
                levelStart = SystemClock.uptimeMillis();
                return ok();
            default:
                return error(ERR_UNKNOWN, command.isEmpty() ? 0 : command.charAt(0));
        }
    }

    private byte[] control(int setting) {
        switch (SETTING_KEYS[setting]) {
            case "SR":
                return new byte[]{4, (byte) interval, (byte) (interval >> 8), (byte) MIN_INTERVAL, (byte) (MIN_INTERVAL >> 8),
                        (byte) MAX_INTERVAL, (byte) (MAX_INTERVAL >> 8), (byte) INTERVAL_STEP, (byte) (INTERVAL_STEP >> 8)};
            case "LE":
                return new byte[]{2, (byte) (led ? 1 : 0)};
            default:
                return new byte[]{1};
        }
    }

    /** One record from the clock: a sine in tenths of a degree, a count, a cosine in hundredths. */
    private byte[] record() {
        long now = SystemClock.uptimeMillis();
        double phase = 2 * Math.PI * (now - clockStart) / 20000.0;
        long[] raw = {
                Math.round(250 * Math.sin(phase)),
                ((now - levelStart) / interval) % 256,
                101325 + Math.round(500 * Math.cos(phase))};
        byte[] packet = new byte[recordLength()];
        lastRecord = new float[raw.length];
        recordsSent++;
        for (int field = 0, offset = 0; field < raw.length; field++) {
            for (int b = 0; b < FIELD_SIZES[field] >> 1; b++, offset++)
                packet[offset] = (byte) (raw[field] >> (8 * b));
            lastRecord[field] = raw[field] / (float) DIVISORS[field];
        }
        return packet;
    }

    private static int recordLength() {
        int length = 0;
        for (byte size : FIELD_SIZES) length += size >> 1;
        return length;
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static byte[] ok() {
        return new byte[]{1, 1};
    }

    private static byte[] error(int code, int detail) {
        return new byte[]{0, 0, (byte) code, (byte) detail};
    }
}
