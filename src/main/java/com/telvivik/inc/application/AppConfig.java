package com.telvivik.inc.application;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.telvivik.inc.struts.ItemDevice;
import com.telvivik.inc.utils.StringUtil;

import java.util.Locale;

/**
 * The app's settings, kept in one SharedPreferences. A value never set reads as "".
 */
public class AppConfig {

	public static final String KEY_SERVER_URL = "KEY_SERVER_URL";
	private static final String DEFAULT_SERVER_URL = "http://203.0.113.10:8080/YYS/mobile/action.do";
	private static final String KEY_CURR_ODO = "KEY_CURR_ODO";
	private static final String KEY_CURR_MELITER = "KEY_CURR_MELITER";
	private static final String KEY_LAST_LINK_DEVICE = "KEY_LAST_LINK_DEVICE";
	private static final String KEY_START_TIME = "KEY_START_TIME";
	private static final String TAG_STAND_VALUE = "TAG_STAND_VALUE";

	private static SharedPreferences preferences() {
		return MyApplication.getInstance().getSharedPreferences("config", Context.MODE_PRIVATE);
	}

	public static String get(String key) {
		return preferences().getString(key, "");
	}

	public static void put(String key, String value) {
		preferences().edit().putString(key, value).commit();
	}

	/**
	 * The app server's action address.
	 */
	public static String getServerUrl() {
		String url = get(KEY_SERVER_URL);
		return StringUtil.isEmpty(url) ? DEFAULT_SERVER_URL : url;
	}

	/**
	 * Mileage units per kilometre of the wheel in use; 130 (10'') when none is set.
	 */
	public static int getStandValue() {
		String value = get(TAG_STAND_VALUE);
		return StringUtil.isEmpty(value) ? 130 : Integer.parseInt(value);
	}

	/** The controller's mileage at the last frame. */
	public static String getCurMeliter() {
		return get(KEY_CURR_MELITER);
	}

	public static void putCurMeliter(String mile) {
		put(KEY_CURR_MELITER, mile);
	}

	public static ItemDevice getLastLinkDevice() {
		String json = get(KEY_LAST_LINK_DEVICE);
		return StringUtil.isEmpty(json) ? null : JSON.parseObject(json, ItemDevice.class);
	}

	public static void putLastLinkDevice(BluetoothDevice device) {
		ItemDevice item = new ItemDevice();
		item.setName(device.getName());
		item.setAddress(device.getAddress());
		put(KEY_LAST_LINK_DEVICE, JSON.toJSONString(item));
	}

	public static void putStartTime(long time) {
		put(KEY_START_TIME, String.valueOf(time));
	}

	/**
	 * The trip's average speed: the distance since the session's first mileage over the time since
	 * putStartTime less the time stopped, one decimal, at most the top speed shown.
	 */
	public static String getSpeed(float speed, long now, String mile, String maxSpeed) {
		String first = ConfKeyValue.getFirstSpeed();
		String start = get(KEY_START_TIME);
		if (StringUtil.isEmpty(first) || StringUtil.isEmpty(start)) {
			return "";
		}
		float firstMile = Float.parseFloat(first);
		if ("1".equals(ConfKeyValue.getUnit())) {
			firstMile = firstMile / 1.6f;
		}
		String stopped = ConfKeyValue.getTotalTime();
		long driving = now - Long.parseLong(start) - (StringUtil.isEmpty(stopped) ? 0 : Long.parseLong(stopped));
		double average = driving <= 0 ? 0 : (Float.parseFloat(mile) - firstMile) / (driving / 3600000.0);
		float top = parse(maxSpeed, speed);
		if (average > top) {
			average = top;
		}
		return String.format(Locale.US, "%.1f", average);
	}

	/**
	 * The odometer: the distance kept before this controller's count began, plus its mileage.
	 */
	public static String getODO(String mile) {
		return String.format(Locale.US, "%.1f", parse(get(KEY_CURR_ODO), 0f) + Float.parseFloat(mile));
	}

	/**
	 * Adds the mileage to the kept distance; the next frame takes the controller's mileage off it
	 * again, unless the controller's count has dropped, and then the trip stays in the odometer.
	 */
	public static void reset(String mile) {
		put(KEY_CURR_ODO, String.valueOf(parse(get(KEY_CURR_ODO), 0f) + Float.parseFloat(mile)));
	}

	/**
	 * The larger of the new speed and the top speed the view shows.
	 */
	public static String getMaxS(String speed, TextView view) {
		float shown = parse(view.getText().toString(), 0f);
		return Float.parseFloat(speed) > shown ? speed : view.getText().toString();
	}

	private static float parse(String value, float fallback) {
		try {
			return Float.parseFloat(value);
		} catch (NumberFormatException e) {
			return fallback;
		}
	}
}
