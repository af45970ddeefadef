/*
 * STAND-IN part of the controller: the Robolectric shadow of BluetoothGatt that hands the app's
 * GATT calls to the Controller in range at the device's address, and calls back later on the main
 * looper, as the Bluetooth stack does. After close() no callback arrives.
 */
package standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.UUID;

/**
 * Routes each GATT call on the shadowed BluetoothGatt to the Controller found at the device's
 * address when connect() runs, and posts the callbacks through that Controller's later(). Once
 * close() clears it, later calls other than connect() do nothing or return false or null.
 */
@Implements(BluetoothGatt.class)
public class ControllerGatt extends ShadowBluetoothGatt {

    @RealObject
    private BluetoothGatt realGatt;
    private Controller controller;

    private Controller controller() {
        return Controller.at(realGatt.getDevice().getAddress());
    }

    @Implementation
    @Override
    protected boolean connect() {
        controller = controller();
        if (controller == null || getGattCallback() == null) {
            return false;
        }
        controller.connected(realGatt, getGattCallback());
        controller.later(() -> getGattCallback().onConnectionStateChange(realGatt, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_CONNECTED));
        return true;
    }

    @Implementation
    @Override
    protected void disconnect() {
        if (controller != null) {
            controller.later(() -> getGattCallback().onConnectionStateChange(realGatt, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_DISCONNECTED));
        }
    }

    @Implementation
    @Override
    protected void close() {
        if (controller != null) {
            controller.disconnected();
            controller = null;
        }
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        if (controller == null) {
            return false;
        }
        controller.later(() -> getGattCallback().onServicesDiscovered(realGatt, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    @Implementation
    @Override
    protected BluetoothGattService getService(UUID uuid) {
        if (controller == null) {
            return null;
        }
        // Unlike Android, where getService finds a service only after discovery has completed,
        // this stub returns the Controller's services as soon as connect() has succeeded.
        for (BluetoothGattService service : controller.services()) {
            if (service.getUuid().equals(uuid)) {
                return service;
            }
        }
        return null;
    }

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        return controller != null;
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        if (controller == null) {
            return false;
        }
        controller.notifications(descriptor);
        controller.later(() -> getGattCallback().onDescriptorWrite(realGatt, descriptor, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (controller == null) {
            return false;
        }
        controller.write(characteristic);
        return true;
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (controller == null) {
            return false;
        }
        controller.read(characteristic);
        return true;
    }
}
