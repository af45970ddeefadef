/*
 * STAND-IN for the security module SDK (com.yongse.android.ble.module.base.Module), which no
 * registry serves. It is compiled with the app, as the vendor's jar would be. It keeps the password
 * last verified for each device on the phone, writes a request to the controller's security
 * characteristic ([op, UTF-8 text]), reads the controller's answer ([op, status]) and reports it to
 * the Callback with the SDK's codes.
 */
package com.yongse.android.ble.module.base;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.Charset;
import java.util.UUID;

/**
 * Holds one pending request at a time in pendingOp. send() sets it and writes the frame,
 * onCharacteristicWrite follows a successful write with a read, and onCharacteristicRead or fail()
 * clears it before reporting, so a late or repeated answer is ignored. Calls must run
 * beforeDeviceConnect and then afterDeviceConnectAndDiscover, because checkPassword needs the
 * device and without the characteristic every request fails at once. A password is stored only
 * when a verification is answered with STATUS_OK.
 */
public class Module {

	public interface Callback {
		void onUpdate(int what, int value, Object data);

		void onBeforeDeviceConnectActionDone(boolean success, int errorCode);
	}

	public static final UUID SERVICE_UUID = UUID.fromString("0000ff10-0000-1000-8000-00805f9b34fb");
	public static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000ff11-0000-1000-8000-00805f9b34fb");

	/** Requests on the security characteristic. */
	public static final byte OP_CHECK = 1, OP_VERIFY = 3, OP_RENAME = 5;
	/** The controller's answers. */
	public static final byte STATUS_OK = 0, STATUS_NO_PASSWORD = 1, STATUS_WRONG = 2, STATUS_INVALID = 3;

	public static final int CHECK_PASSWORD = 1001100, CHECK_OK = 1001300, CHECK_NEED_CREATE = 1001301,
			CHECK_NEED_VERIFY = 1001302, CHECK_FAIL = 1001303;
	public static final int VERIFY_PASSWORD = 1001103, VERIFY_OK = 1001330, VERIFY_FAIL = 1001331,
			VERIFY_INVALID = 1001332, VERIFY_WRONG = 1001333;
	public static final int CHANGE_NAME = 1001105, NAME_OK = 1001350, NAME_FAIL = 1001351, NAME_INVALID = 1001352;

	public static final int ERROR_NO_DEVICE = 1;

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final SharedPreferences passwords;
	private BluetoothDevice device;
	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic security;
	private Callback callback;
	private byte pendingOp;
	private String pendingText;

	public Module(Context context) {
		passwords = context.getSharedPreferences("security_module", Context.MODE_PRIVATE);
	}

	public void beforeDeviceConnect(Context context, BluetoothDevice device, Callback callback) {
		this.device = device;
		this.callback = callback;
		gatt = null;
		security = null;
		pendingOp = 0;
		callback.onBeforeDeviceConnectActionDone(device != null, device != null ? 0 : ERROR_NO_DEVICE);
	}

	public void afterDeviceConnectAndDiscover(Context context, BluetoothGatt gatt, Callback callback) {
		this.gatt = gatt;
		this.callback = callback;
		BluetoothGattService service = gatt == null ? null : gatt.getService(SERVICE_UUID);
		security = service == null ? null : service.getCharacteristic(CHARACTERISTIC_UUID);
	}

	/** True when the connected device carries the security module. */
	public boolean isCompatible() {
		return security != null;
	}

	public void checkPassword() {
		send(OP_CHECK, passwords.getString(device.getAddress(), ""));
	}

	public void verifyPassword(String password) {
		send(OP_VERIFY, password);
	}

	public void changeName(String name) {
		send(OP_RENAME, name);
	}

	public void onBondStateChanged(int bondState) {
		if (bondState == BluetoothDevice.BOND_NONE) {
			fail();
		}
	}

	public void afterDeviceDisconnect() {
		fail();
		gatt = null;
		security = null;
	}

	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		if (pendingOp == 0 || !CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
			return;
		}
		if (status != BluetoothGatt.GATT_SUCCESS || !gatt.readCharacteristic(security)) {
			fail();
		}
	}

	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		if (pendingOp == 0 || !CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
			return;
		}
		byte[] answer = characteristic.getValue();
		if (status != BluetoothGatt.GATT_SUCCESS || answer == null || answer.length < 2 || answer[0] != pendingOp) {
			fail();
			return;
		}
		byte op = pendingOp;
		pendingOp = 0;
		byte result = answer[1];
		if (op == OP_CHECK) {
			callback.onUpdate(CHECK_PASSWORD, result == STATUS_OK ? CHECK_OK
					: result == STATUS_NO_PASSWORD ? CHECK_NEED_CREATE
					: result == STATUS_WRONG ? CHECK_NEED_VERIFY : CHECK_FAIL, null);
		} else if (op == OP_VERIFY) {
			if (result == STATUS_OK) {
				passwords.edit().putString(device.getAddress(), pendingText).commit();
			}
			callback.onUpdate(VERIFY_PASSWORD, result == STATUS_OK ? VERIFY_OK
					: result == STATUS_WRONG ? VERIFY_WRONG
					: result == STATUS_INVALID ? VERIFY_INVALID : VERIFY_FAIL, null);
		} else {
			callback.onUpdate(CHANGE_NAME, result == STATUS_OK ? NAME_OK
					: result == STATUS_INVALID ? NAME_INVALID : NAME_FAIL, null);
		}
	}

	private void send(byte op, String text) {
		if (security == null) {
			pendingOp = op;
			fail();
			return;
		}
		byte[] bytes = text == null ? new byte[0] : text.getBytes(UTF8);
		byte[] frame = new byte[bytes.length + 1];
		frame[0] = op;
		System.arraycopy(bytes, 0, frame, 1, bytes.length);
		pendingOp = op;
		pendingText = text;
		security.setValue(frame);
		if (!gatt.writeCharacteristic(security)) {
			fail();
		}
	}

	/** Reports the pending request as failed. */
	private void fail() {
		byte op = pendingOp;
		pendingOp = 0;
		if (callback == null) {
			return;
		}
		if (op == OP_CHECK) {
			callback.onUpdate(CHECK_PASSWORD, CHECK_FAIL, null);
		} else if (op == OP_VERIFY) {
			callback.onUpdate(VERIFY_PASSWORD, VERIFY_FAIL, null);
		} else if (op == OP_RENAME) {
			callback.onUpdate(CHANGE_NAME, NAME_FAIL, null);
		}
	}
}
