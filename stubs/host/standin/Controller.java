/*
 * STAND-IN for the motor controller, a Bluetooth LE device (with its security module). The start
 * and the tests put it in range; ControllerGatt, the Robolectric shadow of BluetoothGatt, hands it
 * the app's GATT calls. It answers later on the main looper, as a peripheral would, in the 18-byte
 * wire form it builds itself: 0xC1 gets a version frame, a 0xC2 query its settings, a 0xC2 settings
 * frame is kept and answered, the init bit (wire byte 17, 0x01) restores the factory settings; the
 * LED characteristic keeps the last LED frame; the security characteristic checks passwords and
 * renames. With notifications on it sends a 0xC0 frame every half second from drive(...).
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yongse.android.ble.module.base.Module;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class Controller {

    public static final UUID SERVICE = UUID.fromString("0F557A00-A37D-E411-BEDB-50ED7800A5A5");
    public static final UUID DATA = UUID.fromString("0F557A01-A37D-E411-BEDB-50ED7800A5A5");
    public static final UUID LED = UUID.fromString("0F557A02-A37D-E411-BEDB-50ED7800A5A5");
    public static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Factory settings: hard start 5, soft start 3, speeding 50/30, limit 60, reverse 30, EBS 3,
     * currents 40/15, undervoltage 42, direction forward (0x10), hall 120 (0x80). */
    static final byte[] FACTORY = {(byte) 0xC2, 5, 3, 50, 30, 60, 30, 3, 40, 15, 42, 0, 0, 0, 0, 0, 0x10, (byte) 0x80};
    static final byte[] VERSION = {(byte) 0xC1, 'V', '1', '2', 48, 7, 'S', 'N', '0', '0', '0', '1', 0, 0, 0, 0, '2', '4'};

    private static final Map<String, Controller> IN_RANGE = new HashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothDevice device;
    private final String password;
    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattService securityService = new BluetoothGattService(Module.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(DATA,
            BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
    private final BluetoothGattCharacteristic led = new BluetoothGattCharacteristic(LED,
            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
    private final BluetoothGattCharacteristic security = new BluetoothGattCharacteristic(Module.CHARACTERISTIC_UUID,
            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

    private byte[] settings = FACTORY.clone();
    private byte[] ledFrame = new byte[9];
    private byte[] securityAnswer = new byte[0];
    private boolean authenticated;
    private int[] driving;
    private BluetoothGatt gatt;
    private BluetoothGattCallback callback;
    private boolean notifying;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (notifying && driving != null) {
                send(drivingFrame());
            }
            handler.postDelayed(this, 500);
        }
    };

    private Controller(BluetoothDevice device, String password) {
        this.device = device;
        this.password = password;
        data.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(data);
        service.addCharacteristic(led);
        securityService.addCharacteristic(security);
    }

    /** Switches Bluetooth on and puts a controller with this name and password in range. */
    public static Controller inRange(Context context, String address, String name, String password) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        Controller controller = new Controller(device, password);
        IN_RANGE.put(address, controller);
        return controller;
    }

    static Controller at(String address) {
        return IN_RANGE.get(address);
    }

    public static void reset() {
        for (Controller controller : IN_RANGE.values()) {
            controller.handler.removeCallbacksAndMessages(null);
        }
        IN_RANGE.clear();
    }

    /** Sends an advertisement to each running LE scan. */
    public void advertise(Context context) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(adapter).getLeScanCallbacks()) {
            // Every advertisement here reports an RSSI of -60 and an empty scan record. Android's
            // LE scan instead passes the measured signal strength and the advertisement bytes the
            // device sent.
            scan.onLeScan(device, -60, new byte[0]);
        }
    }

    /** The values of the 0xC0 frames: raw speed, volts, amps, degrees, 24-bit mileage, fault and status bytes. */
    public void drive(int rawSpeed, int voltage, int current, int temperature, int mileage, int fault, int status) {
        driving = new int[] {rawSpeed, voltage, current, temperature, mileage, fault, status};
    }

    /** Stops the driving frames, as when the controller loses power. */
    public void silence() {
        driving = null;
    }

    public String name() {
        return device.getName();
    }

    public byte[] settings() {
        return settings.clone();
    }

    public byte[] ledFrame() {
        return ledFrame.clone();
    }

    byte[] drivingFrame() {
        int[] d = driving;
        return new byte[] {(byte) 0xC0, (byte) (d[0] >> 8), (byte) d[0], (byte) d[1], (byte) d[2], (byte) d[3],
                (byte) (d[4] >> 16), (byte) (d[4] >> 8), (byte) d[4], 0, 0, 0, 0, 0, 0, 0, (byte) d[5], (byte) d[6]};
    }

    // ---- what the GATT shadow hands on ----

    void connected(BluetoothGatt gatt, BluetoothGattCallback callback) {
        this.gatt = gatt;
        this.callback = callback;
        authenticated = false;
        notifying = false;
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, 500);
    }

    void disconnected() {
        handler.removeCallbacksAndMessages(null);
        notifying = false;
        callback = null;
    }

    List<BluetoothGattService> services() {
        return Arrays.asList(service, securityService);
    }

    void notifications(BluetoothGattDescriptor descriptor) {
        notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    void write(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        UUID uuid = characteristic.getUuid();
        // Every write is reported as GATT_SUCCESS, whatever was written, before the value is
        // looked at. On Android the write callback carries the status the peripheral returned,
        // which can be a failure.
        later(() -> callback.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS));
        if (uuid.equals(LED)) {
            ledFrame = value.clone();
        } else if (uuid.equals(Module.CHARACTERISTIC_UUID)) {
            securityAnswer = new byte[] {value[0], answer(value)};
        } else if (value[0] == (byte) 0xC1) {
            send(VERSION);
        } else if (value[0] == (byte) 0xC2) {
            boolean query = true;
            for (int i = 1; i < value.length; i++) {
                query &= value[i] == 0;
            }
            if ((value[17] & 0x01) != 0) {
                settings = FACTORY.clone();
            } else if (!query) {
                settings = value.clone();
            }
            send(settings);
        }
    }

    void read(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getUuid().equals(LED) ? ledFrame.clone() : securityAnswer.clone();
        later(() -> {
            characteristic.setValue(value);
            callback.onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
        });
    }

    private byte answer(byte[] request) {
        String text = new String(request, 1, request.length - 1, StandardCharsets.UTF_8);
        boolean valid = !text.isEmpty() && request.length <= 17;
        switch (request[0]) {
            case Module.OP_CHECK:
                authenticated = !password.isEmpty() && password.equals(text);
                return password.isEmpty() ? Module.STATUS_NO_PASSWORD : authenticated ? Module.STATUS_OK : Module.STATUS_WRONG;
            case Module.OP_VERIFY:
                authenticated = valid && password.equals(text);
                return !valid ? Module.STATUS_INVALID : authenticated ? Module.STATUS_OK : Module.STATUS_WRONG;
            case Module.OP_RENAME:
                if (!authenticated) {
                    return Module.STATUS_WRONG;
                }
                if (valid) {
                    shadowOf(device).setName(text);
                }
                return valid ? Module.STATUS_OK : Module.STATUS_INVALID;
            default:
                return Module.STATUS_INVALID;
        }
    }

    private void send(byte[] frame) {
        if (!notifying) {
            return;
        }
        byte[] value = frame.clone();
        later(() -> {
            data.setValue(value);
            callback.onCharacteristicChanged(gatt, data);
        });
    }

    void later(Runnable answer) {
        handler.post(() -> {
            if (callback != null) {
                answer.run();
            }
        });
    }
}
