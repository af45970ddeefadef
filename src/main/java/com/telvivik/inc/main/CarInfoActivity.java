/*
 * Shows live readings from a connected BLE device as a dashboard: a speed needle, a small voltage
 * needle, LED digits for speed, voltage and odometer, and text fields for current, temperature,
 * mode and status. Device frames arrive as CarInfoEvent posts on EventBus, and onEventMainThread
 * hands them to mhand by first byte or length: driving data (what 0), version data (what 1) or LED
 * state (what 3). what 2 comes from a startup thread that asks for the version. Needle motion runs
 * on Timers that post every 15 ms to pointerHandler and smallHandler, which step degree toward
 * toDegree and redraw the needle. A watchdog started in onResume shows a disconnect dialog when
 * three one-second ticks pass without an accepted driving frame. The GATT link is shared through
 * SecurityModuleTools.mGatt, and settings are kept through ConfKeyValue and AppConfig.
 */
package com.telvivik.inc.main;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telvivik.inc.R;
import com.telvivik.inc.application.AppConfig;
import com.telvivik.inc.application.ConfKeyValue;
import com.telvivik.inc.application.MyApplication;
import com.telvivik.inc.base.BaseActivity;
import com.telvivik.inc.base.Commands;
import com.telvivik.inc.bean.CarInfoEvent;
import com.telvivik.inc.setting.DealerSettingActivity;
import com.telvivik.inc.setting.SettingActivity;
import com.telvivik.inc.utils.HttpUtils;
import com.telvivik.inc.utils.ScreenUtil;
import com.telvivik.inc.utils.SecurityModuleTools;
import com.telvivik.inc.utils.StringUtil;
import com.telvivik.inc.utils.ToastUtil;
import com.telvivik.inc.widget.LEDView;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * 车辆信息
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class CarInfoActivity extends BaseActivity implements OnTouchListener {

	/** 进入该页面带的参数 */
	public static final String KEY_BLUETOOTH_DEVICE = "key.bluetooth_device";
	
	/** 总电压 */
	private LEDView voltageText;
	/** 控制模式 */
	private TextView modeText;
	/** 车速 */
	private LEDView speedText;
	/** 最高速度 */
	private TextView mxsText;
	/** 电压 */
	private TextView inputVText;
	/**
	 * Filled from AppConfig.getSpeed in receiverDataContent.
	 */
	private TextView avsText;
	/** 工作电流 */
	private TextView outputVText;
	/**
	 * Big needle image, rotated by pointerHandler.
	 */
	private ImageView pointer;
	/**
	 * Last rotation built by pointerHandler; onStartPointer cancels it before setting a new
	 * target.
	 */
	private RotateAnimation animation;
	/** 车速单位 */
	private TextView unitText;
	
	/**
	 * Small needle image, rotated by smallHandler from the voltage byte.
	 */
	private ImageView smallimg;
	
	/**
	 * Its background is swapped by temperature band in receiverDataContent.
	 */
	private ImageView temp;
	/** 里程表 */
	private LEDView odometerText;
	/** 连子*/
	private ImageView lianzi;
	/**
	 * Opens SettingActivity.
	 */
	private ImageView setting;
	private LinearLayout layout;
	/**
	 * Shows the device name; long press renames it, and setModelColor tints it by charge percent.
	 */
	private TextView versionText;
	/**
	 * Shared by the rename dialog and the dealer dialog, so it refers to whichever one opened
	 * last.
	 */
	private Dialog dialog;
	/**
	 * Input field of whichever dialog opened last; the click listeners read it on submit.
	 */
	private EditText dealeredit;
	/**
	 * Last rotation built by smallHandler; onStartSmallPointer cancels it before setting a new
	 * target.
	 */
	private RotateAnimation s_animation;
	/**
	 * Opens LEDSettingActivity; its icon and visibility follow the LED state frame.
	 */
	private ImageView lightimage;
	/**
	 * Turned green once, on the first version reply.
	 */
	private ImageView pointimage;
	/** 表盘 */
	private ImageView pan;
	
	/**
	 * Pixel size of the speed warning content, taken from 300 by 400 dp in initView.
	 */
	private int width,height;

	private int index;

	/**
	 * Watchdog timer, created in each onResume and cancelled in onPause or after three missed
	 * ticks.
	 */
	private Timer timer;

	/**
	 * Created on the first speed change; runs NeedleTask every 15 ms until onDestroy.
	 */
	private Timer pointerTime;

	/**
	 * Created on the first voltage change; runs NeedleSmallTask every 15 ms until onDestroy.
	 */
	private Timer s_pointerTime;
	
	/**
	 * Angle the big needle has reached, stepped by pointerHandler.
	 */
	private float degree = 0f;
	
	/**
	 * Target angle, always recomputed from nCurrMaxDegree before use.
	 */
	private float toDegree = 0f;
	
	/**
	 * Degrees added per step when climbing; falling steps use half of it.
	 */
	private float degreeSpeed=0.6f;
	
	/**
	 * Last accepted speed in dial units; starting at -10 means the first reading, even 0, differs
	 * and is taken.
	 */
	private float  nCurrMaxDegree=-10;
	
	/**
	 * Message code and direction state for a climbing needle.
	 */
	private final int TAG_ROTATE = 0;
	
	/**
	 * Message code and direction state for a needle moving back toward a lower target.
	 */
	private final int TAG_ROTATE_BACK=1;
	
	/**
	 * pointerHandler steps by this state, not by the message code it receives.
	 */
	private int TAG_CURR_ROTATION=TAG_ROTATE;
	
	/**
	 * Sweep for full scale: with 82 km/h full scale, one unit is 256/82 ≈ 3.12 degrees.
	 */
	private final float defaultDegree=256f;
	
	/**
	 * Small-needle counterparts of the big-needle fields above.
	 */
	private float s_degree = 0f;
	
	private float s_toDegree = 0f;
	
	private float s_degreeSpeed=0.6f;
	
	private float s_nCurrMaxDegree=-10;
	
	/**
	 * Codes 2 and 3 are handled only by smallHandler.
	 */
	private final int s_TAG_ROTATE = 2;
	
	private final int s_TAG_ROTATE_BACK=3;
	
	private int s_TAG_CURR_ROTATION=s_TAG_ROTATE;
	
	/**
	 * Sweep for the small dial: 180 degrees over 100 units gives 1.8 degrees per unit.
	 */
	private final float s_defaultDegree=180f;
	
	/**是否是测试用的*/
	private boolean isDebug=false;
	
	/**是否是km/h*/
	private boolean isKPH=true;

	/**
	 * Model string built by receiveVersion and passed to SettingActivity.
	 */
	private String modelStr;

	/**
	 * "0" means km/h and "1" means mph; onResume syncs it with the stored unit.
	 */
	private String curUnit="0";

	/**记录数*/
	private int count=0;

	/**
	 * Set by each accepted driving frame and cleared by each watchdog tick.
	 */
	private boolean isBLERun=true;
	
	/**
	 * From the "address" extra; key under which a renamed device name is stored.
	 */
	private String curAddress;

	private SharedPreferences data;

	/**
	 * Voltage samples used by calcRemaining: start value, value one distance unit later, and their
	 * drop.
	 */
	private int nV0,nV1,nVs;
	
	/**
	 * maxCount is the full scale of setModelColor; curCount counts version requests from the
	 * startup thread.
	 */
	private int maxCount=100,curCount=0;
	
	/**
	 * Last clamped value passed to setModelColor.
	 */
	private int currentCount=0;
	
	/**当前显示电量阶级颜色*/
	private static final int[] SECTION_COLORS = new int[] { 0xFFFF0000, 0xFFFFFF00, 0xFF00FF00 };

	/**
	 * Service holding both characteristics below.
	 */
	private static UUID SERVICE_UUID = UUID.fromString("0F557A00-A37D-E411-BEDB-50ED7800A5A5");
	/**
	 * Used for command writes and notifications.
	 */
	private static UUID CHAR_UUID = UUID.fromString("0F557A01-A37D-E411-BEDB-50ED7800A5A5");
	/**
	 * Used to read and write the 9-byte LED state.
	 */
	private static UUID CHAR1_UUID = UUID.fromString("0F557A02-A37D-E411-BEDB-50ED7800A5A5");
	/** 当前密码*/
	private static final String currentPWD = "YOUR_DEALER_PASSWORD";
	/**
	 * LED color as "rrggbb:flash", rebuilt from each LED frame and passed to LEDSettingActivity.
	 */
	private String curColor="";
	/**
	 * Picks between the two LED icon sets.
	 */
	public boolean isLandLayout=true;
	/**
	 * Next color step in the LED write chain.
	 */
	private int colorStep=0;
	
	/**
	 * Set true at the end of initView; mhand and receiverDataContent drop display updates until
	 * then.
	 */
	public boolean isStartRunView=false;
	
	/**
	 * Both orientations use the same layout; only isLandLayout differs, and it picks the LED
	 * icons.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//根据屏幕方向选择布局
		 if (this.getResources().getConfiguration().orientation
		   == Configuration.ORIENTATION_LANDSCAPE) {    
			 layoutId = R.layout.activity_carinfo;
			 isLandLayout=true;
		 } else if (this.getResources().getConfiguration().orientation
		   == Configuration.ORIENTATION_PORTRAIT) {
			 layoutId = R.layout.activity_carinfo;
			 isLandLayout=false;
		 }
		System.out.println("屏幕切换 "+isLandLayout);
		super.onCreate(savedInstanceState);
		// While true, the next driving frame rebases the stored odometer against the last saved
		// mileage.
		isMileageRun=true;
		isStartRunView=false;
		MyApplication.getInstance().addActivity(this);
		EventBus.getDefault().register(this);
		initView();
		currentIndex=0;
		// Called after initView so the fields the notifications update already exist.
		enableNotification();
		// The download runs off the main thread.
		new Thread(){

			@Override
			public void run() {
				HttpUtils.downloadFile();
			}
		}.start();
	}

	/**
	 * Does nothing without a GATT link; otherwise it turns on local notification for CHAR_UUID and
	 * writes the descriptor value that asks the device to send them. Each null service,
	 * characteristic or failed setCharacteristicNotification ends the call silently.
	 */
	public void enableNotification(){
		if (SecurityModuleTools.mGatt != null) {
			BluetoothGattService gattService = SecurityModuleTools.mGatt.getService(SERVICE_UUID);
			if (gattService != null) {
				BluetoothGattCharacteristic gattChar = gattService.getCharacteristic(CHAR_UUID);
				if (gattChar != null) {
					BluetoothGattDescriptor descriptor = gattChar.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
				if(SecurityModuleTools.mGatt.setCharacteristicNotification(gattChar, true)){
					descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					boolean isSuccess=SecurityModuleTools.mGatt.writeDescriptor(descriptor);
					if(!isSuccess){
						System.out.println(" true true");
					}else{
						System.out.println("false false");
					}
				}
					}
			}
		}
	}
	
	private void initView() {
		// Both extras come from the screen that started this one; "curname" becomes the displayed
		// device name.
		curAddress = getIntent().getStringExtra("address");
		String name=getIntent().getStringExtra("curname");
		modeText = (TextView) findViewById(R.id.text_mode);
		 mxsText = (TextView) findViewById(R.id.text_mxs);
		 inputVText = (TextView) findViewById(R.id.text_inputV);
		statusText = (TextView) findViewById(R.id.text_status);
		 avsText = (TextView) findViewById(R.id.text_avs);
		outputVText = (TextView) findViewById(R.id.text_outputV);
		
		 pointer = (ImageView)findViewById(R.id.image_p);
		 setting = (ImageView)findViewById(R.id.setting);
		 lianzi = (ImageView)findViewById(R.id.lianzi);
		 smallimg = (ImageView)findViewById(R.id.img_small);
		 voltageText = (LEDView) findViewById(R.id.text_voltage);
		 speedText = (LEDView) findViewById(R.id.text_speed);
		odometerText = (LEDView) findViewById(R.id.text_adometer);
		 layout = (LinearLayout) findViewById(R.id.layout);
		 unitText = (TextView) findViewById(R.id.title_12);
		 pan = (ImageView) findViewById(R.id.criclepan);
		 temp = (ImageView) findViewById(R.id.temp_image);
		 versionText = (TextView) findViewById(R.id.text_version);
		 lightimage = (ImageView) findViewById(R.id.light);
		 pointimage = (ImageView) findViewById(R.id.image_point);
		
		// LED digit sizes are converted from dp so they scale with screen density.
		int odowidth=ScreenUtil.dip2px(14f);
		odometerText.setTextSize(30);
		odometerText.setTextWidth(odowidth);
		
		int speedwidth=ScreenUtil.dip2px(30f);
		speedText.setTextSize(60);
		speedText.setTextWidth(speedwidth);
		speedText.setHidden();
		
		int voltagewidth=ScreenUtil.dip2px(13f);
		voltageText.setTextSize(25);
		voltageText.setTextWidth(voltagewidth);
		voltageText.setHidden();
		
		modeText.setOnClickListener(onClick);
		lightimage.setOnClickListener(onClick);
		mxsText.setOnClickListener(onClick);
		setting.setOnClickListener(onClick);
		lianzi.setOnClickListener(onClick);
		outputVText.setOnClickListener(onClick);
		layout.setOnTouchListener(this);
		width = ScreenUtil.dip2px(300f);
		height = ScreenUtil.dip2px(400f);
		versionText.setText(name);
		versionText.setOnLongClickListener(onLongClick);
		isStartRunView=true;
		// A missing unit defaults to km/h and is saved back.
		String unit=ConfKeyValue.getUnit();
		if(StringUtil.isEmpty(unit)){
			unit="0";
			ConfKeyValue.setUnit("0");
		}
		if("0".equals(unit)){
			unitText.setText("KMH");
			pan.setImageResource(R.drawable.cricle_pan);
		}else{
			unitText.setText("MPH");
			pan.setImageResource(R.drawable.cricle_pan_en);
		}
		// Each new session resets the stored time total and first mileage and records its start
		// time.
		ConfKeyValue.setTotalTime("0");
		ConfKeyValue.setFirstSpeed("");
		AppConfig.putStartTime(System.currentTimeMillis());
		//取值
		new Thread(){
			@Override
			public void run() {
				while (isrun) {
					try {
						sleep(1000);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if(curCount>=2){
						isrun=false;
					}else{
						curCount++;
					}
					System.out.println("获取c1数据");
					android.os.Message msg = mhand.obtainMessage();
					msg.what = 2;
					mhand.sendMessage(msg);
				}
			}
		}.start();
		
	}
	
	/**
	 * Redraws the unit if it changed while away, requests the LED state and starts the watchdog.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		String unit=ConfKeyValue.getUnit();
		if(StringUtil.isEmpty(unit)){
			unit="0";
		}
		// Redraws the unit only when it differs from curUnit.
		if(!curUnit.equals(unit)){
		if(unit.equals("0")){
			unitText.setText("KMH");
			pan.setImageResource(R.drawable.cricle_pan);
		}else{
			unitText.setText("MPH");
			pan.setImageResource(R.drawable.cricle_pan_en);
		}
		curUnit=unit;
		}
		currentIndex=0;
		readLedStatus();
		// A fresh Timer is needed each time because a cancelled java.util.Timer cannot schedule
		// again.
		timer=new Timer();
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				if(!isBLERun){//如果是1秒之内沒有收到返回结果我们就加1，否则重置为0
					count++;
				}else{
					count =0;
				}
				isBLERun=false;
				System.out.println("Count: "+count);
				// The timer runs on its own thread, so the dialog is posted to mTimeHandler on the
				// main thread.
				if(count==3){//三秒之内没有收到返回结果则提示断开连接
					count=0;
					timer.cancel();
					mTimeHandler.sendEmptyMessage(0);//断开连接
				}
			}
		}, 1000, 1000);
		System.out.println("Test............");
	}
	/**
	 * color is six hex digits without '#'; type 1 sets the flash bytes. It writes to CHAR1_UUID.
	 */
	public void sendLEDStatus(String color,int type){//更新LED同步状态
		BluetoothGattService gattService = SecurityModuleTools.mGatt.getService(SERVICE_UUID);
		if(gattService!=null){
			BluetoothGattCharacteristic gattChar=gattService.getCharacteristic(CHAR1_UUID);
			if(gattChar!=null){
				byte[] colorbyte=getColorStatus(color,type);
				gattChar.setValue(colorbyte);
				SecurityModuleTools.mGatt.writeCharacteristic(gattChar);
				// Chains the next step 20 ms later with what = colorStep. mcolorhand increments
				// colorStep first, so starting from 0 this writes green, blue, then "fdfdfd", and
				// stops at what 3. colorStep only increases here, so a later call with colorStep ≥ 3
				// writes once and stops.
				mcolorhand.sendEmptyMessageDelayed(colorStep,20);
			}
		}
	}
	
	/**
	 * Packs a color into 9 bytes: each channel twice, then three 0xFD bytes for type 1 or zeros
	 * otherwise. For example "28ff28" with type 0 gives 28 28 FF FF 28 28 00 00 00.
	 * Color.parseColor throws IllegalArgumentException on text it cannot parse.
	 */
	private static byte[] getColorStatus(String currentColor,int type) {
		int color = Color.parseColor("#" + currentColor);
		int red = (color & 0xFF0000) >> 16;// 取高两位 
		int green = (color & 0x00FF00) >> 8;// 取中两位 
		int blue = color & 0x0000FF;// 取低两位
		byte[] ledBytes = new byte[9];
	    // red
		ledBytes[0] = (byte) red;// 取到的红色值范围0-255 
		ledBytes[1] = (byte) red;// 取到的红色值范围0-255 
		// green
		ledBytes[2] = (byte) green;// 取到的绿色值范围0-255 
		ledBytes[3] = (byte) green;// 取到的绿色值范围0-255
		// blue 
		ledBytes[4] = (byte) blue;// 取到的蓝色值范围0-255
		ledBytes[5] = (byte) blue;// 取到的蓝色值范围0-255
		if (type==1) {
			ledBytes[6] = (byte) 0xFD;
			ledBytes[7] = (byte) 0xFD;
			ledBytes[8] = (byte) 0xFD;
		} else {
			ledBytes[6] = 0x00;
			ledBytes[7] = 0x00;
			ledBytes[8] = 0x00;
		}
		return ledBytes;
	}
	
	/**
	 * Each what value writes one color; colorStep is raised first so the next delayed message
	 * moves on to the next color.
	 */
	Handler mcolorhand=new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			colorStep++;
			switch (msg.what) {
				case 0:	//绿色
					sendLEDStatus("28ff28",0);
					break;
				case 1:	//蓝色
					sendLEDStatus("0000c6",0);
					break;
				case 2:
					sendLEDStatus("fdfdfd",1);
					break;
			}
		}
	};
	
	/**
	 * Stops the watchdog so a paused screen never raises the disconnect dialog.
	 */
	public void onPause() {
		super.onPause();
		if(timer!=null){
			timer.cancel();
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) { 
        super.onActivityResult(requestCode, resultCode, resultData);

    }

	
	/**
	 * Shown when the watchdog gives up; OK closes the GATT link and returns to MainActivity with
	 * "viewfrom" true.
	 */
	Handler mTimeHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			count=0;
			AlertDialog.Builder dialog = new AlertDialog.Builder(CarInfoActivity.this);
			dialog.setTitle("Notice");
			dialog.setMessage("Bluetooth disconnected");
			dialog.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					closeGatt();
					isMileageRun=true;
					Intent main=new Intent(CarInfoActivity.this,MainActivity.class);
					main.putExtra("viewfrom",true);
					startActivity(main);
					finish();
				}
			});
			dialog.show();
		}
	};
	
	/**
	 * Opens the rename dialog; returning false reports the long press as not consumed.
	 */
	OnLongClickListener onLongClick = new OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {
			View layout=getLayoutInflater().inflate(R.layout.changnamedialog,null);
			dialog = new Dialog(CarInfoActivity.this, R.style.ScanLoginWebWxInfoDialog);   
			dialog.show();
			dialog.setContentView(layout);
			TextView submit = (TextView) layout.findViewById(R.id.submit);
			TextView cancle = (TextView) layout.findViewById(R.id.cancle);
			
			dealeredit = (EditText) layout.findViewById(R.id.dealeredit);
			submit.setOnClickListener(onNameClick);
			cancle.setOnClickListener(onNameClick);
			return false;
		}
	};
	
	 /**
	  * A trimmed, non-empty name is shown and saved under curAddress; empty input keeps the dialog
	  * open.
	  */
	 OnClickListener onNameClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.submit:
				String pwd = dealeredit.getText().toString().trim();
				if (StringUtil.isEmpty(pwd)) {
					ToastUtil.showToast(CarInfoActivity.this, "please enter name");
					return;
				}
				versionText.setText(pwd);
				ConfKeyValue.setModelName(curAddress, pwd);
				dialog.dismiss();
				break;
			case R.id.cancle:
				dialog.dismiss();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * The mode, max speed and current fields are also registered here but fall to the default
	 * case.
	 */
	OnClickListener onClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.setting:
				Intent mode=new Intent(CarInfoActivity.this, SettingActivity.class);
				mode.putExtra("model", modelStr);
				startActivityForResult(mode,0); 
				break;
			case R.id.lianzi:
				// Confirmation with flag 1; onAlertOk handles the OK.
				onAlertDlg(getString(R.string.alert_content_shutdowndevice),1);
				break;
			case R.id.light:
				Intent mxs=new Intent(CarInfoActivity.this,LEDSettingActivity.class);
				mxs.putExtra("curcolor", curColor);
				startActivity(mxs);
				
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Writes the version request command; the reply comes back as a c1 frame and reaches
	 * receiveVersion.
	 */
	private void readModelData() {
		if (SecurityModuleTools.mGatt == null) {
			return;
		}
		BluetoothGattService gattService = SecurityModuleTools.mGatt.getService(SERVICE_UUID);
		if (gattService != null) {
			//拿到特征  这里是char uuid
			BluetoothGattCharacteristic gattChar = gattService.getCharacteristic(CHAR_UUID);
			if (gattChar != null) {
				//设置值 
				byte[] b=Commands.createObtainVersionCommand();
				gattChar.setValue(b);
				boolean isSuccess=SecurityModuleTools.mGatt.writeCharacteristic(gattChar);
				System.out.println("Read: "+isSuccess);
			}
		}
	}
	
	/**
	 * Starts a read of the LED characteristic; mhand case 3 handles 9-byte frames that are neither
	 * c0 nor c1.
	 */
	private void readLedStatus() {
		if (SecurityModuleTools.mGatt == null) {
			return;
		}
		BluetoothGattService gattService = SecurityModuleTools.mGatt.getService(SERVICE_UUID);
		if (gattService != null) {
			BluetoothGattCharacteristic gattChar = gattService.getCharacteristic(CHAR1_UUID);
			if (gattChar != null) {
				SecurityModuleTools.mGatt.readCharacteristic(gattChar);
			}
		}
	}
	
	/**
	 * Values above 100 are clamped to the dial's full scale, and an unchanged value is ignored.
	 * For example 50 sets s_toDegree to 1.8 * 50 = 90 degrees. The timer is started once and keeps
	 * running.
	 */
	private void onStartSmallPointer(int data) {
		if (data > 100) {
			data = 100;
		}
			if (s_nCurrMaxDegree == data) {
				return;
			}
			s_nCurrMaxDegree = data;
			s_toDegree = (s_defaultDegree / getWatchSmallWeight()) * data;
			if(s_animation!=null){
				s_animation.cancel();
			}
			 s_TAG_CURR_ROTATION = s_TAG_ROTATE_BACK;
				if (s_pointerTime == null) {
					s_pointerTime = new Timer();
					s_pointerTime.schedule(new NeedleSmallTask(), 0, 15);
				}
	}

	/**
	 * Shows the speed in the chosen unit and moves the needle unless the value is past the dial.
	 * In km/h readings over 70 leave the needle where it is. In mph the value is first truncated
	 * by 1.6: 80 becomes 50, is shown as "50.0", and since 50 > 43 the needle stays. Readings
	 * above 199 are dropped entirely. A km/h reading of 40 sets toDegree to 256/82 * 40 ≈ 124.9.
	 */
	private void onStartPointer(float data) {
		if (isDebug) {
			float[] datas = { 0, 5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60, 65,
					70 };
			int seat = new Random().nextInt(13);
			data = datas[seat];
		}
		if (data > 199) {
			return;
		}
		float sp=data;
		if("1".equals(ConfKeyValue.getUnit())){
			sp=(int) (sp/1.6);
		}
		speedText.setText(String.valueOf(sp));
		if (data > 70 && "0".equals(ConfKeyValue.getUnit())) {// 超速时不更新指针
		}else{
			
			// Warnings are on when the setting is "1" or unset, and isShowNotification blocks
			// repeats.
			String notifi=ConfKeyValue.getSpeedNotification();
			boolean isNotification=false;
			if("1".equals(notifi)||StringUtil.isEmpty(notifi)){
				isNotification=true;
			}
			if(isNotification && isShowNotification && "0".equals(ConfKeyValue.getUnit())){
				showNotificationDialog("0",data);
				
			}
			if("1".equals(ConfKeyValue.getUnit())){
				data=(int) (data/1.6f);
			}
			if (data > 43 && "1".equals(ConfKeyValue.getUnit())) {// 超速时不更新指针
			}else{
				if(isNotification && isShowNotification && "1".equals(ConfKeyValue.getUnit())){
					showNotificationDialog("1",data);
				}
				if (nCurrMaxDegree == data) {
					return;
				}
			 nCurrMaxDegree = data;
			 toDegree = (defaultDegree / getWatchWeight()) * data;
				if(animation!=null){
					animation.cancel();
				}
				// Switching to rotate-back lets NeedleTask pick the direction from where degree
				// sits against the new target.
				TAG_CURR_ROTATION = TAG_ROTATE_BACK;
				if (pointerTime == null) {
					pointerTime = new Timer();
					pointerTime.schedule(new NeedleTask(), 0, 15);
				}
				
				// AppConfig.getMaxS builds the max speed text from the current value and the
				// field.
				String strData = AppConfig.getMaxS(data+"", mxsText);
				mxsText.setText(strData);
			}
		}
	}
	
	/** 是否显示超速警告*/
	private boolean isShowNotification=true;

	private Dialog notifidialog;
	/**
	 * 显示超速警告
	 */
	private void showNotificationDialog(String unit,float data) {
		String sp=ConfKeyValue.getSpeedLimit();
		if(StringUtil.isEmpty(sp)){
			sp="25";
		}
		int speed=Integer.parseInt(sp);
		if("0".equals(unit)){
			speed+=7;
		}else{
			speed+=4;
		}
		String s="KMH";
		if(unit.equals("1")){
			s="mph";
			if(speed>43){
				speed=(int) (speed/1.6f);
			}
		}
		
			if (data > speed) {
				isShowNotification=false;
					View layout=getLayoutInflater().inflate(R.layout.dialog_showspeednotification,null);
					notifidialog =  new android.app.AlertDialog.Builder(this).create();   
					notifidialog.show();
					notifidialog.addContentView(layout, new LinearLayout.LayoutParams(width,height));
					TextView title=(TextView) layout.findViewById(R.id.showtitle);
					TextView submit = (TextView) layout.findViewById(R.id.submit);
					title.setText(speed+s+" is the legal speed limit on roads.Go over at your own risk.");
					submit.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							notifidialog.dismiss();
							Message msg=mspeedhand.obtainMessage();
							mspeedhand.sendMessageDelayed(msg, 5000);
						}
					});
					notifidialog.setOnDismissListener(new OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							notifidialog.dismiss();
							Message msg=mspeedhand.obtainMessage();
							mspeedhand.sendMessageDelayed(msg, 5000);
						}
					});
			}
	}
	
	/**
	 * Turns speed warnings back on after the post-dismiss delay.
	 */
	Handler mspeedhand=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			isShowNotification=true;
		}
	};

	/**
	 * Runs on the timer thread and only posts. At or below the target it climbs. Above it, it
	 * steps back only while already in rotate-back mode. Example: target 10, degree 20: steps of
	 * -0.3 reach about 9.8, then one climb of 0.6 gives 10.4. Now the needle is above the target
	 * in climb mode, so no message is posted and it rests there.
	 */
	private class NeedleTask extends TimerTask {

		public void run() {
			toDegree = (defaultDegree / getWatchWeight()) * nCurrMaxDegree;
			if (degree <= toDegree) {
				TAG_CURR_ROTATION=TAG_ROTATE;
				pointerHandler.sendEmptyMessage(TAG_ROTATE);
			}else if(degree > toDegree && TAG_CURR_ROTATION==TAG_ROTATE_BACK){
				TAG_CURR_ROTATION=TAG_ROTATE_BACK;
				pointerHandler.sendEmptyMessage(TAG_ROTATE_BACK);
			}
		}
	}

	/**
	 * Full scale of the big dial in speed units. It follows curUnit, which onResume syncs with the
	 * stored unit.
	 */
	private float getWatchWeight() {
		// 82 km/h full scale gives about 3.12 degrees per unit; 51 mph gives about 5.02.
		float nRet = 82;
		if ("1".equals(curUnit)) {
			nRet = 51;
		}
		return nRet;
	}
	
	/**
	 * Same direction rules as NeedleTask, for the small needle and smallHandler.
	 */
	private class NeedleSmallTask extends TimerTask {

		public void run() {
			s_toDegree = (s_defaultDegree / getWatchSmallWeight()) * s_nCurrMaxDegree;
			if (s_degree <= s_toDegree) {
				s_TAG_CURR_ROTATION=s_TAG_ROTATE;
				smallHandler.sendEmptyMessage(s_TAG_ROTATE);
			}else if(s_degree > s_toDegree && s_TAG_CURR_ROTATION==s_TAG_ROTATE_BACK){
				s_TAG_CURR_ROTATION=s_TAG_ROTATE_BACK;
				smallHandler.sendEmptyMessage(s_TAG_ROTATE_BACK);
			}
		}
	}

	/**
	 * Matches the clamp at 100 in onStartSmallPointer.
	 */
	private float getWatchSmallWeight() {
		return 100;
	}

	/**
	 * Time of the last back press, for the double-press exit.
	 */
	private long currentTime=0;
	
	/**
	 * Runs on the main thread. It steps degree by the current direction state, then draws a
	 * rotation from degree to toDegree about the view centre. The rotation lasts 1 ms, and
	 * setFillAfter keeps its end state between messages.
	 */
	Handler pointerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			toDegree = (defaultDegree / getWatchWeight()) * nCurrMaxDegree;
			if (null != msg) {
				boolean isFlag = false;
				float disStep = 0.0f;
				switch (TAG_CURR_ROTATION) {
				case TAG_ROTATE:
					if (degree >= toDegree) {
						disStep = degreeSpeed / 1000.0f;
						degree += disStep;
					} else {
						degree += degreeSpeed;
					}
					break;
				case TAG_ROTATE_BACK:
					if (degree <= toDegree) {
						disStep = -(degreeSpeed / 1000.0f);
						degree += disStep;
					} else {
						disStep = -(degreeSpeed / 2);
						degree += disStep;
					}
					break;
				default:
					return;
				}
				if (false == isFlag) {
					animation = new RotateAnimation(degree, toDegree,
							Animation.RELATIVE_TO_SELF, 0.5f,
							Animation.RELATIVE_TO_SELF, 0.5f);
				}
				if (animation != null) {
					animation.reset();
					animation.setDuration(1);
					animation.setFillAfter(true);
					animation.restrictDuration(1);
					pointer.startAnimation(animation);
				}
			}
		}
	};

	/**
	 * Same stepping and drawing as pointerHandler, applied to smallimg with the s_ fields.
	 */
	Handler smallHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			s_toDegree = (s_defaultDegree / getWatchSmallWeight())* s_nCurrMaxDegree;
			if (null != msg) {
				boolean isFlag = false;
				float disStep = 0.0f;
				switch (s_TAG_CURR_ROTATION) {
				case s_TAG_ROTATE:
					if (s_degree >= s_toDegree) {
						disStep = s_degreeSpeed / 1000.0f;
						s_degree += disStep;
					} else {
						s_degree += s_degreeSpeed;
					}
					break;
				case s_TAG_ROTATE_BACK:
					if (s_degree <= s_toDegree) {
						disStep = -(s_degreeSpeed / 1000.0f);
						s_degree += disStep;
					} else {
						disStep = -(s_degreeSpeed / 2);
						s_degree += disStep;
					}
					break;
				default:
					return;
				}
				if (false == isFlag) {
					s_animation = new RotateAnimation(s_degree, s_toDegree,
							Animation.RELATIVE_TO_SELF, 0.5f,
							Animation.RELATIVE_TO_SELF, 0.5f);
				}
				if (s_animation != null) {
					s_animation.reset();
					s_animation.setDuration(1);
					s_animation.setFillAfter(true);
					s_animation.restrictDuration(1);
					smallimg.startAnimation(s_animation);
				}
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.out.println("onDestroy...");
		EventBus.getDefault().unregister(this);
		// The needle timers run every 15 ms from the first dial move until the screen goes.
		if (pointerTime != null) {
			pointerTime.cancel();
		}
		if (s_pointerTime != null) {
			s_pointerTime.cancel();
		}
	}
	
	/**
	 * Back key presses go to onExit and are consumed; all other keys follow the default path.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		  if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode()== KeyEvent.KEYCODE_BACK) {  
			  onExit(); 
	            return false;  
	    }  
	    return super.dispatchKeyEvent(event);  

	}
	
	/**
	 * A second back press within 2 seconds closes the GATT link and ends the process. Example:
	 * presses at t and t+1500 ms exit; at t+2500 ms the toast shows again and the window restarts.
	 */
	private void onExit() {
		if (System.currentTimeMillis() - currentTime < 2000) {// 2s连点2下退出
			closeGatt();
			EventBus.getDefault().unregister(this);
			Process.killProcess(Process.myPid());
			System.exit(0);
		} else {
			currentTime = System.currentTimeMillis();
			Toast.makeText(this, getString(R.string.toast_exit_sure), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Flag 1 comes from the shutdown confirmation opened by the lianzi icon.
	 */
	@Override
	public void onAlertOk(int nFlag) {
		super.onAlertOk(nFlag);
		switch (nFlag) {
		case 1:
			//gatt 应该断开
			closeGatt();
			isMileageRun=true;
			Intent main=new Intent(CarInfoActivity.this,MainActivity.class);
			main.putExtra("viewfrom",true);
			startActivity(main);
			finish();
			break;

		default:
			break;
		}
	}
	
	/**
	 * For what 2 the message carries no object, so b is null; b is read only in the other cases.
	 */
	Handler mhand = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			byte[] b =(byte[])msg.obj;
			switch (msg.what) {
			case 0:
				int[] data=getIntFromByte(b);
				
				receiverDataContent(data);
				break;
			case 1:
				// The first version reply also proves the link works, so the status dot turns
				// green once.
				if(isShowPoint){
					isShowPoint=false;
					pointimage.setImageResource(R.drawable.green_point);
				}
				int[] version=getIntFromByte(b);
				receiveVersion(version);
				System.out.println("绿点");
				readLedStatus();
				break;
			case 2:
				System.out.println("C1   数据");
				readModelData();
				break;
			case 3:
				System.out.println("LED 状态");
				// isContain is true if any byte is nonzero, and isShow is false unless every byte
				// equals 253. Example 40,40,255,255,40,40,0,0,0 gives curColor "28ff28:0" and a
				// lit, visible icon. A frame of all 253 hides the icon. A stored show-LED setting
				// of "0" leaves it invisible either way.
				int[] ints=getIntFromByte(b);
				boolean isContain=false;
				for (int i = 0; i < ints.length; i++) {
					System.out.print(ints[i]);
					if (ints[i]>0) {
						isContain=true;
						break;
					}
				}
				System.out.println("===========");
				printHexString(b);
				boolean isShow=true;
				for (int i = 0; i < ints.length; i++) {
					if (ints[i]!=253) {
						isShow=false;
						break;
					}
				}
				if(isStartRunView){
				if (isContain) {
					//设置LED亮状态
					String rupStr = Integer.toHexString(ints[0]);//red
					if (rupStr.length() == 1) { rupStr = "0" + rupStr;}
					String gupStr = Integer.toHexString(ints[2]);//green
					if (gupStr.length() == 1) {gupStr = "0" + gupStr;}
					String bupStr = Integer.toHexString(ints[4]);//blue
					if (bupStr.length() == 1) {bupStr = "0" + bupStr;}
					String curColorUp=rupStr+gupStr+bupStr;
					String flashtype=String.valueOf(ints[8]);
					curColor=curColorUp+":"+flashtype;
					ConfKeyValue.setIsOpenLed("1");
					if(isLandLayout){
						lightimage.setImageResource(R.drawable.main_led_light);
					}else{
						lightimage.setImageResource(R.drawable.light_press2);
					}
				}else{
					System.out.println("OpenLed: 0");
					if(isLandLayout){
						lightimage.setImageResource(R.drawable.main_led_gray);
					}else{
						lightimage.setImageResource(R.drawable.light_press);
					}
					ConfKeyValue.setIsOpenLed("0");
				}
				if(!isShow){
					lightimage.setVisibility(View.VISIBLE);
				}else{
					lightimage.setVisibility(View.GONE);
				}
				String sled=ConfKeyValue.getShowLed();
				if("0".equals(sled)){
					lightimage.setVisibility(View.INVISIBLE);
				}
				System.out.println("LED Status");
				}
			    break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Turns signed bytes into 0-255 values, for example -1 becomes 255. The command type result is
	 * not used.
	 */
	private int[] getIntFromByte(byte[] b) {
		Commands.getCommandType(b);
		int[] bParamData=new int[b.length];
		for (int i = 0; i < b.length; i++) {
			if (b[i] < 0) {
				bParamData[i] = (b[i] + 256) % 256;
			} else {
				bParamData[i] = b[i];
			}
		}
		return bParamData;
	}
	
	/**
	 * Routes by first byte: c0 to driving data, c1 to version data. Other frames of exactly 9
	 * bytes are LED state, and the rest are dropped.
	 */
	@Subscribe
	public void onEventMainThread(CarInfoEvent event) {
		byte[] msg=event.getCarInfo();
		//行驶数据
		if(msg[0]==Commands.c0){
			Message m=mhand.obtainMessage();
			m.what=0;
			m.obj=msg;
			mhand.sendMessage(m);
		//版本信息
		}else if(msg[0]==Commands.c1){
			Message m=mhand.obtainMessage();
			m.what=1;
			m.obj=msg;
			mhand.sendMessage(m);
		}else if(msg.length==9){
			Message m=mhand.obtainMessage();
			m.what=3;
			m.obj=msg;
			mhand.sendMessage(m);
		}
	}

	/**
	 * Loop flag of the version polling thread started in initView.
	 */
	private boolean isrun=true;

	/**是否显示绿点*/
	private boolean isShowPoint=true;
	
	/**
	 * Prints each byte as two uppercase hex digits followed by a comma, then a line break.
	 */
	public static void printHexString(byte[] b) {  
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
	 * Shows the yes or no text chosen by status bit 0x20.
	 */
	private TextView statusText;
	
	/**
	 * Bytes 1-3 are ASCII version text, bytes 4 and 5 two numbers, and bytes 6-11 ASCII type text.
	 * The model string joins them and drops spaces: "V10", 48, 5 and "AB12  " give "V10485AB12".
	 * Byte 4 times 1.225 becomes nTotalVol, the top of the charge scale. Frames shorter than 14
	 * bytes throw inside the try and end in a toast.
	 */
	private void receiveVersion(int[] dataInt) {
		if(isStartRunView){
		try {
			byte[] data=new byte[dataInt.length];
			for (int i = 0; i < dataInt.length; i++) {
				data[i]=(byte) (dataInt[i]);
				Log.d("Version", data[i]+"");
			}
			// 版本名称处理
			byte[] versionData = new byte[3];
			System.arraycopy(data, 1, versionData, 0, versionData.length);
			int[] cycleCountData = new int[2];
			System.arraycopy(dataInt, 4, cycleCountData, 0, cycleCountData.length);
			
			byte[] typeData = new byte[6];
			System.arraycopy(data, 6, typeData, 0, typeData.length);
			byte[] weekData = new byte[2];
			System.arraycopy(data, 12, weekData, 0, weekData.length);
			
			nTotalVol = cycleCountData[0] * 1.225;
			
			// 版本名称处理
			String strVersionData = new String(versionData, 0, versionData.length, "US-ASCII");
			String strSerialNumbersData = new String(typeData, 0, typeData.length, "US-ASCII");
			
			String strValue = String.format("%s%d%d%s",strVersionData,cycleCountData[0],cycleCountData[1],strSerialNumbersData);
			strValue=strValue.replace(" ", "");
			System.out.println("Model: "+strValue);
			
			modelStr=strValue;
		} catch (Exception e) {
			e.printStackTrace();
			ToastUtil.showToast(this,"Version Show Text Exception !!!!!!!!");
		}
		}
	}
	
	/**
	 * Clamps to maxCount, then colors by fraction: up to 0.35 red, up to 0.7 yellow, above that
	 * green. Example 50 gives 0.5, yellow; negative values give red.
	 */
	private void setModelColor(int currentCount) {
		currentCount=(currentCount>maxCount)?maxCount:currentCount;
		this.currentCount=currentCount;
		float section=(float)currentCount/maxCount;
		int color;
		if(section<=0.35f){
			color=SECTION_COLORS[0];
		}else if(section<=0.7f){
			color=SECTION_COLORS[1];
		}else{
			color=SECTION_COLORS[2];
		}
		versionText.setTextColor(color);
	}
	
	/**
	 * True while waiting for the speed to reach zero; curTime holds when it did.
	 */
	private boolean isZeroTime=true;
	private long curTime=0;
	/**
	 * Stays -1 until a version reply sets it from byte 4.
	 */
	private double nTotalVol=-1;
	private long lCurrFaulTime = 0;//每8秒记录一次
	/**
	 * Time of the last accepted driving frame; frames closer than lTimeDelay ms to it are skipped.
	 */
	private long lCurrTime=0;//记录当前系统时间（毫秒数）
	private long lTimeDelay = 150;
	/**
	 * -1 means unknown; calcRemaining skips its estimate while it is -1.
	 */
	private int nCurrUndervoltage=-1;
	/**
	 * Takes nV0 when unset, then waits for the mileage to rise by exactly one unit. It then
	 * measures the voltage drop nVs over that unit. With nV0 50, nV1 48 and undervoltage 40, nVs
	 * is 2 and the estimate is (48 - 40) / 2 = 4 units. After an estimate the samples reset to -1
	 * so the next unit starts over.
	 */
	private void calcRemaining(int nCurrV,int nMile)
	{
		if( nV0 == -1 || nV0 == 0 ){
			nV0 = nCurrV;
		}
		if( nCurrMile != -1 && ( nMile - nCurrMile == 1 ) ){
			nV1 = nCurrV;
			nVs = nV0 - nV1;
			if( nCurrUndervoltage != -1 && nVs != 0) {
				int nRemaining;
				if ((nV1 - nCurrUndervoltage) >= 0) {
					nRemaining = ((nV1 - nCurrUndervoltage) / nVs);
				} else {//电池电量小于0的情况
					nRemaining = 0;
				}
				if("1".equals(ConfKeyValue.getUnit())){
					nRemaining=(int) (nRemaining/1.6f);
				}
				nVs = -1;
				nV1 = -1;
				nV0 = -1;
			}
		}
		nCurrMile=nMile;
		Log.d("calcremaning", "V0:"+nV0+" ; V1:"+nV1+" ; UnderVol:"+nCurrUndervoltage+"; Vs:"+nVs);
	}
	
	/**
	 * Mileage unit seen on the previous frame, compared with the new one in calcRemaining.
	 */
	private int nCurrMile;
	private int curIndex=0;
	/** 最后的一次的里程*/
	private float lastMeter=0;
	/**
	 * Expects 14 values: speed in 1-2, voltage in 3, current in 4, temperature in 5, mileage in
	 * 6-8 and status bits in 13. isBLERun is set before the isStartRunView check, so early frames
	 * still satisfy the watchdog.
	 */
	private void receiverDataContent(int[] data) {
		String strData= "";
		if(data.length==14){
		if (System.currentTimeMillis() - lCurrTime >= lTimeDelay) {
			isBLERun = true;
			if(isStartRunView){
			lCurrTime=System.currentTimeMillis();
			int statusByte = data[13] & 0xFF;//状态
			// 当前速度
			int iData = data[1];
			// 16-bit big-endian raw speed, scaled by 36 / standValue and truncated to int. For
			// example, bytes 1 and 44 give 1*256 + 44 = 300, and 300*36 = 10800 before the division.
			int speed = (int) ( ( iData * 256 + data[2] ) * 36 * 1.0 / standValue );		// 速度
			float maxDegree=speed;
			// Adds stopped time to the stored total: stopping at t = 1000 ms and moving again at
			// 4000 ms adds 3000.
			if(speed==0){
				if(isZeroTime){
					isZeroTime=false;
					curTime=System.currentTimeMillis();
				}
			}else{
				if(!isZeroTime){
					isZeroTime=true;
					long time=System.currentTimeMillis()-curTime;
					String totaltime=ConfKeyValue.getTotalTime();
					long total=Long.valueOf(totaltime)+time;
					ConfKeyValue.setTotalTime(String.valueOf(total));
				}
			}
			toDegree = (defaultDegree / getWatchWeight()) *  maxDegree;
			
			onStartPointer(maxDegree);
			
			// 电压
			iData=data[3];
			
			strData =iData+"";
			// The raw voltage byte moves the small needle, clamped at 100.
			onStartSmallPointer(iData);
			
			int dPer = 0;

			// Charge percent between nCurrUndervoltage and nTotalVol. Example: nTotalVol 61.25,
			// minimum 40 and reading 50 give (10 / 21.25) * 100, truncated to 47, which is yellow.
			if (nTotalVol<= 0 && nCurrUndervoltage <= 0) {
				dPer = 0;
			} else {
				int nCurrVol=iData;
				double nMaxVol =nTotalVol ;
				int nMinVol = nCurrUndervoltage;
				dPer = (int) ( ( ( nCurrVol- nMinVol ) / (nMaxVol - nMinVol) ) *100 );
			}
			setModelColor(dPer);
			// The LED voltage shows at most 99: a reading of 120 appears as 99.
			if(!StringUtil.isEmpty(strData)){
				int d=Integer.parseInt(strData);
				if(d>99){
					d=99;
				}
				strData=String.valueOf(d);
			}
			voltageText.setText(strData);
			setData(strData, inputVText);
			
			// 输出电流
			 int workElectric=data[4];
			 
			strData= String.format("%d", workElectric);
			
			setData(strData, outputVText);
			
			// 温度
			int workTemp = data[5];
			 strData = String.format("%d", workTemp);
			// Bands: below 0, below 20, 40, 60, 80, then 80 and up, each with its own image.
			if( workTemp < 0 )
				temp.setBackgroundResource(R.drawable.light_1);
			else if ( workTemp<20 )
				temp.setBackgroundResource(R.drawable.dianliang_55);
			else if ( workTemp<40 )
				temp.setBackgroundResource(R.drawable.dianliang_44);
			else if ( workTemp<60 )
				temp.setBackgroundResource(R.drawable.dianliang_33);
			else if ( workTemp<80 )
				temp.setBackgroundResource(R.drawable.dianliang_22);
			else
				temp.setBackgroundResource(R.drawable.dianliang_11);
			
			// 里程
			int mileageHigh = data[6];
			int mileageMiddle = data[7];
			int mileageLow = data[8];
			// 24-bit big-endian mileage counter. For example, bytes 1, 2, 3 give 65536 + 512 + 3 =
			// 66051, which is then divided by standValue * 1000 to get distance.
			int mileageValue = mileageHigh * 256 * 256 + mileageMiddle * 256 + mileageLow;
			
			// Passes whole distance units, so calcRemaining sees a step only when the integer part
			// rises.
			calcRemaining(iData, (int) ( mileageValue / ( standValue * 1000.0 ) ) );
			// Initial mileage of the session, stored once because initView clears it.
			String firstspeed=ConfKeyValue.getFirstSpeed();
			if(StringUtil.isEmpty(firstspeed)){
				String cur=String.format("%.1f", mileageValue/(standValue * 1000.0));
				ConfKeyValue.setFirstSpeed(cur);
			}
			String curstr=String.format("%.1f", mileageValue/(standValue * 1000.0));
			// Loads the last saved mileage and stored odometer, and raises the odometer to at
			// least that mileage. If the current reading has not fallen below it, the last mileage
			// is subtracted. Example: last 10.0, stored 25.0, current 12.0 keeps 15.0; current 3.0
			// keeps 25.0. isMileageRun is set back to true at the end of each frame, so this block
			// runs on every accepted frame.
			if(isMileageRun){
			isMileageRun=false;
			//获取历史的里程
			String lastMile = AppConfig.getCurMeliter();
			float lastM = 0;
			if (!StringUtil.isEmpty(lastMile)) {
				lastM = Float.parseFloat(lastMile);
			}
			lastMeter = lastM;

			String all = AppConfig.get("KEY_CURR_ODO");
			float odo = 0f;
			if (null != all && all.length() > 0) {
				odo =Float.parseFloat(all);
			}
			if (odo < lastM) {
				odo = lastM;
			}
			float keptOdo;
			if (Float.parseFloat(curstr) >= lastM) {
				keptOdo = odo - lastM;
			} else {
				keptOdo = odo;
			}
			AppConfig.put("KEY_CURR_ODO", String.valueOf(keptOdo));
			}
			//保存当前里程
			AppConfig.putCurMeliter(curstr);
			//按单位换算里程
			String mile=String.format("%.1f", "1".equals(ConfKeyValue.getUnit())?mileageValue/(standValue * 1000.0)/1.6f:mileageValue/(standValue * 1000.0));
			String str=AppConfig.getSpeed(maxDegree,System.currentTimeMillis(), mile,mxsText.getText().toString());
			// A result containing "-" is shown as "0".
			if(str.contains("-")){
				str="0";
			}
			if(str.length()>0){
				setData(str, avsText);
			}
			
			// Odometer text from AppConfig.getODO; values above 9999999 are shown as "0.0".
			String strODO = AppConfig.getODO(mile);
			if(!StringUtil.isEmpty(strODO)){
				float odo=Float.parseFloat(strODO);
				if(odo>9999999){
					odo=0f;
				}
				strODO=String.valueOf(odo);
			}
			odometerText.setText(strODO);
			// The tag holds the raw, unconverted mileage text that AppConfig.reset receives.
			odometerText.setTag(curstr);
			AppConfig.reset((String)odometerText.getTag());
			isMileageRun=true;
			
			if (System.currentTimeMillis() - lCurrFaulTime >= (8 * 1000))// 每8秒记录一次
			{
				lCurrFaulTime = System.currentTimeMillis();
			}
			
			// 状态位 0x20
			 strData = "";
			 int statusBit20 = (statusByte & 0x20);
			if (statusBit20 > 0)
				strData = getString(R.string.string_holzer_yes);
			else
				strData = getString(R.string.string_holzer_no);
			strData = setData(strData, statusText);
			
			// 当前控制模式
			int statusBit40 =  (statusByte & 0x40);
			int statusBit80 =  (statusByte & 0x80);
			
			if (statusBit40 > 0 && statusBit80==0) {
				strData = getString(R.string.string_mode_energy);
			} else if (statusBit40 > 0 && statusBit80 > 0) {
					strData = getString(R.string.string_mode_highspeed);
			}else if (statusBit80 > 0 && statusBit40==0) {
				strData = getString(R.string.string_mode_normal);
			}else if (statusBit40==0 && statusBit80==0) {
				strData = getString(R.string.string_mode_lock);
			}
			strData = setData(strData, modeText);
			
			}
		}
		}
	}

	/**
	 * Null or empty text is shown as "Normal". It always returns "", so callers that assign the
	 * result clear strData.
	 */
	public String setData(String strData, TextView textView)
	{
		if( textView != null )
		{
			if( strData == null )
				strData = "";
			textView.setText( StringUtil.isEmpty(strData) ? "Normal" : strData );
		}
		return "";
	}

	@Override
	protected void initTitle() {
		super.initTitle();
	}

	/**
	 * Returning false leaves layout touches unhandled by this listener.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	/**
	 * Counts four-finger touch events at most once per 200 ms; the third opens the dealer dialog.
	 * Example: events at 0, 300 and 600 ms open it, while events 100 ms apart count once. The
	 * password list is refilled on a background thread, so it holds entries only after
	 * readFromXLS2003 returns.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		int count=event.getPointerCount();
		System.out.println("point: "+count);
		if(count==4){
			if(System.currentTimeMillis()-lastTime>200){
				lastTime=System.currentTimeMillis();
				clickCount++;
				if(clickCount==3){
					new Thread(){

						@Override
						public void run() {
							pwdList.clear();
							pwdList.addAll(HttpUtils.readFromXLS2003());
						}
					}.start();
					clickCount=0;
					View layout=getLayoutInflater().inflate(R.layout.dialog_dealersetting,null);
					dialog = new Dialog(CarInfoActivity.this, R.style.ScanLoginWebWxInfoDialog);   
					dialog.show();
					dialog.setContentView(layout);
					TextView submit = (TextView) layout.findViewById(R.id.submit);
					TextView cancle = (TextView) layout.findViewById(R.id.cancle);
					dealeredit = (EditText) layout.findViewById(R.id.dealeredit);
					submit.setOnClickListener(onDialogClick);
					cancle.setOnClickListener(onDialogClick);
				}
			}
		}
		return true;
	}
	
	/**
	 * Synchronized because a background thread fills it while the UI thread reads it.
	 */
	private List<String> pwdList=Collections.synchronizedList(new ArrayList<String>());
	
	 /**
	  * Opens DealerSettingActivity only when the trimmed input exactly matches an entry in
	  * pwdList.
	  */
	 OnClickListener onDialogClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.submit:
				String pwd = dealeredit.getText().toString().trim();
				if(pwdList.contains(pwd)){
					dialog.dismiss();
					Intent deal=new Intent(CarInfoActivity.this,DealerSettingActivity.class);
					startActivity(deal);
				}else{
					ToastUtil.showToast(CarInfoActivity.this, "wrong passwrod");
				}
				break;
			case R.id.cancle:
				dialog.dismiss();
				break;
			default:
				break;
			}
		}
	};
	
	/**点击的次数*/
	private int clickCount=0;
	
	/**
	 * Time of the last counted four-finger event.
	 */
	private long lastTime=0;

}
