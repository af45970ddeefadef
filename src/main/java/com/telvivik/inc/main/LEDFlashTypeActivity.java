/*
 * Lets the user pick one of nine LED flash modes and sends each pick to a Bluetooth LE device
 * straight away. Checking a radio button maps it to an index from 0 to 8 and stores the button id
 * and index through ConfKeyValue. writeLedColor then builds a 9-byte packet with getColorByte and
 * writes it to a fixed GATT characteristic on the shared SecurityModuleTools.mGatt connection. The
 * colours and colortype come in as Intent extras. Leaving by the title button or by Back returns
 * the chosen index to the caller as the result.
 */
package com.telvivik.inc.main;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.telvivik.inc.R;
import com.telvivik.inc.application.ConfKeyValue;
import com.telvivik.inc.application.MyApplication;
import com.telvivik.inc.base.BaseActivity;
import com.telvivik.inc.utils.SecurityModuleTools;
import com.telvivik.inc.utils.StringUtil;
import com.telvivik.inc.utils.ToastUtil;

import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class LEDFlashTypeActivity extends BaseActivity {
	private RadioGroup radiogroup;
	private CheckBox open;
	/**
	 * Mode index as a string, "0" to "8"; it stays "0" until a radio button is checked.
	 */
	private String currentIndex = "0";
	/**
	 * Six hex digits without a leading '#', sent to the device; "000000" when the caller gives
	 * none.
	 */
	private String currentColor = "";
	/**
	 * Colour written into the saved last-setting record; taken from the "currentColor" extra and
	 * may be null.
	 */
	private String initColor = "";
	private static UUID SERVICE_UUID = UUID
			.fromString("0F557A00-A37D-E411-BEDB-50ED7800A5A5");
	private static UUID CHAR_UUID = UUID
			.fromString("0F557A02-A37D-E411-BEDB-50ED7800A5A5");
	/**
	 * Mode to preselect when no selection was saved, 0 to 8; any other value falls back to the
	 * first button.
	 */
	private int colortype = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		layoutId = R.layout.activity_ledtype;
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		initColor = getIntent().getStringExtra("currentColor");
		currentColor = getIntent().getStringExtra("progressColor");
		colortype = getIntent().getIntExtra("colortype", 0);
		if (StringUtil.isEmpty(currentColor)) {
			currentColor = "000000";
		}
		initView();
	}

	@Override
	protected void initTitle() {
		super.initTitle();
		((TextView) findViewById(R.id.title_text)).setText("LED Type");
		Button right = (Button) findViewById(R.id.leftBtn);
		right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent re = new Intent();
				// Only indices 0 to 3 are returned as "type", and higher ones give 0, while "data"
				// always holds the raw index; e.g. index "5" gives type 0 and data "5".
				if ("0".equals(currentIndex) || "1".equals(currentIndex)
						|| "2".equals(currentIndex) || "3".equals(currentIndex)) {
					re.putExtra("type", Integer.parseInt(currentIndex));
				} else {
					re.putExtra("type", 0);
				}
				re.putExtra("data", currentIndex);
				setResult(Activity.RESULT_OK, re);
				finish();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns the same OK result as the title button, not a cancel.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent re = new Intent();
			if ("0".equals(currentIndex) || "1".equals(currentIndex)
					|| "2".equals(currentIndex) || "3".equals(currentIndex)) {
				re.putExtra("type", Integer.parseInt(currentIndex));
			} else {
				re.putExtra("type", 0);
			}
			re.putExtra("data", currentIndex);
			setResult(Activity.RESULT_OK, re);
			finish();
		}
		return false;
	}

	private void initView() {
		radiogroup = (RadioGroup) findViewById(R.id.radiogroup);
		open = (CheckBox) findViewById(R.id.check_open);
		// The listener is attached before the initial check below, so restoring the selection also
		// sends that mode to the device.
		radiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				switch (checkedId) {
				case R.id.radio_1:
					currentIndex = "0";
					break;
				case R.id.radio_2:
					currentIndex = "1";
					break;
				case R.id.radio_3:
					currentIndex = "2";
					break;
				case R.id.radio_4:
					currentIndex = "3";
					break;
				case R.id.radio_5:
					currentIndex = "4";
					break;
				case R.id.radio_6:
					currentIndex = "5";
					break;
				case R.id.radio_7:
					currentIndex = "6";
					break;
				case R.id.radio_8:
					currentIndex = "7";
					break;
				case R.id.radio_9:
					currentIndex = "8";
					break;
				default:
					break;
				}
				// The raw view id is saved so the same button can be checked again with
				// Integer.parseInt when the screen reopens.
				ConfKeyValue.setFlash(String.valueOf(checkedId));
				ConfKeyValue.setLedType(currentIndex);
				// Every pick is sent with the colour switched on (isclose true).
				writeLedColor(currentColor, (byte)Integer.parseInt(currentIndex), true);
			}
		});
		// A saved selection takes priority over the colortype extra.
		String f = ConfKeyValue.getFlash();
		if (!StringUtil.isEmpty(f)) {
			radiogroup.check(Integer.parseInt(f));
		} else {
			switch (colortype) {
			case 0:
				radiogroup.check(R.id.radio_1);
				break;
			case 1:
				radiogroup.check(R.id.radio_2);

				break;
			case 2:
				radiogroup.check(R.id.radio_3);

				break;
			case 3:
				radiogroup.check(R.id.radio_4);

				break;
			case 4:
				radiogroup.check(R.id.radio_5);

				break;
			case 5:
				radiogroup.check(R.id.radio_6);

				break;
			case 6:
				radiogroup.check(R.id.radio_7);

				break;
			case 7:
				radiogroup.check(R.id.radio_8);

				break;
			case 8:
				radiogroup.check(R.id.radio_9);

				break;

			default:
				radiogroup.check(R.id.radio_1);
				break;
			}
		}

	}

	private void writeLedColor(String color, byte type, boolean isclose) {
		// An empty colour sends nothing and saves nothing.
		if (!StringUtil.isEmpty(color)) {
			String s ="";
			if (isclose) {
				s="1";
			} else {
				s="0";
			}
			// The saved record uses initColor rather than the colour being sent; e.g. initColor
			// "FF0000", mode 3 and on give "FF0000:3:1".
			String data = initColor + ":" + type + ":" + s;
			// Black is not recorded, so the last saved non-black setting is kept.
			if(!"000000".equals(currentColor)){
				ConfKeyValue.setLastLedSet(data);
			}
			// If the service or the characteristic is missing, the write is skipped with no
			// message; only a write request that the Bluetooth stack refuses shows a toast.
			BluetoothGattService gattService = SecurityModuleTools.mGatt
					.getService(SERVICE_UUID);
			if (gattService != null) {
				BluetoothGattCharacteristic gattChar = gattService
						.getCharacteristic(CHAR_UUID);
				if (gattChar != null) {
					byte[] colorbyte = getColorByte(color, type, isclose);
					gattChar.setValue(colorbyte);
					if (!SecurityModuleTools.mGatt.writeCharacteristic(gattChar)) {
						ToastUtil.showToast(this,
								"fail to request write operation");
					}
				}
			}
		}
	}

	/**
	 * Packet layout is red, red, green, green, blue, blue, 0, 0, type; e.g. "FF8000" with type 2
	 * gives FF FF 80 80 00 00 00 00 02. Color.parseColor throws IllegalArgumentException if the
	 * string is not a valid hex colour.
	 */
	public byte[] getColorByte(String currentColor, byte type, boolean isclose) {
		byte[] b = new byte[9];
		int color = Color.parseColor("#" + currentColor);
		int red = (color & 0xff0000) >> 16;
		int green = (color & 0x00ff00) >> 8;
		int blue = (color & 0x0000ff);
		byte[] colorBytes = new byte[6];
		colorBytes[0] = (byte) (red & 0xff);
		colorBytes[1] = (byte) (red & 0xff);
		colorBytes[2] = (byte) (green & 0xff);
		colorBytes[3] = (byte) (green & 0xff);
		colorBytes[4] = (byte) (blue & 0xff);
		colorBytes[5] = (byte) (blue & 0xff);
		// When isclose is false, all six colour bytes are zeroed and only the type byte is left
		// set.
		if (!isclose) {
			for(int i = 0 ;i<colorBytes.length;i++){
				colorBytes[i] = 0;
			}
		}
		System.arraycopy(colorBytes, 0, b, 0, colorBytes.length);
		b[6] = 0;
		b[7] = 0;
		b[8] = type;
		printHexString(b);
		return b;
	}
}
