/*
 * Gives names to string settings. Each getter and setter reads or writes one key through
 * AppConfig.get and AppConfig.put. Every value is a string, so callers parse numbers and flags
 * themselves, and an unset value comes back as "". These keys share one store with AppConfig's own
 * keys, with device addresses used as alias keys, and with "APP_SET_"-prefixed slot keys.
 */
package com.telvivik.inc.application;

/**
 * Named settings of the screens, kept with AppConfig. A value never set reads as "".
 */
public class ConfKeyValue {

	public static String getBltName() {
		return AppConfig.get("BLT_NAME");
	}

	public static void setBltName(String name) {
		AppConfig.put("BLT_NAME", name);
	}

	/** The name the user gave the vehicle at this address; the device list shows it. */
	public static void setModelName(String address, String name) {
		// The address itself is the key, with no prefix. EquipmentAdapter reads it back with
		// AppConfig.get(address).
		AppConfig.put(address, name);
	}

	/** "0" km/h, "1" mph. */
	public static String getUnit() {
		// AppConfig.getSpeed checks only for "1"; any other value, including unset, is treated as
		// km/h.
		return AppConfig.get("UNIT");
	}

	public static void setUnit(String unit) {
		AppConfig.put("UNIT", unit);
	}

	/** Milliseconds stopped in this session. */
	public static String getTotalTime() {
		// AppConfig.getSpeed subtracts this from the elapsed time; an unset value counts as zero.
		return AppConfig.get("TOTAL_TIME");
	}

	public static void setTotalTime(String time) {
		AppConfig.put("TOTAL_TIME", time);
	}

	/** The controller's mileage at the session's first frame. */
	public static String getFirstSpeed() {
		// AppConfig.getSpeed returns "" until this and the start time are both set, and divides
		// this by 1.6 when the unit is "1".
		return AppConfig.get("FIRST_SPEED");
	}

	public static void setFirstSpeed(String mile) {
		AppConfig.put("FIRST_SPEED", mile);
	}

	public static String getSpeedNotification() {
		return AppConfig.get("SPEED_NOTIFICATION");
	}

	public static void setSpeedNotification(String value) {
		AppConfig.put("SPEED_NOTIFICATION", value);
	}

	public static String getSpeedLimit() {
		return AppConfig.get("SPEED_LIMIT");
	}

	public static void setSpeedLimit(String value) {
		AppConfig.put("SPEED_LIMIT", value);
	}

	public static String getShowMac() {
		// EquipmentAdapter hides addresses only when this is exactly "0".
		return AppConfig.get("SHOW_MAC");
	}

	public static void setShowMac(String value) {
		AppConfig.put("SHOW_MAC", value);
	}

	public static String getShowLed() {
		return AppConfig.get("SHOW_LED");
	}

	public static void setShowLed(String value) {
		AppConfig.put("SHOW_LED", value);
	}

	public static void setSetLed(String value) {
		AppConfig.put("SET_LED", value);
	}

	public static String getIsOpenLED() {
		return AppConfig.get("IS_OPEN_LED");
	}

	public static void setIsOpenLed(String value) {
		AppConfig.put("IS_OPEN_LED", value);
	}

	public static String getFlash() {
		return AppConfig.get("FLASH");
	}

	public static void setFlash(String value) {
		AppConfig.put("FLASH", value);
	}

	public static String getLedType() {
		return AppConfig.get("LED_TYPE");
	}

	public static void setLedType(String value) {
		AppConfig.put("LED_TYPE", value);
	}

	public static String getLastLedSet() {
		return AppConfig.get("LAST_LED_SET");
	}

	public static void setLastLedSet(String value) {
		AppConfig.put("LAST_LED_SET", value);
	}

	public static String getColorProgress() {
		return AppConfig.get("COLOR_PROGRESS");
	}

	public static void setColorProgress(String value) {
		AppConfig.put("COLOR_PROGRESS", value);
	}

	public static String getDefaultColor() {
		return AppConfig.get("DEFAULT_COLOR");
	}

	public static void setDefaultColor(String value) {
		AppConfig.put("DEFAULT_COLOR", value);
	}

	/** The colour picker location "x,y" kept for a swatch slot. */
	public static String queryAppSet(String key) {
		// The prefix keeps slot keys apart from the named settings; slot "3" is stored under
		// "APP_SET_3".
		return AppConfig.get("APP_SET_" + key);
	}

	public static void saveAppSet(String key, String value) {
		AppConfig.put("APP_SET_" + key, value);
	}

	public static String getPhone() {
		return AppConfig.get("PHONE");
	}

	public static void setShareMap(String value) {
		AppConfig.put("SHARE_MAP", value);
	}
}
