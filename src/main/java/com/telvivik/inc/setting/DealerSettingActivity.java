/*
 * Shows a dealer settings screen that reads a motor controller's settings over Bluetooth LE, keeps
 * them in a list of DeviceSetInfo addressed by fixed index, and writes them back. On create it
 * builds the list from a JSON intent extra or from defaults, binds the views, then writes a query
 * command to one GATT characteristic. The controller's reply arrives as a DataEvent on EventBus,
 * goes through a Handler, is decoded into the list by receiverDataContent, and refreshData then
 * updates two summary texts. Saving, or a broadcast carrying a DrviceInfoResponse, packs the list
 * into a 14-byte frame in getUserCommandData and writes it to the same characteristic. The
 * isLoadC2 flag is set before each write and cleared on the first matching reply or on a refused
 * write, so only one reply per request is decoded.
 */
package com.telvivik.inc.setting;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.telvivik.inc.R;
import com.telvivik.inc.application.AppConfig;
import com.telvivik.inc.application.ConfKeyValue;
import com.telvivik.inc.application.MyApplication;
import com.telvivik.inc.base.BaseActivity;
import com.telvivik.inc.base.Commands;
import com.telvivik.inc.bean.DataEvent;
import com.telvivik.inc.main.ChangeNameDialog;
import com.telvivik.inc.response.DrviceInfoResponse;
import com.telvivik.inc.struts.DeviceSetInfo;
import com.telvivik.inc.utils.SecurityModuleTools;
import com.telvivik.inc.utils.StringUtil;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DealerSettingActivity extends BaseActivity {
	/**
	 * Action the receiver listens for. The broadcast must carry a serializable DrviceInfoResponse
	 * under "drvicemessage"; it is applied to the list and then written to the controller.
	 */
	public static final String ACTION_NAME = "com.yuyangking.activity.SetInfoActivity";
	/**
	 * Request code handed to the change-name dialog and matched again in onActivityResponse.
	 */
	private static final int REQUEST_CODE_CHANGE_NAME = 2;
	/**
	 * Labels shown in the wheel-size picker; an item's position here is the "which" value that the
	 * picker's switch matches.
	 */
	private String[] sizeArray = { "6''", "10''", "16''", "17''", "21''" };
	private SeekBar seekbar;
	private CheckBox showmac;
	private CheckBox speednotificationCheck;
	private CheckBox showled;
	private LinearLayout changenamelayout;
	private TextView speedlimit;
	private TextView overspeed;
	private LinearLayout speedlayout;
	private LinearLayout overlayout;
	private TextView unitText;
	private EditText sizeText;
	private TextView limitText;
	private Button saveBtn;
	/**
	 * Service holding the characteristic used for every command; reads and writes both look it up
	 * on SecurityModuleTools.mGatt.
	 */
	private static UUID SERVICE_UUID = UUID
			.fromString("0F557A00-A37D-E411-BEDB-50ED7800A5A5");
	/**
	 * Characteristic written for the query, save and init commands.
	 */
	private static UUID CHAR_UUID = UUID
			.fromString("0F557A01-A37D-E411-BEDB-50ED7800A5A5");
	/**
	 * Fixed positions: 0 boost, 1 hard start, 2 power save, 3 anti-theft, 4 auto cruise, 5 hand
	 * cruise, 6 speed limit, 7 overspeed, 8 rotation, 9 reverse speed, 10 EBS, 11 max current, 12
	 * max phase current, 13 Hall type, 14 S curve, 15 undervoltage, 16 init, 17 soft start, as
	 * labelled in initInfo.
	 */
	private List<DeviceSetInfo> infoList = new ArrayList<DeviceSetInfo>();
	/**
	 * Applies each received broadcast through recovery, which also starts a write to the
	 * controller.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ACTION_NAME)) {
				DrviceInfoResponse mdrviceResponse = (DrviceInfoResponse) intent
						.getSerializableExtra("drvicemessage");
				recovery(mdrviceResponse);
			}

		}
	};
	/**
	 * True while a controller reply is awaited. onEventMainThread decodes a c2 frame only while it
	 * is set and clears it at once, so repeated frames are ignored until the next read or write
	 * sets it again.
	 */
	private boolean isLoadC2 = true;
	/**
	 * Created with the activity, so messages are handled on that thread. It converts the raw frame
	 * to unsigned ints, closes any progress dialog opened by sendBlue, then decodes the frame.
	 */
	private Handler mhandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			byte[] data = (byte[]) msg.obj;
			int[] cdata = getIntFromByte(data);
			if (progressDialog != null) {
				cancelProgress();
			}
			receiverDataContent(cdata);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		layoutId = R.layout.activity_dealersetting;
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		// Order matters. initView must run before refreshData, which writes to the overspeed and
		// speedlimit views. initInfo must fill the list before refreshData and before any reply is
		// decoded. readC2Data runs last, so the EventBus subscription and the receiver already
		// exist when the reply comes.
		EventBus.getDefault().register(this);
		initData();
		initView();
		initInfo();
		refreshData();
		registerBroadcastReceiver();
		readC2Data();

	}

	/**
	 * 初始化数据
	 */
	private void initData() {

	}

	/**
	 * 向小车发送指令
	 */
	public void readC2Data() {
		// Without a GATT connection no query is sent and isLoadC2 keeps its current value.
		if (SecurityModuleTools.mGatt == null) {
			return;
		}
		// Sets the reply gate before writing and clears it if the write is refused, because then
		// no reply will follow. If the service or the characteristic is missing, it stays set.
		isLoadC2 = true;
		BluetoothGattService gattService = SecurityModuleTools.mGatt
				.getService(SERVICE_UUID);
		if (gattService != null) {
			BluetoothGattCharacteristic gattChar = gattService
					.getCharacteristic(CHAR_UUID);
			if (gattChar != null) {
				// The reply to this query is a frame whose first byte is Commands.c2;
				// onEventMainThread picks it up.
				byte[] command = Commands.createDataSearchCommand();
				gattChar.setValue(command);
				boolean isSuccess = SecurityModuleTools.mGatt
						.writeCharacteristic(gattChar);
				System.out.println("Read: " + isSuccess);
				if (!isSuccess) {
					isLoadC2 = false;
				}
			}
		}
	}

	// 注册广播接收
	public void registerBroadcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(ACTION_NAME);
		// 注册广播
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mBroadcastReceiver, myIntentFilter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mBroadcastReceiver, myIntentFilter,
					getPackageName() + ".permission.SET_INFO", null);
		}
	}

	/**
	 * Copies a DrviceInfoResponse into the list. For each switch, a value of 1 sets openstate 1
	 * and copies its value; anything else sets openstate 0 and keeps the stored value. Plain
	 * values (reverse speed, currents, undervoltage) are always copied. Entry 16 is not touched.
	 * After refreshing the screen, it writes the whole set to the controller.
	 */
	public void recovery(DrviceInfoResponse mdrviceResponse) {
		// hardStart
		DeviceSetInfo hardstartInfo = getDeviceSetInfo(1);
		if (mdrviceResponse.getHardStart() == 1) {
			hardstartInfo.setOpenstate(1);
			hardstartInfo.setHardstart(mdrviceResponse.getHardStartValue());
		} else {
			hardstartInfo.setOpenstate(0);
		}
		// softStart
		DeviceSetInfo softstartInfo = getDeviceSetInfo(17);
		if (mdrviceResponse.getSoftStart() == 1) {
			softstartInfo.setOpenstate(1);
			softstartInfo
					.setSoftstart(mdrviceResponse.getSoftStartValue());
		} else {
			softstartInfo.setOpenstate(0);
		}
		// The overspeed proportions are copied as given, with none of the raw-byte conversion that
		// receiverDataContent applies to byte 3.
		DeviceSetInfo speedingInfo = getDeviceSetInfo(7);
		if (mdrviceResponse.getHypervelocitySwitch() == 1) {
			speedingInfo.setOpenstate(1);
			speedingInfo.setSpeedingscale(mdrviceResponse
					.getHypervelocityProportion());
			speedingInfo.setSpeedinglowscale(mdrviceResponse
					.getLowSpeedProportion());
		} else {
			speedingInfo.setOpenstate(0);
		}
		// Rotation and Hall type keep their 1/0 in their own fields, not in openstate.
		DeviceSetInfo rotationInfo = getDeviceSetInfo(8);
		if (mdrviceResponse.getRotationDirection() == 1) {
			rotationInfo.setRotation(1);
		} else {
			rotationInfo.setRotation(0);
		}
		DeviceSetInfo handCruiseInfo = getDeviceSetInfo(5);
		if (mdrviceResponse.getManuallyCruise() == 1) {
			handCruiseInfo.setOpenstate(1);
		} else {
			handCruiseInfo.setOpenstate(0);
		}
		DeviceSetInfo autoCruiseInfo = getDeviceSetInfo(4);
		if (mdrviceResponse.getAutoCruise() == 1) {
			autoCruiseInfo.setOpenstate(1);
		} else {
			autoCruiseInfo.setOpenstate(0);
		}
		DeviceSetInfo speedLimitInfo = getDeviceSetInfo(6);
		if (mdrviceResponse.getLimitSpeed() == 1) {
			speedLimitInfo.setOpenstate(1);
			speedLimitInfo.setSpeedlimit(mdrviceResponse.getLimitSpeedValue());
		} else {
			speedLimitInfo.setOpenstate(0);
		}
		DeviceSetInfo reverseSpeedInfo = getDeviceSetInfo(9);
		reverseSpeedInfo.setReversespeed(mdrviceResponse.getAsternSpeed());
		DeviceSetInfo ebsBrakeInfo = getDeviceSetInfo(10);
		if (mdrviceResponse.getEBSBrakes() == 1) {
			ebsBrakeInfo.setOpenstate(1);
			ebsBrakeInfo.setEbsbrake(mdrviceResponse.getEBSValue());
		} else {
			ebsBrakeInfo.setOpenstate(0);
		}
		DeviceSetInfo maxAInfo = getDeviceSetInfo(11);
		maxAInfo.setMaxA(mdrviceResponse.getMaxbatteryFlow());
		DeviceSetInfo maxPahaseAInfo = getDeviceSetInfo(12);
		maxPahaseAInfo.setMaxPahaseA(mdrviceResponse
				.getMaxPhaseLineFlow());
		DeviceSetInfo holzerInfo = getDeviceSetInfo(13);
		if (mdrviceResponse.getHallSensorTyp() == 1) {
			holzerInfo.setHolzer(1);
		} else {
			holzerInfo.setHolzer(0);
		}
		DeviceSetInfo powerSaveInfo = getDeviceSetInfo(2);
		if (mdrviceResponse.getPowerSavingMode() == 1) {
			powerSaveInfo.setOpenstate(1);
		} else {
			powerSaveInfo.setOpenstate(0);
		}
		DeviceSetInfo curveSInfo = getDeviceSetInfo(14);
		if (mdrviceResponse.getsCurveGovernor() == 1) {
			curveSInfo.setOpenstate(1);
		} else {
			curveSInfo.setOpenstate(0);
		}
		DeviceSetInfo boostpowerInfo = getDeviceSetInfo(0);
		if (mdrviceResponse.getbOOSTSwitch() == 1) {
			boostpowerInfo.setOpenstate(1);
		} else {
			boostpowerInfo.setOpenstate(0);
		}
		DeviceSetInfo undervoltageInfo = getDeviceSetInfo(15);
		undervoltageInfo.setUndervoltage(mdrviceResponse
				.getAdjustableUndervoltage());
		DeviceSetInfo antiTheftInfo = getDeviceSetInfo(3);
		if (mdrviceResponse.getTheft() == 1) {
			antiTheftInfo.setOpenstate(1);
		} else {
			antiTheftInfo.setOpenstate(0);
		}
		refreshData();
		sendBlue();

	}

	/**
	 * Only frames whose first byte is Commands.c2 are considered. Each one is hex-printed, but
	 * only the first one after isLoadC2 was set is passed to the handler. An empty array would
	 * throw at data[0].
	 */
	@Subscribe
	public void onEventMainThread(DataEvent event) {
		byte[] data = event.getMsg();
		if (data[0] == Commands.c2) {
			printHexString(data);
			System.out.println("////////////");
			if (isLoadC2) {
				isLoadC2 = false;
				Message msg = mhandler.obtainMessage();
				msg.obj = data;
				mhandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Decodes a 14-value reply: index 0 is the header, 1 to 10 are values, 11 is unused, and 12
	 * and 13 are flag bytes. Any other length is ignored and nothing is refreshed. Byte positions
	 * and bits mirror getUserCommandData.
	 */
	private void receiverDataContent(int[] cdata) {

		if (cdata.length == 14) {

			int flag1 =cdata[12];
			int flag2 =cdata[13];
			DeviceSetInfo hardstartInfo = getDeviceSetInfo(1);
			hardstartInfo.setHardstart(cdata[1]);
			
			// flag1 bits from high to low: 0x80 hard start, 0x40 soft start, 0x20 overspeed, 0x10
			// rotation, 0x08 hand cruise, 0x04 auto cruise, 0x02 speed limit, 0x01 EBS. For
			// example, flag1 129 (0x81) turns hard start and EBS on and all others off.
			hardstartInfo.setOpenstate((flag1 & 0x80) >0 ? 1:0);
			// softStart
			DeviceSetInfo softstartInfo = getDeviceSetInfo(17);
			softstartInfo.setSoftstart(cdata[2]);
			softstartInfo.setOpenstate((flag1 & 0x40) >0 ? 1:0);
			DeviceSetInfo speedingInfo = getDeviceSetInfo(7);
			// Inverse of the encoder's 70 - (scale - 5) * 2: raw 50 gives (70 - 50) / 2 + 5 = 15.
			// Integer division drops the half, so raw 51 gives 14, which encodes back to 52.
			speedingInfo.setSpeedingscale((70 - cdata[3]) / 2 + 5);
			speedingInfo.setSpeedinglowscale(cdata[4]);
			speedingInfo.setOpenstate((flag1 & 0x20) >0 ? 1:0);
			DeviceSetInfo rotationInfo = getDeviceSetInfo(8);
			rotationInfo.setRotation((flag1 & 0x10) >0  ? 1:0);
			DeviceSetInfo handCruiseInfo = getDeviceSetInfo(5);
			handCruiseInfo.setOpenstate((flag1 & 0x08) >0 ? 1:0);
			DeviceSetInfo autoCruiseInfo = getDeviceSetInfo(4);
			autoCruiseInfo.setOpenstate((flag1 & 0x04) >0 ? 1:0);
			DeviceSetInfo speedLimitInfo = getDeviceSetInfo(6);
			speedLimitInfo.setSpeedlimit(cdata[5]);
			speedLimitInfo.setOpenstate((flag1 & 0x02) >0 ? 1:0);
			DeviceSetInfo reverseSpeedInfo = getDeviceSetInfo(9);
			reverseSpeedInfo.setReversespeed(cdata[6]);
			DeviceSetInfo ebsBrakeInfo = getDeviceSetInfo(10);
			ebsBrakeInfo.setEbsbrake(cdata[7]);
			ebsBrakeInfo.setOpenstate((flag1 & 0x01) >0 ? 1:0);
			DeviceSetInfo maxAInfo = getDeviceSetInfo(11);
			// Inverse of 40 + (maxA - 50) * 0.8, truncated by the int cast: raw 40 gives 0 / 0.8 +
			// 50 = 50, the default in initInfo.
			maxAInfo.setMaxA((int)((cdata[8] - 40) / 0.8 + 50));
			DeviceSetInfo maxPahaseAInfo = getDeviceSetInfo(12);
			// Inverse of 15 + (phase - 50) * 0.3: raw 15 gives 50, the default phase current.
			maxPahaseAInfo
					.setMaxPahaseA((int)((cdata[9] - 15) / 0.3 + 50));
			DeviceSetInfo holzerInfo = getDeviceSetInfo(13);
			// flag2 bits: 0x80 Hall type, 0x40 power save, 0x20 S curve, 0x10 boost, 0x08
			// anti-theft, 0x01 entry 16. Bits 0x04 and 0x02 are not read.
			holzerInfo.setHolzer((flag2 & 0x80) >0 ? 1:0);
			DeviceSetInfo powerSaveInfo = getDeviceSetInfo(2);
			powerSaveInfo.setOpenstate((flag2 & 0x40) >0 ? 1:0);
			DeviceSetInfo curveSInfo = getDeviceSetInfo(14);
			curveSInfo.setOpenstate((flag2 & 0x20) >0 ? 1:0);
			DeviceSetInfo boostpowerInfo = getDeviceSetInfo(0);
			boostpowerInfo.setOpenstate((flag2 & 0x10) >0 ? 1:0);
			DeviceSetInfo undervoltageInfo = getDeviceSetInfo(15);
			undervoltageInfo.setUndervoltage(cdata[10]);
			DeviceSetInfo antiTheftInfo = getDeviceSetInfo(3);
			antiTheftInfo.setOpenstate((flag2 & 0x08) >0 ? 1:0);
			DeviceSetInfo initInfo = getDeviceSetInfo(16);
			initInfo.setOpenstate((flag2 & 0x01 ) >0 ? 1:0);
			refreshData();
		}
	}

	/**
	 * 发送设置数据
	 */
	public void sendBlue() {
		// Opens the progress dialog. The handler closes it when the reply arrives, and writeData
		// closes it when no write is made.
		showProgress(getString(R.string.progress_send_savedata));
		writeData(true);
	}

	/**
	 * 发送数据
	 */
	public void writeData(boolean istrue) {
		// Set before the write so the controller's reply is parsed; cleared, and the progress
		// closed, when no write is made, as then no reply comes.
		isLoadC2 = true;
		boolean isSuccess = false;
		if (SecurityModuleTools.mGatt != null) {
			BluetoothGattService gattService = SecurityModuleTools.mGatt
					.getService(SERVICE_UUID);
			if (gattService != null) {
				BluetoothGattCharacteristic gattChar = gattService
						.getCharacteristic(CHAR_UUID);
				if (gattChar != null) {
					byte[] command = null;
					// True sends the list built into a frame. False sends the command from
					// Commands.createDataInitCommand and uses no list data.
					if (istrue) {
						command = getUserCommandData();
						printHexString(command);
						gattChar.setValue(command);
					} else {
						command = Commands.createDataInitCommand();
						gattChar.setValue(command);
					}
					isSuccess = SecurityModuleTools.mGatt
							.writeCharacteristic(gattChar);
					System.out.println("Write: " + isSuccess);
				}
			}
		}
		if (!isSuccess) {
			isLoadC2 = false;
			cancelProgress();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		currentIndex = 1;
	}

	/**
	 * Fills 14 bytes from the list, then hands them to Commands.getBlueDataFromAppData, whose
	 * result is what gets written. Each (byte) cast keeps only the low 8 bits, so 128–255 become
	 * negative bytes that getIntFromByte reads back as 128–255; larger values wrap.
	 */
	private byte[] getUserCommandData() {
		byte[] data = new byte[14];
		data[0] = Commands.c2; // 固定头
		int flag1 = 0;
		int flag2 = 0;
		DeviceSetInfo hardstartInfo = getDeviceSetInfo(1);
		data[1] = (byte) hardstartInfo.getHardstart();
		if (hardstartInfo.getOpenstate() == 1) {
			// Each bit is added at most once, so += here gives the same result as OR-ing the bits
			// in.
			flag1 += 1 << 7;
		}
		DeviceSetInfo softstartInfo = getDeviceSetInfo(17);
		data[2] = (byte) softstartInfo.getSoftstart();
		if (softstartInfo.getOpenstate() == 1) {
			flag1 += 1 << 6;
		}
		DeviceSetInfo speedingInfo = getDeviceSetInfo(7);
		// Encodes the overspeed scale: 15 gives 70 - 10 * 2 = 50, and 5 gives 70.
		data[3] = (byte) (70 - (speedingInfo.getSpeedingscale() - 5) * 2);
		data[4] = (byte) speedingInfo.getSpeedinglowscale();
		if (speedingInfo.getOpenstate() == 1) {
			flag1 += 1 << 5;
		}
		DeviceSetInfo rotationInfo = getDeviceSetInfo(8);
		if (rotationInfo.getRotation() == 1) {
			flag1 += 1 << 4;
		}
		DeviceSetInfo handCruiseInfo = getDeviceSetInfo(5);
		if (handCruiseInfo.getOpenstate() == 1) {
			flag1 += 1 << 3;
		}
		DeviceSetInfo autoCruiseInfo = getDeviceSetInfo(4);
		if (autoCruiseInfo.getOpenstate() == 1) {
			flag1 += 1 << 2;
		}
		DeviceSetInfo speedLimitInfo = getDeviceSetInfo(6);
		data[5] = (byte) speedLimitInfo.getSpeedlimit();
		if (speedLimitInfo.getOpenstate() == 1) {
			flag1 += 1 << 1;
		}
		DeviceSetInfo reverseSpeedInfo = getDeviceSetInfo(9);
		data[6] = (byte) reverseSpeedInfo.getReversespeed();
		DeviceSetInfo ebsBrakeInfo = getDeviceSetInfo(10);
		data[7] = (byte) ebsBrakeInfo.getEbsbrake();
		if (ebsBrakeInfo.getOpenstate() == 1) {
			flag1 += 1 << 0;
		}
		DeviceSetInfo maxAInfo = getDeviceSetInfo(11);
		// A double-to-byte cast truncates to int first; maxA 50 gives 40 + 0 = 40.
		data[8] = (byte) (40 + (maxAInfo.getMaxA() - 50) * 0.8);
		DeviceSetInfo maxPahaseAInfo = getDeviceSetInfo(12);
		// Phase current 50 gives 15, which the decoder turns back into 50.
		data[9] = (byte) (15 + (maxPahaseAInfo.getMaxPahaseA() - 50) * 0.3);
		DeviceSetInfo holzerInfo = getDeviceSetInfo(13);
		if (holzerInfo.getHolzer() == 1) {
			flag2 += 1 << 7;
		}
		DeviceSetInfo powerSaveInfo = getDeviceSetInfo(2);
		if (powerSaveInfo.getOpenstate() == 1) {
			flag2 += 1 << 6;
		}
		DeviceSetInfo curveSInfo = getDeviceSetInfo(14);
		if (curveSInfo.getOpenstate() == 1) {
			flag2 += 1 << 5;
		}
		DeviceSetInfo boostpowerInfo = getDeviceSetInfo(0);
		if (boostpowerInfo.getOpenstate() == 1) {
			flag2 += 1 << 4;
		}
		DeviceSetInfo undervoltageInfo = getDeviceSetInfo(15);
		data[10] = (byte) undervoltageInfo.getUndervoltage();
		DeviceSetInfo antiTheftInfo = getDeviceSetInfo(3);
		if (antiTheftInfo.getOpenstate() == 1) {
			flag2 += 1 << 3;
		}
		DeviceSetInfo initInfo = getDeviceSetInfo(16);
		if (initInfo.getOpenstate() == 1) {
			flag2 += 1 << 0;
		}
		// Byte 11 carries no setting and is always sent as 0.
		data[11] = 0;

		data[12] = (byte) flag1;
		data[13] = (byte) flag2;

		return Commands.getBlueDataFromAppData(data);
	}

	/**
	 * Turns signed bytes into 0–255 ints so the decoder's arithmetic and flag masks work: -1
	 * becomes 255, -56 becomes 200, and non-negative bytes stay the same.
	 */
	private int[] getIntFromByte(byte[] data) {
		Commands.getCommandType(data);
		int[] bParamData = new int[data.length];
		for (int i = 0; i < data.length; i++) {
			if (data[i] < 0) {
				bParamData[i] = (data[i] + 256) % 256;
			} else {
				bParamData[i] = data[i];
			}
		}
		return bParamData;
	}

	/**
	 * Returns null for an index outside the list. recovery, receiverDataContent and
	 * getUserCommandData use the result without a null check, so they rely on the list holding
	 * indices 0 to 17, as initInfo's defaults do.
	 */
	private DeviceSetInfo getDeviceSetInfo(int nIndex) {
		DeviceSetInfo info = null;
		if (nIndex >= 0 && nIndex < infoList.size()) {
			info = infoList.get(nIndex);
		}

		return info;
	}

	/**
	 * 刷新数据到界面
	 */
	private void refreshData() {
		// Only entries 7 and 6 change the screen. Overspeed shows the close text or "[scale,low]",
		// such as "[15,20]". Speed limit shows the close text or a percentage, such as "80%".
		DeviceSetInfo info = getDeviceSetInfo(1);
		if (null != info) {
			if (info.getOpenstate() == 0) {
			} else {
			}
		}
		info = getDeviceSetInfo(17);
		if (null != info) {
			if (info.getOpenstate() == 0) {
			} else {
			}
		}
		info = getDeviceSetInfo(7);
		if (null != info) {
			if (info.getOpenstate() == 0) {
				overspeed.setText(R.string.string_close);
			} else {
				overspeed.setText(String.format("[%d,%d]",
						info.getSpeedingscale(), info.getSpeedinglowscale()));
			}
		}
		info = getDeviceSetInfo(8);
		if (null != info) {
			if (info.getRotation() == 1) {
			} else {
			}
		}
		info = getDeviceSetInfo(5);
		if (null != info) {
			if (info.getOpenstate() == 0) {
			} else {
			}
		}
		info = getDeviceSetInfo(4);
		if (null != info) {
			if (info.getOpenstate() == 0) {
			} else {
			}
		}
		info = getDeviceSetInfo(6);
		if (null != info) {
			if (info.getOpenstate() == 0) {
				speedlimit.setText(R.string.string_close);
			} else {
				speedlimit.setText(String.format("%d%%", info.getSpeedlimit()));
			}
		}
		info = getDeviceSetInfo(9);
		if (null != info) {
		}
		info = getDeviceSetInfo(10);
		if (null != info) {
			if (info.getOpenstate() == 0) {
			} else {
			}
		}
		info = getDeviceSetInfo(11);
		if (null != info) {
		}
		info = getDeviceSetInfo(12);
		if (null != info) {
		}
		info = getDeviceSetInfo(13);
		if (null != info) {
			if (info.getHolzer() == 1) {
			} else {
			}
		}
		info = getDeviceSetInfo(2);
		if (null != info) {
			if (info.getOpenstate() == 0) {
			} else {
			}
		}
		info = getDeviceSetInfo(14);
		if (null != info) {
			if (info.getOpenstate() == 0) {
			} else {
			}
		}
		info = getDeviceSetInfo(0);
		if (null != info) {
			if (info.getOpenstate() == 0) {
			} else {
			}
		}
		info = getDeviceSetInfo(15);
		if (null != info) {
		}
		info = getDeviceSetInfo(3);
		if (null != info) {
			if (info.getOpenstate() == 0) {
			} else {
			}
		}
	}

	/**
	 * 导入数据
	 */
	private void initInfo() {
		// A null parse result is replaced by an empty list, which then gets the defaults below.
		infoList = JSONObject.parseArray(
				getIntent().getStringExtra("TAG_SET_LIST"),
				DeviceSetInfo.class);
		if (null == infoList) {
			infoList = new ArrayList<DeviceSetInfo>();
		}
		// Defaults are built only when the list is empty. Each entry is added at an explicit index
		// to match the positions used by the encoder and decoder. Rotation and Hall type start at
		// 1, reverse speed at 10, both currents at 50 (raw 40 and 15), and undervoltage at 42.
		if (infoList.size() <= 0) {
			DeviceSetInfo info = new DeviceSetInfo();
			info.setName(getString(R.string.set_lable_boostpower_value));
			info.setOpenstate(0);
			infoList.add(0, info);
			info = new DeviceSetInfo();
			info.setName(getString(R.string.set_lable_hardstart_value));
			info.setOpenstate(0);
			infoList.add(1, info);
			info = new DeviceSetInfo();
			info.setName(getString(R.string.set_lable_powersave_value));
			info.setOpenstate(0);
			infoList.add(2, info);
			info = new DeviceSetInfo();
			info.setName(getString(R.string.set_lable_antitheft_value));
			info.setOpenstate(0);
			infoList.add(3, info);
			info = new DeviceSetInfo();
			info.setName(getString(R.string.set_lable_autocruise_value));
			info.setOpenstate(0);
			infoList.add(4, info);
			info = new DeviceSetInfo();
			info.setName(getString(R.string.set_lable_handcruise_value));
			info.setOpenstate(0);
			infoList.add(5, info);
			info = new DeviceSetInfo();
			info.setName(getString(R.string.set_lable_speedlimit_value));
			info.setOpenstate(0);
			infoList.add(6, info);
			info = new DeviceSetInfo();
			info.setName(getString(R.string.set_lable_speeding_value));
			info.setOpenstate(0);
			infoList.add(7, info);
			info = new DeviceSetInfo();
			info.setName(getString(R.string.set_lable_rotation_value));
			info.setRotation(1);
			infoList.add(8, info);
			info = new DeviceSetInfo();
			info.setName(getString(R.string.set_lable_reversespeed_value));
			info.setReversespeed(10);
			infoList.add(9, info);
			info = new DeviceSetInfo();
			info.setName(getString(R.string.set_lable_ebsbrake_value));
			info.setOpenstate(0);
			infoList.add(10, info);
			info = new DeviceSetInfo();
			info.setName(getString(R.string.set_lable_maxA_value));
			info.setMaxA(50);
			infoList.add(11, info);
			info = new DeviceSetInfo();
			info.setName(getString(R.string.set_lable_maxphaseA_value));
			info.setMaxPahaseA(50);
			infoList.add(12, info);
			info = new DeviceSetInfo();
			info.setName(getString(R.string.set_lable_holzer_value));
			info.setHolzer(1);
			infoList.add(13, info);
			info = new DeviceSetInfo();
			info.setName(getString(R.string.set_lable_curveS_value));
			info.setOpenstate(0);
			infoList.add(14, info);
			info = new DeviceSetInfo();
			info.setName(getString(R.string.set_lable_undervoltage_value));
			info.setUndervoltage(42);
			infoList.add(15, info);
			info = new DeviceSetInfo();
			info.setName(getString(R.string.set_lable_init_value));
			info.setOpenstate(0);
			infoList.add(16, info);
			info = new DeviceSetInfo();
			info.setName(getString(R.string.set_lable_softstart_value));
			info.setOpenstate(0);
			infoList.add(17, info);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (null == data) {
			return;
		}
		// The index comes from resultCode, not requestCode, so the modify screen must finish with
		// its result code equal to the entry's index. A code outside the list, or a missing or
		// unparsable TAG_OBJ, leaves the list unchanged. Nothing is written to the controller
		// until save.
		DeviceSetInfo info = getDeviceSetInfo(resultCode);
		if (null == info) {
			return;
		}

		DeviceSetInfo modifyInfo = JSONObject.parseObject(
				data.getStringExtra("TAG_OBJ"), DeviceSetInfo.class);
		if (null == modifyInfo) {
			return;
		}
		infoList.remove(resultCode);
		infoList.add(resultCode, modifyInfo);

		refreshData();
	}

	private void initView() {
		seekbar = (SeekBar) findViewById(R.id.seek_speedlimit);
		sizeText = (EditText) findViewById(R.id.text_size);
		limitText = (TextView) findViewById(R.id.text_limit);
		saveBtn = (Button) findViewById(R.id.savebtn);
		changenamelayout = (LinearLayout) findViewById(R.id.changename);
		showmac = (CheckBox) findViewById(R.id.check_showmac);
		speednotificationCheck = (CheckBox) findViewById(R.id.check_speednotification);
		unitText = (TextView) findViewById(R.id.unit);
		speedlimit = (TextView) findViewById(R.id.text_speedlimit);
		overspeed = (TextView) findViewById(R.id.text_overspeed);
		speedlayout = (LinearLayout) findViewById(R.id.layout_speedlimit);
		overlayout = (LinearLayout) findViewById(R.id.layout_overspeed);
		showled = (CheckBox) findViewById(R.id.check_showled);
		saveBtn.setOnClickListener(onClick);
		sizeText.setOnClickListener(onClick);
		changenamelayout.setOnClickListener(onClick);
		// The listener is attached before the stored state is applied, so setChecked below can
		// fire it and store the value again. Any stored value other than "0", including none,
		// means checked.
		showmac.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					ConfKeyValue.setShowMac("1");
				} else {
					ConfKeyValue.setShowMac("0");
				}
			}
		});
		String show = ConfKeyValue.getShowMac();
		if ("0".equals(show)) {
			showmac.setChecked(false);
		} else {
			showmac.setChecked(true);
		}
		showled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					ConfKeyValue.setShowLed("1");
				} else {
					ConfKeyValue.setShowLed("0");
				}
			}
		});
		String sled = ConfKeyValue.getShowLed();
		if ("0".equals(sled)) {
			showled.setChecked(false);
		} else {
			showled.setChecked(true);
		}

		// Unit "0" means km/h with seek range 0–63; anything else means mph with 0–39. The shown
		// limit is progress + 7 or + 4, so 7–70 km/h or 4–43 mph. The stored speed limit is the
		// raw progress, not the shown number.
		String unit = ConfKeyValue.getUnit();
		if ("0".equals(unit)) {
			unitText.setText("kmh");
			seekbar.setMax(63);
		} else {
			unitText.setText("mph");
			seekbar.setMax(39);
		}
		speedlayout.setOnClickListener(onActivityClick);
		overlayout.setOnClickListener(onActivityClick);
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				String unit = ConfKeyValue.getUnit();
				ConfKeyValue.setSpeedLimit(String.valueOf(progress));
				int speedLimit;
				if ("0".equals(unit)) {
					speedLimit = progress + 7;
				} else {
					speedLimit = progress + 4;
				}
				limitText.setText(String.valueOf(speedLimit));
			}
		});
		// With nothing stored, progress starts at 25, shown as 32 km/h or 29 mph. When the unit is
		// "1", a stored value above 43 is divided by 1.6 and truncated, so 60 becomes 37.
		// setProgress then fires onProgressChanged, which stores the new progress.
		String speed = ConfKeyValue.getSpeedLimit();
		if (StringUtil.isEmpty(speed)) {
			speed = "25";
			seekbar.setProgress(25);
		}
		int sp = Integer.parseInt(speed);
		if (unit.equals("1") && sp > 43) {
			sp = (int) (sp / 1.6f);
		}
		seekbar.setProgress(sp);
	}

	private void showChangeNameDialog() {
		ChangeNameDialog dialog = new ChangeNameDialog();
		dialog.setTargetActivity(this, REQUEST_CODE_CHANGE_NAME);
		dialog.show(getFragmentManager(), "ChangeNameDialog");
	}

	/**
	 * Opens SetInfoModifyActivity for the speed-limit entry (6) or the overspeed entry (7). The
	 * index goes in as TAG_SET_FLAG and as the request code, with the entry's name and toString()
	 * text as TAG_TITLE_NAME and TAG_OBJ. Other views are ignored.
	 */
	View.OnClickListener onActivityClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int nTag = -1;
			switch (v.getId()) {
			case R.id.layout_speedlimit:
				nTag = 6;
				break;
			case R.id.layout_overspeed:
				nTag = 7;
				break;
			default:
				break;
			}
			if (nTag == -1) {
				return;
			}
			Intent intent = new Intent();
			intent.setClass(DealerSettingActivity.this, SetInfoModifyActivity.class);
			intent.putExtra("TAG_SET_FLAG", nTag);

			DeviceSetInfo info = getDeviceSetInfo(nTag);
			if (info != null) {
				intent.putExtra("TAG_TITLE_NAME", info.getName());
				Bundle bundle = new Bundle();
				bundle.putString("TAG_OBJ", info.toString());
				intent.putExtras(bundle);
			}
			startActivityForResult(intent, nTag);
		}
	};
	/**
	 * text_size opens a picker that sets the label and stores a per-size TAG_STAND_VALUE in
	 * AppConfig. The save button writes the whole list to the controller. changename opens the
	 * name dialog.
	 */
	View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.text_size:
				AlertDialog.Builder builder = new AlertDialog.Builder(DealerSettingActivity.this);
				builder.setTitle("select a size");
				builder.setItems(sizeArray, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							sizeText.setText("6''");
							AppConfig.put("TAG_STAND_VALUE", "334");
							break;
						case 1:
							sizeText.setText("10''");
							AppConfig.put("TAG_STAND_VALUE", "130");
							break;
						case 2:
							sizeText.setText("16''");
							AppConfig.put("TAG_STAND_VALUE", "135");
							break;
						case 3:
							sizeText.setText("17''");
							AppConfig.put("TAG_STAND_VALUE", "95");
							break;
						case 4:
							sizeText.setText("21''");
							AppConfig.put("TAG_STAND_VALUE", "86");
							break;
						case 5:
							sizeText.setText("User");
							break;
						default:
							break;

						}
					}
				});
				AlertDialog alertDialog = builder.create();
				alertDialog.show();

				break;
			case R.id.savebtn:
				sendBlue();
				break;

			case R.id.changename:
				showChangeNameDialog();
				break;
			}

		}
	};

	/**
	 * Handles the code given to ChangeNameDialog in showChangeNameDialog: the name is stored with
	 * ConfKeyValue and passed to SecurityModuleTools.changeName. Other codes are ignored.
	 */
	public void onActivityResponse(int requestCode, int responseCode, Intent intent) {
		switch (requestCode) {
		case REQUEST_CODE_CHANGE_NAME:
			String name = intent.getStringExtra(ChangeNameDialog.KEY_NAME);
			ConfKeyValue.setBltName(name);
			SecurityModuleTools.newInstance(this).changeName(name);
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes both registrations from onCreate, so neither EventBus events nor broadcasts reach
		// a destroyed activity.
		EventBus.getDefault().unregister(this);
		unregisterReceiver(mBroadcastReceiver);

	}

	@Override
	protected void initTitle() {
		super.initTitle();
		TextView titleText = (TextView) findViewById(R.id.title_text);
		// The title text is fixed here.
		titleText.setText("Dealer Settings");
	}
}
