/*
 * Keeps the link to the current controller in static fields that every screen reads and writes. It
 * also wraps one Module from the BLE library and forwards each call to it unchanged. newInstance
 * builds the wrapper on the application context, so a screen passing itself does not tie the
 * Module to that screen.
 */
package com.telvivik.inc.utils;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.yongse.android.ble.module.base.Module;

/**
 * The link to the connected controller, shared by every screen, and the one security Module each
 * call is handed on to.
 */
public class SecurityModuleTools {

	/**
	 * Static and unsynchronised, shared by all screens. Nothing in this class sets or clears them;
	 * callers keep them in step with the link.
	 */
	public static BluetoothDevice mDevice;
	public static BluetoothGatt mGatt;
	public static boolean mConnected;
	public static boolean mAuthenticated;

	private static SecurityModuleTools instance;

	private final Context context;
	private final Module module;

	private SecurityModuleTools(Context context) {
		this.context = context;
		module = new Module(context);
	}

	/**
	 * Synchronised so two callers at once end up with one instance. The check compares contexts by
	 * reference, and a new Module is made only when none exists or the application context object
	 * differs.
	 */
	public static synchronized SecurityModuleTools newInstance(Context context) {
		Context application = context.getApplicationContext();
		if (instance == null || instance.context != application) {
			instance = new SecurityModuleTools(application);
		}
		return instance;
	}

	public void beforeDeviceConnect(Context context, BluetoothDevice device, Module.Callback callback) {
		module.beforeDeviceConnect(context, device, callback);
	}

	public void afterDeviceConnectAndDiscover(Context context, BluetoothGatt gatt, Module.Callback callback) {
		module.afterDeviceConnectAndDiscover(context, gatt, callback);
	}

	public boolean isCompatible() {
		return module.isCompatible();
	}

	public void checkPassword() {
		module.checkPassword();
	}

	public void verifyPassword(String password) {
		module.verifyPassword(password);
	}

	public void changeName(String name) {
		module.changeName(name);
	}

	public void onBondStateChanged(int bondState) {
		module.onBondStateChanged(bondState);
	}

	public void afterDeviceDisconnect() {
		module.afterDeviceDisconnect();
	}

	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		module.onCharacteristicRead(gatt, characteristic, status);
	}

	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		module.onCharacteristicWrite(gatt, characteristic, status);
	}
}
