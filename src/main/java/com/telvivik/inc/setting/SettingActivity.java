/*
 * Runs a settings screen for a Bluetooth LE device. The settings live in infoList, where the index
 * picks the setting (0 to 17). The screen shows them in checkboxes, text views and seek bars, and
 * exchanges them with the device as 14-byte frames on CHAR_UUID. On start it loads the list from
 * the launching intent or builds defaults, draws it with refreshData and asks the device for its
 * settings with readC2Data; the reply comes through EventBus, is gated by isLoadC2, moved to the
 * main thread by mhandler and decoded by receiverDataContent. Edits come from checkbox listeners,
 * seek bars and SetInfoModifyActivity results, and sendBlue encodes the list with
 * getUserCommandData and writes it. A broadcast can replace the settings and push them at once,
 * and a hidden title-tap popup sends LED on and off frames on CHAR_UUID1.
 */
package com.telvivik.inc.setting;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.Request;
import com.android.volley.Response;
import com.telvivik.inc.R;
import com.telvivik.inc.application.AppConfig;
import com.telvivik.inc.application.ConfKeyValue;
import com.telvivik.inc.application.MyApplication;
import com.telvivik.inc.base.BaseActivity;
import com.telvivik.inc.base.Commands;
import com.telvivik.inc.bean.DataEvent;
import com.telvivik.inc.main.StandActivity;
import com.telvivik.inc.request.BaseRequest;
import com.telvivik.inc.request.ObjectRequets;
import com.telvivik.inc.response.DrviceInfoResponse;
import com.telvivik.inc.response.ObjectResponse;
import com.telvivik.inc.struts.CommandType;
import com.telvivik.inc.struts.DeviceSetInfo;
import com.telvivik.inc.utils.JsonStringRequest;
import com.telvivik.inc.utils.SecurityModuleTools;
import com.telvivik.inc.utils.StringUtil;
import com.telvivik.inc.utils.ToastUtil;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * TargetApi only tells lint that the GATT calls here need API 18. It does not check the version at
 * run time.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class SettingActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener,
        View.OnClickListener, com.yongse.android.ble.module.base.Module.Callback {
    /**
     * Action that mBroadcastReceiver listens for; a sender must use this exact string.
     */
    public static final String ACTION_NAME = "com.yuyangking.activity.SetInfoActivity";

    /**
     * GATT service that holds both characteristics. Every read and write looks it up on
     * SecurityModuleTools.mGatt and does nothing when the device lacks it.
     */
    private static UUID SERVICE_UUID = UUID.fromString("0F557A00-A37D-E411-BEDB-50ED7800A5A5");
    /**
     * Characteristic for settings frames and for the data search, init and version commands;
     * enableNotification turns on its notifications.
     */
    private static UUID CHAR_UUID = UUID.fromString("0F557A01-A37D-E411-BEDB-50ED7800A5A5");
    /**
     * Characteristic for the nine-byte LED frames built by getColorByte and getColorStatus.
     */
    private static UUID CHAR_UUID1 = UUID.fromString("0F557A02-A37D-E411-BEDB-50ED7800A5A5");

    private TextView unitsText, speedlimitText, softstartText, batteryclText, phaseclText, hallsensorpaText, modelText;
    private TextView highaccelerationText, lowaccelerationText, overspeedText, forwardreverseText, reversespeedlimitText, ebsbrakesText, undervtText;
    private CheckBox turboCheck, offroadCheck, ecoCheck, motorlockCheck, autocruiseCheck, manualcruiseCheck, adjustacCheck;
    private CheckBox speednotificationCheck, restoreCheck;
    /**
     * highaccelerationSeek writes entry 1's hard start and lowaccelerationSeek writes entry 17's
     * soft start, through listeners set in initView.
     */
    private SeekBar highaccelerationSeek, lowaccelerationSeek, reversespeedlimitSeek, speedlimitSeek;
    private Button savebtn, calibrationbtn;

    private EditText sizeText;

    /**
     * Settings by index: 0 boost/turbo, 1 hard start/off-road, 2 power save/eco, 3
     * anti-theft/motor lock, 4 auto cruise, 5 manual cruise, 6 speed limit, 7 speeding, 8
     * rotation, 9 reverse speed, 10 EBS brake, 11 maxA, 12 maxPahaseA, 13 holzer, 14
     * curveS/adjust, 15 undervoltage, 16 init/restore, 17 soft start. Encoding and decoding read
     * every index without a null check, so they need all 18 entries.
     */
    private List<DeviceSetInfo> infoList = new ArrayList<DeviceSetInfo>();
    /**
     * Stand values saved under TAG_STAND_VALUE, in the same order as the first five sizeArray
     * items: choosing item 1 (10'') saves "130". initData fills it.
     */
    private List<String> list = new ArrayList<String>();
    /**
     * Items of the size dialog. initView swaps in a six-item copy ending in "User" when the saved
     * value matches no preset.
     */
    private String[] sizeArray = new String[]{"6''", "10''", "16''", "17''", "21''"};
    /**
     * Every send path sets it false; receiverBLEVersionData passes a reply on only while it is
     * true.
     */
    private boolean isSearchPwd = false;
    /**
     * True while a settings reply is awaited. sendBlue and the restore path set it,
     * receiverDataContent clears it, and onResume reads it.
     */
    private boolean isReceiveData = true;
    /**
     * Read from the TAG_DEMO_TEST intent extra; only onResume uses it.
     */
    private boolean IsDemoTest = false;
    /**
     * Set when the init command is sent and cleared on its reply or on a timeout, so dealTimeOut
     * can tell an init timeout from a save timeout.
     */
    private boolean isInitData = false;
    private boolean isSendInitData = false;
    /**
     * Last popup shown; onPopupClick dismisses it before acting.
     */
    private PopupWindow popup;
    private LinearLayout overspeedlayout, forwardlayout, ebsbrakelayout,
            batterylayout, phalimitlayout, hallsensorlayout, undervoltagelayout;
    private RelativeLayout speedlimitlayout, reverlimitlayout;
    /**
     * Takes a DrviceInfoResponse from the drvicemessage extra and applies it with recovery, which
     * also writes it to the device. The extra must be present, because recovery reads it without a
     * null check.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_NAME)) {
                DrviceInfoResponse mdrviceResponse = (DrviceInfoResponse) intent.getSerializableExtra("drvicemessage");
                recovery(mdrviceResponse);
            }
        }
    };
    /**
     * Gate for settings replies. readC2Data and writeData set it before writing, and
     * onEventMainThread clears it when it passes on the first 0xC2 frame, so each request lets
     * through one reply.
     */
    private boolean isLoadC2 = true;
    /**
     * Created on the main thread, so it runs there. It turns the frame's bytes into 0..255 values,
     * closes any progress dialog left by sendBlue or the restore path, then decodes the settings.
     */
    private Handler mhandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            byte[] frame = (byte[]) msg.obj;
            int[] data = getIntFromByte(frame);

            if (progressDialog != null) {
                cancelProgress();
            }
            receiverDataContent(data);
        }
    };
    /**
     * Click handler for the save and calibration buttons, the units text, the size field and, when
     * initTitle attaches it, the title.
     */
    View.OnClickListener onClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.savebtn:
                    // Sends infoList as it stands, including edits from checkboxes and seek bars
                    // that have not been saved yet.
                    sendBlue();
                    break;
                case R.id.title_text:

                    // startTime is recorded on the first tap only. The popup opens on the 7th tap;
                    // the counter is then reset to 0 and incremented to 1, so each later popup
                    // takes 6 taps.
                    if (totalCount == 0) {
                        startTime = System.currentTimeMillis();
                    } else if (totalCount == 6) {
                        totalCount = 0;

                        View view = getLayoutInflater().inflate(R.layout.popup_showdialog, null);
                        popup = new PopupWindow(view, LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);

                        TextView open = (TextView) view.findViewById(R.id.openled);
                        TextView close = (TextView) view.findViewById(R.id.closeled);
                        TextView cancle = (TextView) view.findViewById(R.id.cancle);

                        open.setOnClickListener(onPopupClick);
                        close.setOnClickListener(onPopupClick);
                        cancle.setOnClickListener(onPopupClick);
                        // The popup is centred over the tapped view, and each of its three items
                        // dismisses it through onPopupClick.
                        popup.showAtLocation(v, Gravity.CENTER, 0, 0);
                    }
                    totalCount++;
                    break;

                case R.id.text_units:
                    // Toggles the unit, saving "1" for Mile and "0" for Km; initView shows Km only
                    // for a saved "0".
                    if (unitsText.getText().toString().trim().equals("Km")) {
                        unitsText.setText("Mile");
                        ConfKeyValue.setUnit("1");
                    } else {
                        unitsText.setText("Km");
                        ConfKeyValue.setUnit("0");
                    }
                    break;

                case R.id.calibrationbtn:
                    Intent cali = new Intent(SettingActivity.this, StandActivity.class);
                    startActivity(cali);
                    break;
                case R.id.text_size:
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            SettingActivity.this);
                    builder.setTitle("select a size");
                    // which is the item's position in sizeArray. Positions 0 to 4 save the
                    // matching preset from list, so initData must have filled it. Position 5
                    // exists only in the six-item array; it changes the text but saves nothing.
                    builder.setItems(sizeArray, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    sizeText.setText("6''");
                                    AppConfig.put("TAG_STAND_VALUE", list.get(0));
                                    break;
                                case 1:
                                    sizeText.setText("10''");
                                    AppConfig.put("TAG_STAND_VALUE", list.get(1));
                                    break;

                                case 2:
                                    sizeText.setText("16''");
                                    AppConfig.put("TAG_STAND_VALUE", list.get(2));
                                    break;
                                case 3:
                                    sizeText.setText("17''");
                                    AppConfig.put("TAG_STAND_VALUE", list.get(3));
                                    break;
                                case 4:
                                    sizeText.setText("21''");
                                    AppConfig.put("TAG_STAND_VALUE", list.get(4));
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
                default:
                    break;
            }
        }
    };
    /**
     * Counts title taps for the hidden popup; see the title_text case above.
     */
    private int totalCount = 0;
    private long startTime = 0;
    /**
     * Handles the popup items; every item, cancel included, dismisses the popup first.
     */
    View.OnClickListener onPopupClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (popup != null) {
                popup.dismiss();
            }
            switch (v.getId()) {
                case R.id.openled:
                    // Turning on sends a status frame of nine 0xFE bytes, which getColorStatus
                    // builds from "fefefe" with type 1.
                    ConfKeyValue.setSetLed("1");
                    sendLEDStatus("fefefe", 1);
                    break;
                case R.id.closeled:
                    // Turning off clears three saved LED settings, writes an all-zero colour
                    // frame, then sends a status frame of nine 0xFD bytes.
                    ConfKeyValue.setSetLed("0");
                    ConfKeyValue.setIsOpenLed("0");
                    ConfKeyValue.setFlash("");
                    closeLED();
                    try {
                        // The 200 ms pause separates two writes on CHAR_UUID1. An Android GATT
                        // client accepts one pending operation at a time, so a second write issued
                        // at once can be refused.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    sendLEDStatus("fdfdfd", 0);
                    break;
            }
        }
    };
    /**
     * Runs readC2Data when posted to a handler.
     */
    Runnable runn = new Runnable() {

        @Override
        public void run() {
            readC2Data();
        }
    };
    /**
     * Main-thread handler keyed by msg.what. Code 1 decodes a version reply held in msg.obj as
     * bytes, 2 sends the version request, and other codes are ignored.
     */
    private Handler mhand = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            byte[] b = (byte[]) msg.obj;
            switch (msg.what) {
                case 1:
                    int[] version = getIntFromByte(b);
                    receiveVersion(version);
                    break;
                case 2:
                    readModelData();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        layoutId = R.layout.activity_setting;
        super.onCreate(savedInstanceState);

        MyApplication.getInstance().addActivity(this);
        EventBus.getDefault().register(this);
        // Demo mode stops onResume from setting currentIndex.
        IsDemoTest = getIntent().getBooleanExtra(
                "TAG_DEMO_TEST", false);

        // Order matters. initData fills list before initView checks the saved stand value against
        // it, and initView binds the views before refreshData writes to them. initInfo loads
        // infoList before refreshData fires checkbox listeners that read it.
        initData();
        initView();
        initInfo();
        refreshData();


        // The receiver and EventBus registrations made here are undone in onDestroy. readC2Data
        // runs last; its reply replaces what refreshData drew from the intent or the defaults.
        registerBroadcastReceiver();
        readC2Data();
    }

    /**
     * Stand values for the five preset sizes. Their order must match sizeArray and the switch in
     * initView: 334 is 6'' and 86 is 21''.
     */
    private void initData() {
        list.clear();
        list.add("334");
        list.add("130");
        list.add("135");
        list.add("95");
        list.add("86");
    }

    /**
     * Writes the version request from Commands on CHAR_UUID. It expects SecurityModuleTools.mGatt
     * to be set, and does nothing when the service or characteristic is absent.
     */
    private void readModelData() {
        BluetoothGattService gattService = SecurityModuleTools.mGatt
                .getService(SERVICE_UUID);
        if (gattService != null) {
            BluetoothGattCharacteristic gattChar = gattService
                    .getCharacteristic(CHAR_UUID);
            if (gattChar != null) {
                byte[] b = Commands.createObtainVersionCommand();
                gattChar.setValue(b);
                boolean isSuccess = SecurityModuleTools.mGatt
                        .writeCharacteristic(gattChar);
                System.out.println("Read: " + isSuccess);
            }
        }
    }

    /**
     * Splits a version reply. Value 0 is skipped, 1 to 3 are ASCII text, 4 and 5 are printed as
     * numbers, 6 to 11 are ASCII text, and 12 and 13 are copied too. Fewer than 14 values make
     * arraycopy throw, which the catch turns into a toast. For example, text "ABC", numbers 1 and
     * 2, and text "DEFGHI" give "ABC12DEFGHI".
     */
    private void receiveVersion(int[] dataInt) {
        try {
            // The values are narrowed back to bytes for the text parts; the two numbers are read
            // from dataInt instead, so they print as 0..255.
            byte[] data = new byte[dataInt.length];
            for (int i = 0; i < dataInt.length; i++) {
                data[i] = (byte) dataInt[i];
                Log.d("Version", String.valueOf(data[i]));
            }
            String strVersionData = "";
            String strSerialNumbersData = "";
            String strValue = "";

            byte[] versionData = new byte[3];
            System.arraycopy(data, 1, versionData, 0, versionData.length);
            int[] cycleCountData = new int[2];
            System.arraycopy(dataInt, 4, cycleCountData, 0, cycleCountData.length);
            byte[] typeData = new byte[6];
            System.arraycopy(data, 6, typeData, 0, typeData.length);
            byte[] weekData = new byte[2];
            System.arraycopy(data, 12, weekData, 0, weekData.length);
            strVersionData = new String(versionData, 0, versionData.length, "US-ASCII");
            strSerialNumbersData = new String(typeData, 0, typeData.length, "US-ASCII");
            strValue = String.format("%s%d%d%s", strVersionData, cycleCountData[0],
                    cycleCountData[1], strSerialNumbersData);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.showToast(this, "Version Show Text Exception !!!!!!!!");
        }
    }

    /**
     * Shows strData on a non-null textView, or "Normal" when strData is null or empty. It always
     * returns the empty string.
     */
    public String setData(String strData, TextView textView) {
        if (textView != null) {
            if (strData == null)
                strData = "";

            textView.setText(StringUtil.isEmpty(strData) ? "Normal"
                    : strData);
        }

        return "";
    }

    /**
     * On Android 13 and later the receiver is registered as not exported; before that it takes
     * only broadcasts sent with the app's signature permission. Either way only this app reaches it.
     */
    public void registerBroadcastReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction(ACTION_NAME);
        // 注册广播
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mBroadcastReceiver, myIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBroadcastReceiver, myIntentFilter, getPackageName() + ".permission.SET_INFO", null);
        }
    }

    /**
     * Copies a broadcast DrviceInfoResponse into infoList, then redraws and writes the result to
     * the device. When a switch is off, only its open state changes and the entry keeps its old
     * value fields. Reverse speed, both current limits and undervoltage are copied every time.
     * Every index must exist in infoList.
     */
    public void recovery(DrviceInfoResponse mdrviceResponse) {
        DeviceSetInfo hardStartInfo = getDeviceSetInfo(1);
        if (mdrviceResponse.getHardStart() == 1) {
            hardStartInfo.setOpenstate(1);
            hardStartInfo.setHardstart(mdrviceResponse.getHardStartValue());
        } else {
            hardStartInfo.setOpenstate(0);
        }
        DeviceSetInfo softStartInfo = getDeviceSetInfo(17);
        if (mdrviceResponse.getSoftStart() == 1) {
            softStartInfo.setOpenstate(1);
            softStartInfo.setSoftstart(mdrviceResponse.getSoftStartValue());
        } else {
            softStartInfo.setOpenstate(0);
        }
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
        DeviceSetInfo rotationInfo = getDeviceSetInfo(8);
        // Rotation and holzer have no open state; any value other than 1 maps to 0.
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
        maxPahaseAInfo.setMaxPahaseA(mdrviceResponse.getMaxPhaseLineFlow());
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
        DeviceSetInfo boostPowerInfo = getDeviceSetInfo(0);
        if (mdrviceResponse.getbOOSTSwitch() == 1) {
            boostPowerInfo.setOpenstate(1);
        } else {
            boostPowerInfo.setOpenstate(0);
        }
        DeviceSetInfo underVoltageInfo = getDeviceSetInfo(15);
        underVoltageInfo.setUndervoltage(mdrviceResponse.getAdjustableUndervoltage());
        DeviceSetInfo antiTheftInfo = getDeviceSetInfo(3);
        if (mdrviceResponse.getTheft() == 1) {
            antiTheftInfo.setOpenstate(1);
        } else {
            antiTheftInfo.setOpenstate(0);
        }
        refreshData();
        // Pushes the restored settings at once and shows the save progress until the reply arrives
        // or a failed write closes it.
        sendBlue();
    }

    /**
     * Prints each byte as two upper-case hex digits and a comma: byte -2 prints as "FE," and byte
     * 5 as "05,". The mask makes negative bytes print as 0..255 instead of sign-extended ints.
     */
    public static void printHexString(byte[] b) {
        System.out.println("初始化设置");
        for (int i = 0; i < b.length; i++) {
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            System.out.print(hex.toUpperCase() + ",");
        }
        System.out.println("");
    }

    /**
     * EventBus delivers this on the posting thread; mhandler takes the frame to the main thread.
     * Only the first frame starting with 0xC2 after readC2Data or writeData re-arms isLoadC2 is
     * passed on. Later frames are dropped until the next re-arm. The message must hold at least
     * one byte.
     */
    @Subscribe
    public void onEventMainThread(DataEvent event) {
        byte[] frame = event.getMsg();

        // isLoadC2 is cleared on this thread before the post, so a second 0xC2 frame that arrives
        // before mhandler runs is already dropped.
        if (frame[0] == Commands.c2 && isLoadC2) {
            isLoadC2 = false;
            Message m = mhandler.obtainMessage();
            m.obj = frame;
            mhandler.sendMessage(m);
        }
    }

    /**
     * Asks the device for its current settings. isLoadC2 is set before the write so that a quick
     * reply is not dropped, and cleared again if the write is refused. Without a link it asks
     * nothing.
     */
    public void readC2Data() {
        if (SecurityModuleTools.mGatt == null) return;
        isLoadC2 = true;//设置允许接受数据
        BluetoothGattService gattService = SecurityModuleTools.mGatt
                .getService(SERVICE_UUID);
        if (gattService != null) {
            BluetoothGattCharacteristic gattChar = gattService
                    .getCharacteristic(CHAR_UUID);
            if (gattChar != null) {
                byte[] b = Commands.createDataSearchCommand();
                gattChar.setValue(b);
                boolean isSuccess = SecurityModuleTools.mGatt
                        .writeCharacteristic(gattChar);
                if (!isSuccess) {
                    isLoadC2 = false;
                }
            }
        }
    }

    /**
     * Turns on notifications for CHAR_UUID. setCharacteristicNotification only enables delivery on
     * the phone, so the device sends them only after the standard client characteristic
     * configuration descriptor (0x2902) is written with ENABLE_NOTIFICATION_VALUE. The descriptor
     * is used without a null check, so the characteristic must have one.
     */
    public void enableNotification() {
        if (SecurityModuleTools.mGatt != null) {

            BluetoothGattService gattService = SecurityModuleTools.mGatt
                    .getService(SERVICE_UUID);
            if (gattService != null) {
                BluetoothGattCharacteristic gattChar = gattService
                        .getCharacteristic(CHAR_UUID);
                if (gattChar != null) {
                    BluetoothGattDescriptor descriptor = gattChar
                            .getDescriptor(java.util.UUID
                                    .fromString("00002902-0000-1000-8000-00805f9b34fb"));
                    boolean isSuccess = SecurityModuleTools.mGatt
                            .setCharacteristicNotification(gattChar, true);
                    if (isSuccess) {
                        descriptor
                                .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        boolean isTrue = SecurityModuleTools.mGatt
                                .writeDescriptor(descriptor);
                        if (!isTrue) {
                            System.out.println(" true true");
                        } else
                            System.out.println("false false");
                    }

                }
            }
        }
    }

    /**
     * Sends either the user settings frame (true) or the init command (false) on CHAR_UUID. It
     * re-arms isLoadC2 so that the device's 0xC2 answer reaches receiverDataContent. When mGatt,
     * the service or the characteristic is missing, or the write is refused, no answer will come:
     * isLoadC2 is cleared and the progress closed.
     */
    public void writeData(boolean istrue) {
        isLoadC2 = true;
        boolean isSuccess = false;
        if (SecurityModuleTools.mGatt != null) {
            BluetoothGattService gattService = SecurityModuleTools.mGatt
                    .getService(SERVICE_UUID);
            if (gattService != null) {
                BluetoothGattCharacteristic gattChar = gattService
                        .getCharacteristic(CHAR_UUID);
                if (gattChar != null) {
                    if (istrue) {

                        byte[] b = getUserCommandData();
                        printHexString(b);
                        gattChar.setValue(b);
                    } else {
                        byte[] b = Commands.createDataInitCommand();
                        printHexString(b);
                        gattChar.setValue(b);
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

    /**
     * Maps each signed byte to 0..255: -1 gives (-1 + 256) % 256 = 255, and 0..127 are kept. The
     * result has the same length as the frame.
     */
    private int[] getIntFromByte(byte[] b) {

        Commands.getCommandType(b);
        int[] bParamData = new int[b.length];
        for (int i = 0; i < b.length; i++) {
            if (b[i] < 0) {
                bParamData[i] = ((b[i] + 256) % 256);
            } else {
                bParamData[i] = b[i];
            }
        }

        return bParamData;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBroadcastReceiver);
        EventBus.getDefault().unregister(this);
    }

    /**
     * Draws infoList onto the views and skips any index the list lacks. setChecked and setProgress
     * fire the listeners from initView when a state changes. So the turbo, off-road and eco boxes
     * may untick each other and rewrite their entries, and the soft-start seek rewrites entry 17
     * through its own listener.
     */
    private void refreshData() {
        DeviceSetInfo deviceSetInfo = getDeviceSetInfo(1);
        if (deviceSetInfo != null) {
            if (deviceSetInfo.getOpenstate() == 0) {
                offroadCheck.setChecked(false);
            } else {
                offroadCheck.setChecked(true);
            }
        }

        deviceSetInfo = getDeviceSetInfo(17);
        if (deviceSetInfo != null) {
            if (deviceSetInfo.getOpenstate() == 0) {
                softstartText.setText(R.string.string_close);
            } else {
                softstartText.setText(deviceSetInfo.getSoftstart() + "");
                // A soft start of 14 shows "14" in softstartText; it is then cut to 10 for the
                // entry, the seek bar and lowaccelerationText.
                if (deviceSetInfo.getSoftstart() > 10) {
                    deviceSetInfo.setSoftstart(10);
                }
                lowaccelerationSeek.setProgress(deviceSetInfo.getSoftstart());
                lowaccelerationText.setText(deviceSetInfo.getSoftstart() + "");
            }
        }

        deviceSetInfo = getDeviceSetInfo(7);
        if (deviceSetInfo != null) {
            if (deviceSetInfo.getOpenstate() == 0) {
                overspeedText.setText(R.string.string_close);
            } else {
                // Shows the high and low speeding values as a pair, for example "[20,5]".
                overspeedText.setText(String.format("[%d,%d]", deviceSetInfo.getSpeedingscale(), deviceSetInfo.getSpeedinglowscale()));
            }
        }

        deviceSetInfo = getDeviceSetInfo(8);
        if (deviceSetInfo != null) {
            // Rotation values other than 0 and 1 leave the text unchanged.
            if (deviceSetInfo.getRotation() == 1) {
                forwardreverseText.setText(R.string.set_value_rotation_pos_value);
            } else if (deviceSetInfo.getRotation() == 0) {
                forwardreverseText.setText(R.string.set_value_rotation_back_value);
            }
        }

        deviceSetInfo = getDeviceSetInfo(5);
        if (deviceSetInfo != null) {
            if (deviceSetInfo.getOpenstate() == 0) {
                manualcruiseCheck.setChecked(false);
            } else {
                manualcruiseCheck.setChecked(true);
            }
        }

        deviceSetInfo = getDeviceSetInfo(4);
        if (deviceSetInfo != null) {
            if (deviceSetInfo.getOpenstate() == 0) {
                autocruiseCheck.setChecked(false);
            } else {
                autocruiseCheck.setChecked(true);
            }
        }

        deviceSetInfo = getDeviceSetInfo(6);
        if (deviceSetInfo != null) {
            if (deviceSetInfo.getOpenstate() == 0) {
                speedlimitText.setText(R.string.string_close);
            } else {
                // %% prints a literal percent sign, so 80 shows as "80%".
                speedlimitText.setText(String.format("%d%%", deviceSetInfo.getSpeedlimit()));
            }
        }

        deviceSetInfo = getDeviceSetInfo(9);
        if (deviceSetInfo != null) {
            reversespeedlimitText.setText(String.format("%d%%", deviceSetInfo.getReversespeed()));
        }

        deviceSetInfo = getDeviceSetInfo(10);
        if (deviceSetInfo != null) {
            if (deviceSetInfo.getOpenstate() == 0) {
                ebsbrakesText.setText(R.string.string_close);
            } else {
                ebsbrakesText.setText(String.format("%d", deviceSetInfo.getEbsbrake()));
            }
        }

        deviceSetInfo = getDeviceSetInfo(11);
        if (deviceSetInfo != null) {
            batteryclText.setText(String.format("%d%%", deviceSetInfo.getMaxA()));
        }

        deviceSetInfo = getDeviceSetInfo(12);
        if (deviceSetInfo != null) {
            phaseclText.setText(String.format("%d%%", deviceSetInfo.getMaxPahaseA()));
        }

        deviceSetInfo = getDeviceSetInfo(13);
        if (deviceSetInfo != null) {
            if (deviceSetInfo.getHolzer() == 1) {
                // Holzer 1 shows as 120 and 0 as 60; any other value leaves the text unchanged.
                hallsensorpaText.setText("120");
            } else if (deviceSetInfo.getHolzer() == 0) {
                hallsensorpaText.setText("60");
            }
        }

        deviceSetInfo = getDeviceSetInfo(2);
        if (deviceSetInfo != null) {
            if (deviceSetInfo.getOpenstate() == 0) {
                ecoCheck.setChecked(false);
            } else {
                ecoCheck.setChecked(true);
            }
        }

        deviceSetInfo = getDeviceSetInfo(14);
        if (deviceSetInfo != null) {
            if (deviceSetInfo.getOpenstate() == 0) {
                adjustacCheck.setChecked(false);
            } else {
                adjustacCheck.setChecked(true);
            }
        }

        deviceSetInfo = getDeviceSetInfo(0);
        if (deviceSetInfo != null) {
            if (deviceSetInfo.getOpenstate() == 0) {
                turboCheck.setChecked(false);
            } else {
                turboCheck.setChecked(true);
            }
        }

        deviceSetInfo = getDeviceSetInfo(15);
        if (deviceSetInfo != null) {
            undervtText.setText(String.format("%d", deviceSetInfo.getUndervoltage()));
        }

        deviceSetInfo = getDeviceSetInfo(3);
        if (deviceSetInfo != null) {
            if (deviceSetInfo.getOpenstate() == 0) {
                motorlockCheck.setChecked(false);
            } else {
                motorlockCheck.setChecked(true);
            }
        }
    }

    /**
     * Returns the entry at nIndex, or null when nIndex is negative or past the end of infoList.
     */
    private DeviceSetInfo getDeviceSetInfo(int nIndex) {
        DeviceSetInfo deviceSetInfo = null;
        if (nIndex >= 0 && nIndex < infoList.size()) {
            deviceSetInfo = infoList.get(nIndex);
        }
        return deviceSetInfo;
    }

    /**
     * Binds every view and listener. Checkboxes and settings rows go to this activity, while the
     * buttons, units text and size field go to onClick. speednotificationCheck.setChecked below
     * already reaches onCheckedChanged, which only saves the preference because that box has no
     * infoList index.
     */
    private void initView() {
        unitsText = (TextView) findViewById(R.id.text_units);
        turboCheck = (CheckBox) findViewById(R.id.check_turbo);
        offroadCheck = (CheckBox) findViewById(R.id.check_offroad);
        ecoCheck = (CheckBox) findViewById(R.id.check_eco);
        motorlockCheck = (CheckBox) findViewById(R.id.check_motorlock);
        autocruiseCheck = (CheckBox) findViewById(R.id.check_autocruise);
        manualcruiseCheck = (CheckBox) findViewById(R.id.check_manualcruise);

        speedlimitText = (TextView) findViewById(R.id.text_speedlimit);
        speedlimitSeek = (SeekBar) findViewById(R.id.seek_speedlimit);
        highaccelerationText = (TextView) findViewById(R.id.text_highacceleration);
        highaccelerationSeek = (SeekBar) findViewById(R.id.seek_highacceleration);
        lowaccelerationText = (TextView) findViewById(R.id.text_lowacceleration);
        lowaccelerationSeek = (SeekBar) findViewById(R.id.seek_lowacceleration);
        overspeedText = (TextView) findViewById(R.id.text_overspeed);
        forwardreverseText = (TextView) findViewById(R.id.text_reverse);
        reversespeedlimitText = (TextView) findViewById(R.id.text_reversespeedlimit);
        reversespeedlimitSeek = (SeekBar) findViewById(R.id.seek_reversespeedlimit);
        ebsbrakesText = (TextView) findViewById(R.id.text_ebsbrakes);
        batteryclText = (TextView) findViewById(R.id.text_battery);
        phaseclText = (TextView) findViewById(R.id.text_phase);
        hallsensorpaText = (TextView) findViewById(R.id.text_hall);
        adjustacCheck = (CheckBox) findViewById(R.id.check_adjust);
        undervtText = (TextView) findViewById(R.id.text_under);
        speednotificationCheck = (CheckBox) findViewById(R.id.check_speednotification);

        restoreCheck = (CheckBox) findViewById(R.id.check_restore);
        savebtn = (Button) findViewById(R.id.savebtn);
        calibrationbtn = (Button) findViewById(R.id.calibrationbtn);
        overspeedlayout = (LinearLayout) findViewById(R.id.layout_overspeed);
        forwardlayout = (LinearLayout) findViewById(R.id.layout_forward);
        speedlimitlayout = (RelativeLayout) findViewById(R.id.layout_speedlimit);
        reverlimitlayout = (RelativeLayout) findViewById(R.id.layout_reverlimit);
        ebsbrakelayout = (LinearLayout) findViewById(R.id.layout_ebs);
        batterylayout = (LinearLayout) findViewById(R.id.layout_battery);
        phalimitlayout = (LinearLayout) findViewById(R.id.layout_phalimit);
        hallsensorlayout = (LinearLayout) findViewById(R.id.layout_hallsensor);
        undervoltagelayout = (LinearLayout) findViewById(R.id.layout_undervoltage);
        softstartText = (TextView) findViewById(R.id.text_softstart);
        modelText = (TextView) findViewById(R.id.text_model);
        sizeText = (EditText) findViewById(R.id.text_size);
        savebtn.setOnClickListener(onClick);
        calibrationbtn.setOnClickListener(onClick);
        unitsText.setOnClickListener(onClick);
        turboCheck.setOnCheckedChangeListener(this);
        offroadCheck.setOnCheckedChangeListener(this);
        ecoCheck.setOnCheckedChangeListener(this);
        motorlockCheck.setOnCheckedChangeListener(this);
        autocruiseCheck.setOnCheckedChangeListener(this);
        manualcruiseCheck.setOnCheckedChangeListener(this);
        speednotificationCheck.setOnCheckedChangeListener(this);
        restoreCheck.setOnCheckedChangeListener(this);
        adjustacCheck.setOnCheckedChangeListener(this);
        overspeedlayout.setOnClickListener(this);
        forwardlayout.setOnClickListener(this);
        speedlimitlayout.setOnClickListener(this);
        reverlimitlayout.setOnClickListener(this);
        ebsbrakelayout.setOnClickListener(this);
        batterylayout.setOnClickListener(this);
        phalimitlayout.setOnClickListener(this);
        hallsensorlayout.setOnClickListener(this);
        undervoltagelayout.setOnClickListener(this);
        softstartText.setOnClickListener(this);
        String unit = ConfKeyValue.getUnit();
        // Only a saved "0" shows Km; any other value, or none, shows Mile.
        if ("0".equals(unit)) {
            unitsText.setText("Km");
        } else {
            unitsText.setText("Mile");
        }
        String notification = ConfKeyValue.getSpeedNotification();
        // Speed notification counts as on when the saved value is "1" or empty.
        if ("1".equals(notification) || StringUtil.isEmpty(notification)) {
            speednotificationCheck.setChecked(true);
        } else {
            speednotificationCheck.setChecked(false);
        }
        highaccelerationSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                System.out.println("highaccelerationSeek");
                highaccelerationText.setText(String.valueOf(progress));
                DeviceSetInfo deviceSetInfo = getDeviceSetInfo(1);
                deviceSetInfo.setHardstart(progress);
            }
        });

        lowaccelerationSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                lowaccelerationText.setText(String.valueOf(progress));
                System.out.println("lowaccelerationSeek");
                DeviceSetInfo softStartInfo = getDeviceSetInfo(17);
                // Moving soft start to 0 switches it off; any other value switches it on with that
                // value.
                if (progress == 0) {
                    softStartInfo.setOpenstate(0);
                } else {
                    softStartInfo.setOpenstate(1);
                }
                softStartInfo.setSoftstart(progress);
            }
        });

        // The saved stand value picks the size text and must parse as an int, or parseInt throws.
        // A value that matches no preset shows "User", and no saved value shows "10".
        String value = AppConfig.get("TAG_STAND_VALUE");
        if (!StringUtil.isEmpty(value)) {
            int v = Integer.parseInt(value);

            switch (v) {
                case 334:
                    sizeText.setText("6''");
                    break;
                case 130:
                    sizeText.setText("10''");
                    break;
                case 135:
                    sizeText.setText("16''");
                    break;
                case 95:
                    sizeText.setText("17''");
                    break;
                case 86:
                    sizeText.setText("21''");
                    break;
                default:
                    sizeText.setText("User");
                    break;
            }
        } else {
            sizeText.setText("10");
        }
        // The six-item array with "User" is used only when a saved value is not a preset; with no
        // saved value, sizeArray keeps its five items.
        if (!StringUtil.isEmpty(value)) {
            if (!list.contains(value)) {
                sizeArray = new String[]{"6''", "10''", "16''", "17''", "21''", "User"};
            } else {
                sizeArray = new String[]{"6''", "10''", "16''", "17''", "21''"};
            }
        }

        sizeText.setOnClickListener(onClick);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int nIndex = -1;
        DeviceSetInfo deviceSetInfo = null;

        switch (buttonView.getId()) {
            case R.id.check_turbo:
                nIndex = 0;
                break;
            case R.id.check_offroad:
                nIndex = 1;
                break;
            case R.id.check_eco:
                nIndex = 2;
                break;
            case R.id.check_motorlock:
                nIndex = 3;
                break;
            case R.id.check_autocruise:
                nIndex = 4;
                break;
            case R.id.check_manualcruise:
                nIndex = 5;
                break;
            case R.id.check_adjust:
                nIndex = 14;
                break;
            case R.id.check_restore:
                nIndex = 16;
                if (isChecked) {
                    onAlertDlg(getString(R.string.alert_content_init),
                            16);
                }
                break;
            case R.id.check_speednotification:
                if (isChecked) {
                    ConfKeyValue.setSpeedNotification("1");
                } else {
                    ConfKeyValue.setSpeedNotification("0");
                }
                break;

            default:
                break;
        }

        if (nIndex != -1) {
            deviceSetInfo = getDeviceSetInfo(nIndex);
        }
        if (deviceSetInfo != null) {
            deviceSetInfo.setOpenstate(isChecked ? 1 : 0);
        }

        // The entry is removed and put back at the same index, so the list keeps its order.
        // Ticking turbo unticks off-road and eco, whose callbacks run first; off-road sets the
        // hard-start seek to 0. The final setProgress(10) comes last, so entry 1's hard start ends
        // at 10.
        if (buttonView.getId() == R.id.check_turbo) {
            infoList.remove(0);
            infoList.add(0, deviceSetInfo);
            if (isChecked) {
                offroadCheck.setChecked(false);
                ecoCheck.setChecked(false);
                highaccelerationSeek.setProgress(10);
            } else {
                highaccelerationSeek.setProgress(0);
            }
        }
        // Ticking eco unticks off-road and turbo. Each of those, if it was ticked, resets the
        // hard-start seek to 0 through its own branch.
        if (buttonView.getId() == R.id.check_eco) {
            infoList.remove(2);
            infoList.add(2, deviceSetInfo);
            if (isChecked) {
                offroadCheck.setChecked(false);
                turboCheck.setChecked(false);
            }
        }
        // Ticking off-road leaves hard start at 5 once turbo and eco are unticked. Unticking
        // either turbo or off-road sets it to 0.
        if (buttonView.getId() == R.id.check_offroad) {
            infoList.remove(1);
            infoList.add(1, deviceSetInfo);
            if (isChecked) {
                turboCheck.setChecked(false);
                ecoCheck.setChecked(false);
                highaccelerationSeek.setProgress(5);
            } else {
                highaccelerationSeek.setProgress(0);
            }
        }
    }

    /**
     * Loads infoList from the TAG_SET_LIST JSON extra. A missing extra makes parseArray return
     * null, which becomes an empty list. A non-empty list is kept as given, whatever its length.
     * Only an empty list gets the 18 defaults, added at 0 to 17 in order: every switch off,
     * rotation 1, reverse speed 10, both current limits 50, holzer 1 and undervoltage 42.
     */
    private void initInfo() {
        infoList = JSONObject.parseArray(
                getIntent().getStringExtra("TAG_SET_LIST"),
                DeviceSetInfo.class);

        if (infoList == null) {
            infoList = new ArrayList<DeviceSetInfo>();
        }

        if (infoList.size() <= 0) {
            // 初始化
            DeviceSetInfo boostPowerInfo = new DeviceSetInfo();
            boostPowerInfo.setName(getString(R.string.set_lable_boostpower_value));
            boostPowerInfo.setOpenstate(0);
            infoList.add(0, boostPowerInfo);

            DeviceSetInfo hardStartInfo = new DeviceSetInfo();
            hardStartInfo.setName(getString(R.string.set_lable_hardstart_value));
            hardStartInfo.setOpenstate(0);
            infoList.add(1, hardStartInfo);

            DeviceSetInfo powerSaveInfo = new DeviceSetInfo();
            powerSaveInfo.setName(getString(R.string.set_lable_powersave_value));
            powerSaveInfo.setOpenstate(0);
            infoList.add(2, powerSaveInfo);

            DeviceSetInfo antiTheftInfo = new DeviceSetInfo();
            antiTheftInfo.setName(getString(R.string.set_lable_antitheft_value));
            antiTheftInfo.setOpenstate(0);
            infoList.add(3, antiTheftInfo);

            DeviceSetInfo autoCruiseInfo = new DeviceSetInfo();
            autoCruiseInfo.setName(getString(R.string.set_lable_autocruise_value));
            autoCruiseInfo.setOpenstate(0);
            infoList.add(4, autoCruiseInfo);

            DeviceSetInfo handCruiseInfo = new DeviceSetInfo();
            handCruiseInfo.setName(getString(R.string.set_lable_handcruise_value));
            handCruiseInfo.setOpenstate(0);
            infoList.add(5, handCruiseInfo);

            DeviceSetInfo speedLimitInfo = new DeviceSetInfo();
            speedLimitInfo.setName(getString(R.string.set_lable_speedlimit_value));
            speedLimitInfo.setOpenstate(0);
            infoList.add(6, speedLimitInfo);

            DeviceSetInfo speedingInfo = new DeviceSetInfo();
            speedingInfo.setName(getString(R.string.set_lable_speeding_value));
            speedingInfo.setOpenstate(0);
            infoList.add(7, speedingInfo);

            DeviceSetInfo rotationInfo = new DeviceSetInfo();
            rotationInfo.setName(getString(R.string.set_lable_rotation_value));
            rotationInfo.setRotation(1);
            infoList.add(8, rotationInfo);

            DeviceSetInfo reverseSpeedInfo = new DeviceSetInfo();
            reverseSpeedInfo.setName(getString(R.string.set_lable_reversespeed_value));
            reverseSpeedInfo.setReversespeed(10);
            infoList.add(9, reverseSpeedInfo);

            DeviceSetInfo ebsBrakeInfo = new DeviceSetInfo();
            ebsBrakeInfo.setName(getString(R.string.set_lable_ebsbrake_value));
            ebsBrakeInfo.setOpenstate(0);
            infoList.add(10, ebsBrakeInfo);

            DeviceSetInfo maxAInfo = new DeviceSetInfo();
            maxAInfo.setName(getString(R.string.set_lable_maxA_value));
            maxAInfo.setMaxA(50);
            infoList.add(11, maxAInfo);

            DeviceSetInfo maxPahaseAInfo = new DeviceSetInfo();
            maxPahaseAInfo.setName(getString(R.string.set_lable_maxphaseA_value));
            maxPahaseAInfo.setMaxPahaseA(50);
            infoList.add(12, maxPahaseAInfo);

            DeviceSetInfo holzerInfo = new DeviceSetInfo();
            holzerInfo.setName(getString(R.string.set_lable_holzer_value));
            holzerInfo.setHolzer(1);
            infoList.add(13, holzerInfo);

            DeviceSetInfo curveSInfo = new DeviceSetInfo();
            curveSInfo.setName(getString(R.string.set_lable_curveS_value));
            curveSInfo.setOpenstate(0);
            infoList.add(14, curveSInfo);

            DeviceSetInfo underVoltageInfo = new DeviceSetInfo();
            underVoltageInfo.setName(getString(R.string.set_lable_undervoltage_value));
            underVoltageInfo.setUndervoltage(42);
            infoList.add(15, underVoltageInfo);

            DeviceSetInfo initInfo = new DeviceSetInfo();
            initInfo.setName(getString(R.string.set_lable_init_value));
            initInfo.setOpenstate(0);
            infoList.add(16, initInfo);

            DeviceSetInfo softStartInfo = new DeviceSetInfo();
            softStartInfo.setName(getString(R.string.set_lable_softstart_value));
            softStartInfo.setOpenstate(0);
            infoList.add(17, softStartInfo);
        }

    }

    /**
     * Writes a frame whose six colour bytes are all zero, with type 0, on CHAR_UUID1; isclose
     * false is what zeroes the colour.
     */
    private void closeLED() {
        writeLedColor("000000", (byte) 0, false);
    }

    /**
     * Skips an empty colour; otherwise writes getColorByte's frame on CHAR_UUID1. It expects
     * SecurityModuleTools.mGatt to be set and ignores whether the write was accepted.
     */
    private void writeLedColor(String color, byte type, boolean isclose) {
        if (StringUtil.isEmpty(color)) return;

        BluetoothGattService gattService = SecurityModuleTools.mGatt.getService(SERVICE_UUID);
        if (gattService != null) {
            BluetoothGattCharacteristic gattChar = gattService.getCharacteristic(CHAR_UUID1);
            if (gattChar != null) {
                byte[] colorbyte = getColorByte(color, type, isclose);
                gattChar.setValue(colorbyte);
                SecurityModuleTools.mGatt.writeCharacteristic(gattChar);
            }
        }
    }

    /**
     * Builds a nine-byte frame: red, red, green, green, blue, blue, 0, 0, type. The masks drop
     * alpha, so "ff8000" with isclose true and type 2 gives FF FF 80 80 00 00 00 00 02. With
     * isclose false the colour bytes are all 0. Text that is not a colour makes parseColor throw.
     */
    public byte[] getColorByte(String currentColor, byte type, boolean isclose) {
        byte[] b = new byte[9];
        int color = Color.parseColor("#" + currentColor);
        int nRed = (0x00FF0000 & color) >> 16;
        int nGreen = (0x0000FF00 & color) >> 8;
        int nBlue = (0x000000FF & color);
        byte[] c = new byte[]{(byte) (nRed & 0xFF), (byte) nRed,
                (byte) (nGreen & 0xFF), (byte) nGreen, (byte) (nBlue & 0xFF),
                (byte) nBlue};
        if (!isclose) {
            for (int i = 0; i < c.length; i++) {
                c[i] = 0;

            }
        }

        System.arraycopy(c, 0, b, 0, 6);
        b[6] = 0;
        b[7] = 0;
        b[8] = type;
        printHexString(b);
        return b;
    }

    /**
     * Writes getColorStatus's frame on CHAR_UUID1 and returns whether the write was accepted. It
     * returns false for an empty colour or a missing service or characteristic, and expects
     * SecurityModuleTools.mGatt to be set.
     */
    public static boolean sendLEDStatus(String currentColor, int type) {
        if (StringUtil.isEmpty(currentColor))
            return false;

        boolean isSuccess = false;
        BluetoothGattService gattService = SecurityModuleTools.mGatt
                .getService(SERVICE_UUID);
        if (gattService != null) {
            BluetoothGattCharacteristic gattChar = gattService
                    .getCharacteristic(CHAR_UUID1);
            if (gattChar != null) {
                byte[] colorbyte = getColorStatus(currentColor, type);
                gattChar.setValue(colorbyte);
                isSuccess = SecurityModuleTools.mGatt
                        .writeCharacteristic(gattChar);

            }
        }
        return isSuccess;
    }

    /**
     * Uses getColorByte's colour layout, then three marker bytes: 0xFD for type 0, 0xFE for type
     * 1, and 0 for any other type. "fefefe" with type 1 gives nine 0xFE bytes.
     */
    private static byte[] getColorStatus(String currentColor, int type) {
        int color = Color.parseColor("#" + currentColor);
        int nRed = (0x00FF0000 & color) >> 16;
        int nGreen = (0x0000FF00 & color) >> 8;
        int nBlue = 0X000000FF & color;
        byte[] ledBytes = new byte[9];
        ledBytes[0] = (byte) (nRed);
        ledBytes[1] = (byte) (nRed);
        ledBytes[2] = (byte) (nGreen);
        ledBytes[3] = (byte) (nGreen);
        ledBytes[4] = (byte) (nBlue);
        ledBytes[5] = (byte) (nBlue);
        switch (type) {
            case 0:
                ledBytes[6] = (byte) 0xfd;
                ledBytes[7] = (byte) 0xfd;
                ledBytes[8] = (byte) 0xfd;
                break;
            case 1:
                ledBytes[6] = (byte) 0xfe;
                ledBytes[7] = (byte) 0xfe;
                ledBytes[8] = (byte) 0xfe;
                break;
            default:
                break;
        }
        return ledBytes;
    }

    @Override
    protected void initTitle() {
        super.initTitle();

        TextView text = (TextView) findViewById(R.id.title_text);

        text.setText("Settings");

        // The hidden-popup tap handler is attached unless the saved ShowLed value is "0"; an unset
        // value still attaches it.
        String sled = ConfKeyValue.getShowLed();
        if (!"0".equals(sled)) {
            text.setOnClickListener(onClick);
        }

    }

    /**
     * Builds a two-level JSON request. The BaseRequest, holding the device address and phone, is
     * serialised to a string and set as the object of an ObjectRequets that carries commandid.
     * With no saved current address, a fixed default address is sent.
     */
    public String setCommPage(int commandid) {
        ObjectRequets objrequest = new ObjectRequets();

        BaseRequest baseRequest = new BaseRequest();
        if (!StringUtil.isEmpty(AppConfig.get("KEY_CURR_ADDRESS"))) {
            baseRequest.setDrvice(AppConfig.get("KEY_CURR_ADDRESS"));
        } else {
            baseRequest.setDrvice("00:01:01:01:01:01");
        }
        baseRequest.setPhone(ConfKeyValue.getPhone());
        objrequest.setCommandId(commandid);
        objrequest.setObject(JSON.toJSONString(baseRequest));
        return JSON.toJSONString(objrequest);
    }

    protected void onAlertEdit(String strHint, int nFlag) {

    }

    @Override
    public void onAlertOk(int nFlag) {
        super.onAlertOk(nFlag);
        switch (nFlag) {
            case 16:
                onAlertDlg(getString(R.string.alert_content_init_again), 17);
                break;
            case 17:
                isSearchPwd = false;
                showProgress(getString(R.string.progress_send_savedata));
                // Restore also resets the display unit to Km, both saved and shown.
                ConfKeyValue.setUnit("0");
                unitsText.setText("Km");
                isSendInitData = false;
                isReceiveData = true;
                isInitData = true;
                writeData(false);
                break;
            default:
                break;

        }
    }

    @Override
    public void onAlertCancel(int nFlag) {
        super.onAlertCancel(nFlag);
        // Restore cancelled at either confirmation: untick it, which turns entry 16 off.
        if (nFlag == 16 || nFlag == 17) {
            restoreCheck.setChecked(false);
        }
    }

    @Override
    public void onClick(View v) {
        int nTag = -1;
        switch (v.getId()) {
            case R.id.layout_overspeed:
                nTag = 7;
                break;
            case R.id.layout_speedlimit:
                nTag = 6;
                break;
            case R.id.text_softstart:
                nTag = 17;
                break;
            case R.id.layout_forward:
                nTag = 8;
                break;
            case R.id.layout_reverlimit:
                nTag = 9;
                break;
            case R.id.layout_ebs:
                nTag = 10;
                break;
            case R.id.layout_battery:
                nTag = 11;

                break;
            case R.id.layout_phalimit:
                nTag = 12;

                break;
            case R.id.layout_hallsensor:
                nTag = 13;
                break;
            case R.id.layout_undervoltage:
                nTag = 15;
                break;
            case R.id.leftBtn:
                finish();
                break;
            default:
                break;

        }

        if (nTag != -1) {
            Intent intent = new Intent();
            intent.setClass(this, SetInfoModifyActivity.class);
            intent.putExtra("TAG_SET_FLAG", nTag);

            DeviceSetInfo deviceSetInfo = getDeviceSetInfo(nTag);
            if (deviceSetInfo != null) {
                intent.putExtra("TAG_TITLE_NAME",
                        deviceSetInfo.getName());
                Bundle bundle = new Bundle();
                bundle.putString("TAG_OBJ", deviceSetInfo.toString());
                intent.putExtras(bundle);

            }
            // The activity starts even when the entry is missing, only without the name and object
            // extras.
            startActivityForResult(intent, nTag);
        }

    }

    /**
     * Clears isSearchPwd, shows the save progress, marks a reply as awaited and writes the current
     * infoList. When the write fails, writeData closes the progress at once.
     */
    public void sendBlue() {
        isSearchPwd = false;
        showProgress(getString(R.string.progress_send_savedata));
        isReceiveData = true;
        writeData(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code, not the request code, picks the entry, so SetInfoModifyActivity must
        // return the index it edited. A code outside the list, or a TAG_OBJ that parses to null,
        // leaves infoList unchanged. Otherwise the parsed object replaces the entry and the screen
        // is redrawn; nothing is sent until save.
        if (data != null) {
            DeviceSetInfo deviceSetInfo = getDeviceSetInfo(resultCode);
            if (deviceSetInfo != null) {
                DeviceSetInfo newDeviceSetInfo = JSONObject.parseObject(
                        data.getStringExtra("TAG_OBJ"),
                        DeviceSetInfo.class);
                if (newDeviceSetInfo != null) {
                    infoList.remove(resultCode);
                    infoList.add(resultCode, newDeviceSetInfo);
                    refreshData();
                }

            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While a reply is still awaited outside demo mode, resets the base class's currentIndex
        // to 1.
        if (isReceiveData && !IsDemoTest) {
            currentIndex = 1;
        }
    }

    @Override
    public String receiverBLEVersionData(int[] data) {
        if (!isSearchPwd) {
            return "";
        }
        isSearchPwd = false;
        showProgress(getString(R.string.progress_send_savedata));
        return super.receiverBLEVersionData(data);
    }

    /**
     * Decodes a reply that getIntFromByte has already turned into values 0..255. Only a frame of
     * exactly 14 values is applied. Any other length still clears isInitData and isReceiveData but
     * leaves infoList as it was. Bit positions and conversions must match getUserCommandData.
     */
    private void receiverDataContent(int[] data) {
        if (isInitData) {
            isInitData = false;
        }
        isReceiveData = false;
        if (data.length == 14) {
            // Unticking restore first sets entry 16 off through onCheckedChanged; the flag decoded
            // from s13 bit 0x01 below then overwrites it.
            restoreCheck.setChecked(false);
            int s12 = data[12];
            int s13 = data[13];
            DeviceSetInfo hardStartInfo = getDeviceSetInfo(1);
            hardStartInfo.setHardstart(data[1]);
            hardStartInfo.setOpenstate((s12 & 0x80) > 0 ? 1 : 0);
            DeviceSetInfo softStartInfo = getDeviceSetInfo(17);

            softStartInfo.setSoftstart(data[2]);
            softStartInfo.setOpenstate((s12 & 0x40) > 0 ? 1 : 0);
            DeviceSetInfo speedingInfo = getDeviceSetInfo(7);
            // data[3] = 40 gives (70 - 40) / 2 + 5 = 20; integer division makes 41 give 19.
            speedingInfo.setSpeedingscale((70 - data[3]) / 2 + 5);
            speedingInfo.setSpeedinglowscale(data[4]);
            speedingInfo.setOpenstate((s12 & 0x20) > 0 ? 1 : 0);
            DeviceSetInfo rotationInfo = getDeviceSetInfo(8);
            rotationInfo.setRotation((s12 & 0x10) > 0 ? 1 : 0);
            DeviceSetInfo handCruiseInfo = getDeviceSetInfo(5);
            handCruiseInfo.setOpenstate((s12 & 0x08) > 0 ? 1 : 0);
            DeviceSetInfo autoCruiseInfo = getDeviceSetInfo(4);
            autoCruiseInfo.setOpenstate((s12 & 0x04) > 0 ? 1 : 0);
            DeviceSetInfo speedLimitInfo = getDeviceSetInfo(6);
            speedLimitInfo.setSpeedlimit(data[5]);
            speedLimitInfo.setOpenstate((s12 & 0x02) > 0 ? 1 : 0);
            DeviceSetInfo reverseSpeedInfo = getDeviceSetInfo(9);
            reverseSpeedInfo.setReversespeed(data[6]);
            DeviceSetInfo ebsBrakeInfo = getDeviceSetInfo(10);
            ebsBrakeInfo.setEbsbrake(data[7]);
            ebsBrakeInfo.setOpenstate((s12 & 0x01) > 0 ? 1 : 0);
            DeviceSetInfo maxAInfo = getDeviceSetInfo(11);
            // Inverse of the encoding: data[8] = 36 gives (36 - 40) / 0.8 + 50 = 45. The cast
            // truncates, so a saved 51, which is sent as 40, comes back as 50.
            maxAInfo.setMaxA((int) ((data[8] - 40) / 0.8 + 50));
            DeviceSetInfo maxPahaseAInfo = getDeviceSetInfo(12);
            // data[9] = 18 gives (18 - 15) / 0.3 + 50, which truncates to 60.
            maxPahaseAInfo.setMaxPahaseA((int) ((data[9] - 15) / 0.3 + 50));
            DeviceSetInfo holzerInfo = getDeviceSetInfo(13);
            holzerInfo.setHolzer((s13 & 0x80) > 0 ? 1 : 0);
            DeviceSetInfo powerSaveInfo = getDeviceSetInfo(2);
            powerSaveInfo.setOpenstate((s13 & 0x40) > 0 ? 1 : 0);
            DeviceSetInfo curveSInfo = getDeviceSetInfo(14);
            curveSInfo.setOpenstate((s13 & 0x20) > 0 ? 1 : 0);
            DeviceSetInfo boostPowerInfo = getDeviceSetInfo(0);
            boostPowerInfo.setOpenstate((s13 & 0x10) > 0 ? 1 : 0);
            DeviceSetInfo underVoltageInfo = getDeviceSetInfo(15);
            underVoltageInfo.setUndervoltage(data[10]);
            DeviceSetInfo antiTheftInfo = getDeviceSetInfo(3);
            antiTheftInfo.setOpenstate((s13 & 0x08) > 0 ? 1 : 0);
            DeviceSetInfo initInfo = getDeviceSetInfo(16);
            initInfo.setOpenstate((s13 & 0x01) > 0 ? 1 : 0);
            refreshData();
        }
    }

    /**
     * Returns the empty string without using data; settings replies reach receiverDataContent
     * through onEventMainThread instead.
     */
    @Override
    public String receiverBLEDataContent(int[] data) {
        return "";
    }

    /**
     * Encodes infoList into the 14-byte settings frame and passes it to
     * Commands.getBlueDataFromAppData for the bytes actually written. Layout: 0 Commands.c2, 1
     * hard start, 2 soft start, 3 and 4 speeding, 5 speed limit, 6 reverse speed, 7 EBS, 8 maxA, 9
     * maxPahaseA, 10 undervoltage, 11 zero, 12 and 13 switch bits. Every index 0 to 17 must exist.
     */
    private byte[] getUserCommandData() {
        int s12 = 0x00;
        int s13 = 0x00;

        byte[] userCommandData = new byte[14];

        userCommandData[0] = Commands.c2;

        DeviceSetInfo deviceSetInfo = getDeviceSetInfo(1);
        // Each value is cast to a byte, so only its low eight bits are sent: 300 becomes 44.
        userCommandData[1] = (byte) deviceSetInfo.getHardstart();
        if (deviceSetInfo.getOpenstate() == 1) {
            s12 += 0x80;
        }

        deviceSetInfo = getDeviceSetInfo(17);
        userCommandData[2] = (byte) deviceSetInfo.getSoftstart();
        if (deviceSetInfo.getOpenstate() == 1) {
            s12 += 0x40;
        }

        deviceSetInfo = getDeviceSetInfo(7);
        // Speeding scale 20 gives 70 - 15 * 2 = 40. Values above 40 go negative and the byte cast
        // wraps them: 41 gives -2, sent as 0xFE.
        userCommandData[3] = (byte) (70 - (deviceSetInfo.getSpeedingscale() - 5) * 2);
        userCommandData[4] = (byte) deviceSetInfo.getSpeedinglowscale();
        if (deviceSetInfo.getOpenstate() == 1) {
            s12 += 0x20;
        }

        deviceSetInfo = getDeviceSetInfo(8);
        if (deviceSetInfo.getRotation() == 1) {
            s12 += 0x10;
        }

        deviceSetInfo = getDeviceSetInfo(5);
        if (deviceSetInfo.getOpenstate() == 1) {
            s12 += 0x08;
        }

        deviceSetInfo = getDeviceSetInfo(4);
        if (deviceSetInfo.getOpenstate() == 1) {
            s12 += 0x04;
        }

        deviceSetInfo = getDeviceSetInfo(6);
        userCommandData[5] = (byte) deviceSetInfo.getSpeedlimit();
        if (deviceSetInfo.getOpenstate() == 1) {
            s12 += 0x02;
        }

        deviceSetInfo = getDeviceSetInfo(9);
        userCommandData[6] = (byte) deviceSetInfo.getReversespeed();

        deviceSetInfo = getDeviceSetInfo(10);
        userCommandData[7] = (byte) deviceSetInfo.getEbsbrake();
        if (deviceSetInfo.getOpenstate() == 1) {
            s12 += 0x01;
        }

        deviceSetInfo = getDeviceSetInfo(11);
        // maxA 50 gives 40 and 45 gives 36. The cast truncates the double, so 51 gives 40.8 and is
        // sent as 40.
        userCommandData[8] = (byte) (40 + (deviceSetInfo.getMaxA() - 50) * 0.8);

        deviceSetInfo = getDeviceSetInfo(12);
        // maxPahaseA 50 gives 15 and 60 gives 18.
        userCommandData[9] = (byte) (15 + (deviceSetInfo.getMaxPahaseA() - 50) * 0.3);

        deviceSetInfo = getDeviceSetInfo(13);
        if (deviceSetInfo.getHolzer() == 1) {
            s13 += 0x80;
        }

        deviceSetInfo = getDeviceSetInfo(2);
        if (deviceSetInfo.getOpenstate() == 1) {
            s13 += 0x40;
        }

        deviceSetInfo = getDeviceSetInfo(14);
        if (deviceSetInfo.getOpenstate() == 1) {
            s13 += 0x20;
        }

        deviceSetInfo = getDeviceSetInfo(0);
        if (deviceSetInfo.getOpenstate() == 1) {
            s13 += 0x10;
        }

        deviceSetInfo = getDeviceSetInfo(15);
        userCommandData[10] = (byte) deviceSetInfo.getUndervoltage();

        deviceSetInfo = getDeviceSetInfo(3);
        if (deviceSetInfo.getOpenstate() == 1) {
            s13 += 0x08;
        }

        deviceSetInfo = getDeviceSetInfo(16);
        if (deviceSetInfo.getOpenstate() == 1) {
            s13 += 0x01;
        }

        userCommandData[11] = 0;
        // s12 bits from 0x80 down to 0x01: hard start, soft start, speeding, rotation, manual
        // cruise, auto cruise, speed limit, EBS. s13: holzer 0x80, power save 0x40, curveS 0x20,
        // boost 0x10, anti-theft 0x08, init 0x01; 0x04 and 0x02 stay 0.
        userCommandData[12] = (byte) s12;
        userCommandData[13] = (byte) s13;

        return Commands.getBlueDataFromAppData(userCommandData);
    }

    @Override
    public void dealTimeOut(CommandType type) {
        super.dealTimeOut(type);
        // On a settings timeout, a timed-out init only shows a toast and keeps the screen, while a
        // save or read timeout shows a toast and closes it. A Command_Mode_Pwd timeout also closes
        // it, and other types get only the base handling.
        switch (type) {
            case Command_Dev_Content:
                if (isInitData) {
                    isInitData = false;
                    Toast.makeText(this, R.string.timeout_type_initdata,
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, R.string.timeout_type_setdata,
                            Toast.LENGTH_SHORT).show();
                    finish();
                }

                break;
            case Command_Mode_Pwd:
                Toast.makeText(this, R.string.timeout_type_checkpwd,
                        Toast.LENGTH_SHORT).show();
                finish();
                break;

            default:
                break;
        }
    }

    /**
     * Posts the JSON request text to the server URL; UpResponseListener handles the reply and
     * errorListener a failure.
     */
    public void locationexe(String request) {
        executeRequest(new JsonStringRequest(Request.Method.POST,
                AppConfig.getServerUrl(), request, UpResponseListener(),
                errorListener()));
    }

    /**
     * Saves the share-map flag from the reply. With a return code of 200 or more, command 106
     * saves "1" and 107 saves "0"; below 200 the two are swapped, and other commands save nothing.
     * The reply must parse to an object with a response, because it is read without null checks.
     */
    private Response.Listener<String> UpResponseListener() {
        return new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                Log.e("sss", response);

                ObjectResponse objResponse = JSONObject.parseObject(
                        response, ObjectResponse.class);
                if (objResponse.getResponse().getReturnCode() >= 200) {
                    switch (objResponse.getResponse().getCmd()) {
                        case 106:
                            ConfKeyValue.setShareMap("1");
                            break;
                        case 107:
                            ConfKeyValue.setShareMap("0");
                            break;
                    }
                } else {
                    switch (objResponse.getResponse().getCmd()) {
                        case 106:
                            ConfKeyValue.setShareMap("0");
                            break;
                        case 107:
                            ConfKeyValue.setShareMap("1");
                            break;
                    }
                }

            }
        };
    }

    /**
     * Required by Module.Callback; nothing is done before a connect.
     */
    @Override
    public void onBeforeDeviceConnectActionDone(boolean success, int errorCode) {

    }

    @Override
    public void onUpdate(final int updateType, final int updateContent, final Object updateObject) {
        // Toasts are shown through runOnUiThread, so this works from any calling thread. Only
        // update type 1001105 is handled, with one toast for each of its three listed contents;
        // anything else is ignored.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                switch (updateType) {
                    // device name change result
                    case 1001105:
                        switch (updateContent) {
                            case 1001352:
                                ToastUtil.showToast(SettingActivity.this, "invalid name");
                                break;
                            case 1001350:
                                ToastUtil.showToast(SettingActivity.this, "change success");
                                break;
                            case 1001351:
                                ToastUtil.showToast(SettingActivity.this, "fail to change name");
                                break;
                            default:
                                break;
                        }
                        break;
                }
            }
        });

    }
}
