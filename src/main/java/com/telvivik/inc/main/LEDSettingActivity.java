/*
 * Lets the user choose a colour, a brightness level and a flash mode for a Bluetooth LED, and
 * sends each choice as a nine-byte packet to a GATT characteristic. The list data holds hex colour
 * strings: slot 0 is the active colour and later slots are palette swatches. Each edit to that
 * list is saved through ConfKeyValue as a comma-joined string, with picker x,y positions stored
 * per slot index. Palette clicks, the colour picker, the brightness slider and the on/off checkbox
 * all end in changeColor or writeLedColor, which share currentColor and the
 * maxRed/maxGreen/maxBlue ceilings. While the screen is resumed, a one-second timer counts ticks
 * with no incoming c0 event; after two such ticks it shows a disconnect dialog that sends the user
 * back to MainActivity.
 */
package com.telvivik.inc.main;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telvivik.inc.R;
import com.telvivik.inc.adapter.ColorAdapter;
import com.telvivik.inc.adapter.IAdapterListener;
import com.telvivik.inc.application.ConfKeyValue;
import com.telvivik.inc.application.MyApplication;
import com.telvivik.inc.base.BaseActivity;
import com.telvivik.inc.base.Commands;
import com.telvivik.inc.bean.CarInfoEvent;
import com.telvivik.inc.utils.SecurityModuleTools;
import com.telvivik.inc.utils.StringUtil;
import com.telvivik.inc.utils.ToastUtil;
import com.telvivik.inc.widget.ColorPicker;
import com.telvivik.inc.widget.TGridView;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

@SuppressLint("NewApi")@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class LEDSettingActivity extends BaseActivity implements  IAdapterListener {

	/**
	 * Service and characteristic that writeLedColor writes the colour packet to.
	 */
	private static UUID SERVICE_UUID = UUID
			.fromString("0F557A00-A37D-E411-BEDB-50ED7800A5A5");
	private static UUID CHAR_UUID = UUID
			.fromString("0F557A02-A37D-E411-BEDB-50ED7800A5A5");
	private LinearLayout linearlayout;
	private CheckBox restoreCheck;
	private CheckBox openCheck;
	private TextView brightnessText;
	private SeekBar brightnessSeek;
	private TGridView gridview;
	/**
	 * Hex colour strings without '#'. Index 0 is the active colour, and indices 1 and up are
	 * swatches; edits are saved back with ConfKeyValue.setDefaultColor.
	 */
	private List<String> data = new ArrayList<String>();
	private ColorAdapter coloradapter; 
	/**
	 * Full-brightness hex of the active colour; changeColor(int, boolean) scales this value, not
	 * the last value written.
	 */
	private String currentColor = "";
	/**
	 * Last hex value actually passed to writeLedColor, handed on to LEDFlashTypeActivity.
	 */
	private String progressColor = "";
	private int currentProgress = 0;
	private int currentIndex = -1;
	private static final int REQUEST_CODE_FLASH_TYPE = 1001;
	private TextView flashtypeText;
	/**
	 * Static, so its value outlives this activity instance; it gates every handler that writes a
	 * colour.
	 */
	public static boolean isOpenLED = false;
	/**
	 * Flash mode sent as the ninth packet byte; 0 shows as Close in flashtypeText, and any other
	 * value as Open.
	 */
	private int flashType = 0;
	/**
	 * Set true before openCheck is checked in code so the listener skips its restore branch;
	 * cleared when the LED is turned off.
	 */
	private boolean isDefaultColor = false;
	/**
	 * Brightness level, 1 to 10, applied last; it is reused when the picker selects a new colour.
	 */
	private int curProgress = 0;
	
	private ColorPicker colorpicker;

	/**
	 * Runs 200 ms after initView and after palette clicks. With the LED on, it moves the picker to
	 * the position stored under key "0", or to 279,240 if none is stored; with the LED off, it
	 * blanks slot 0 to 000000.
	 */
	private Handler mhand = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if(openCheck.isChecked()){
				String loc = ConfKeyValue.queryAppSet("0");				
				if(StringUtil.isEmpty(loc)){
					loc = "279,240";
				}
				String[] l = loc.split(",");
				colorpicker.setDefaultColor(Float.valueOf(l[0]), Float.valueOf(l[1]));
			} else {
				data.remove(0);
				data.add(0, "000000");
				colorpicker.setDefaultColor(279f, 240f);
				coloradapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Per-channel ceilings taken from the active colour at full level; changeColor(int, boolean)
	 * never writes a channel above them.
	 */
	private int maxRed = 0;
	private int maxGreen = 0;
	private int maxBlue = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		layoutId = R.layout.activity_ledsetting;
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		initView();
	}


	private void initView(){
		linearlayout = (LinearLayout) this.findViewById(R.id.linlayout);
		restoreCheck = (CheckBox) this.findViewById(R.id.check_restorecolorsettings);
		openCheck = (CheckBox) this.findViewById(R.id.check_open);
		brightnessText = (TextView) this.findViewById(R.id.text_brightness);
		brightnessSeek = (SeekBar) this.findViewById(R.id.seek_brightness);
		gridview = (TGridView) this.findViewById(R.id.gridview);
		flashtypeText = (TextView) this.findViewById(R.id.text_flashtype); 
		colorpicker = (ColorPicker) this.findViewById(R.id.piccolor);
		flashtypeText.setOnClickListener(onClick);

		initData();
		coloradapter = new ColorAdapter(this,data, this);
		gridview.setAdapter(coloradapter);

		// The reset dialog opens only on a check while the LED is on, so unchecking from onAlertOk
		// or onAlertCancel does not open it again.
		restoreCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isOpenLED){
					if(isChecked){	
						onAlertDlg(getString(R.string.alert_content_init),16);
					}
				}
			}
		});

		openCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Turning off sends an all-zero packet, resets the level to 10 and the flash to
				// Close, blanks slot 0 and saves the palette.
				if(!isChecked){
					currentIndex = -1 ;
					ConfKeyValue.setIsOpenLed("0");
					ConfKeyValue.setFlash("");
					closeLED();
					isOpenLED = false;
					flashtypeText.setText("Close");
					brightnessSeek.setProgress(10);
					brightnessText.setText(String.valueOf(10));
					isDefaultColor = false;
					
					data.remove(0);
					data.add(0, "000000");
					colorpicker.setDefaultColor(279f, 240f);
					coloradapter.notifyDataSetChanged();
					StringBuffer sb = new StringBuffer();
					for(int i=0;i<data.size();i++){
						String co = data.get(i);
						if(i==data.size()-1){
							sb.append(co);
						} else {
							sb.append(co).append(",");
						}						
					}
					ConfKeyValue.setDefaultColor(sb.toString());
					
				} else {
					ConfKeyValue.setIsOpenLed("1");
					isOpenLED = true;					
				}
				// The restore path runs once per on-cycle. It rebuilds slot 0 and the level from
				// the saved color:type:flag string, and maps a stored 000000 to ffffff so the LED
				// does not come back dark.
				if(!isDefaultColor){
					
					if(isChecked){
						isDefaultColor = true;
						String lastcolor = ConfKeyValue.getLastLedSet();
						if(!StringUtil.isEmpty(lastcolor)){
							String[] str = lastcolor.split(":");
							String colorp = ConfKeyValue.getColorProgress();
							if(StringUtil.isEmpty(colorp)){
								colorp = "10";
							}
							data.remove(0);
							if("000000".equals(str[0])){
								data.add(0,"ffffff");
							} else {
								data.add(0, str[0]);
							}						
							coloradapter.notifyDataSetChanged();
							
							int progr = Integer.parseInt(colorp);
							// Only a three-field saved string restores the flash type, the
							// ceilings and the level; a shorter string only updates slot 0.
							if(str.length==3){
								if(str[2].equals("1")){
								}
								int t = Integer.parseInt(str[1]);
								if(t==0) flashtypeText.setText("Close");
								else flashtypeText.setText("Open");
								flashType = t;
								if("000000".equals(str[0])){
									currentColor = "ffffff";							
								} else {
									currentColor = str[0];							
								}
								int c = Color.parseColor("#" + currentColor);
								maxRed = Color.red(c);
								maxBlue = Color.blue(c);
								maxGreen = Color.green(c);								
								// Scales currentColor by progr/10; for example, progr 5 on e61e19
								// (230,30,25) gives 115,15,12, written as 730f0c.
								changeColor(progr,true);	
								brightnessSeek.setProgress(progr);
							} 
						} else {
							// With no saved state, white at level 10 is written, provided the LED
							// is on, connected and authenticated.
							changeColor("ffffff");
							
							data.remove(0);
							data.add(0, "ffffff");
							coloradapter.notifyDataSetChanged();
						}
						String loc = ConfKeyValue.queryAppSet("0");								
						if(StringUtil.isEmpty(loc)){
							loc = "279,240";
						}
						String[] l = loc.split(",");
						colorpicker.setDefaultColor(Float.valueOf(l[0]), Float.valueOf(l[1]));
						coloradapter.notifyDataSetChanged();
						StringBuffer sb = new StringBuffer();
						for(int i=0;i<data.size();i++){
							String co = data.get(i);
							if(i==data.size()-1){
								sb.append(co);
							} else {
								sb.append(co).append(",");
							}						
						}
						ConfKeyValue.setDefaultColor(sb.toString());
					}
				}				
			}
		});
		currentProgress = brightnessSeek.getProgress();
		brightnessText.setText(String.valueOf(currentProgress));

		String curColor = getIntent().getStringExtra("curcolor");
		String open = ConfKeyValue.getIsOpenLED();
		// On startup with the LED stored as on, isDefaultColor is set before setChecked so the
		// listener's restore branch is skipped.
		if("1".equals(open)){
			isDefaultColor = true;
			openCheck.setChecked(true);	
			isOpenLED = true;
			String type = ConfKeyValue.getLedType();			
			if("0".equals(type)||StringUtil.isEmpty(type)){
				flashtypeText.setText("Close");
			} else {
				flashtypeText.setText("Open");
			}			
			// curcolor arrives as hex:type. currentLight turns the hex into a level from 1 to 10,
			// slot 0 takes the hex, and the slot-0 picker position is reset to 279,240.
			if(!StringUtil.isEmpty(curColor)){	
				String[] colordata = curColor.split(":");
				int x = currentLight(colordata[0], colordata[1]);
				brightnessSeek.setProgress(x);
				brightnessText.setText(String.valueOf(x));
				ConfKeyValue.setColorProgress(""+x);
				curProgress = x;
				data.remove(0);
				data.add(0, colordata[0]);
				ConfKeyValue.saveAppSet("0", "279,240");
				StringBuffer sb = new StringBuffer();
				for(int i=0;i<data.size();i++){
					String co = data.get(i);
					if(i==data.size()-1){
						sb.append(co);
					} else {
						sb.append(co).append(",");
					}						
				}
				flashType = Integer.parseInt(colordata[1]);
				if(flashType>0){
					flashtypeText.setText("Open");
				}
				ConfKeyValue.setDefaultColor(sb.toString());
				coloradapter.notifyDataSetChanged();
				currentColor = colordata[0];
				progressColor = colordata[0];
			}
		} else {
			isDefaultColor = false;
			isOpenLED = false;
			ConfKeyValue.setFlash("");
			flashtypeText.setText("Close");
			// CompoundButton notifies its listener only when the state changes, so this runs the
			// off branch only if the box was already checked.
			openCheck.setChecked(false);
		}
		brightnessSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(isOpenLED) {
					
					// The slider writes only once flashData holds 0 to 3, which only
					// onActivityResult sets; until the flash type screen returns, moving it writes
					// nothing.
					if(!StringUtil.isEmpty(currentColor)&&
							("0".equals(flashData)||"1".equals(flashData)||"2".equals(flashData)||"3".equals(flashData))){
						// Level 0 would write black, so it is raised to 1; setProgress re-enters
						// this listener with 1.
						if(progress==0){
							progress = 1;
							brightnessSeek.setProgress(progress);
						}
						brightnessText.setText(String.valueOf(progress));
						curProgress = progress;
						ConfKeyValue.setColorProgress(String.valueOf(progress));
						changeColor(progress,true);
						
					}
				}
			}
		});
		
		colorpicker.setOnColorChangedListennerD(new ColorPicker.OnColorChangedListener() {			
			@Override
			public void onColorChanged(int color, String hexStrColor,float x,float y) {
				if(isOpenLED){
					// Skips colours already in the palette, the 212421 value and any string that
					// is not six characters long, so repeated callbacks for one colour do not
					// rewrite the palette.
					if(!data.contains(hexStrColor)&&!hexStrColor.equals("212421")&&hexStrColor.length()==6){							
						data.remove(0);
						data.add(0,hexStrColor);
						ConfKeyValue.saveAppSet("0", x+","+y);
						StringBuffer sb = new StringBuffer();
						for(int i=0;i<data.size();i++){
							String co = data.get(i);
							if(i==data.size()-1){
								sb.append(co);
							} else {
								sb.append(co).append(",");
							}						
						}
						ConfKeyValue.setDefaultColor(sb.toString());

						coloradapter.notifyDataSetChanged();
						currentColor = hexStrColor;
						
						
						// Keeps the previous level; 0 means no level has been applied yet, so 10
						// is used.
						if(curProgress==0){
							curProgress = 10;
						} 
						
						flashType = 0;
						ConfKeyValue.setLedType("0");
						ConfKeyValue.setFlash("");
						flashtypeText.setText("Close");
						System.out.println("Current: "+currentColor);
						int c = Color.parseColor("#" + currentColor);
						maxRed = Color.red(c);
						maxBlue = Color.blue(c);
						maxGreen = Color.green(c);
						ConfKeyValue.setColorProgress(String.valueOf(curProgress));
						changeColor(curProgress,true);
					}
				}
			}
		});
		gridview.setFocusable(false);
		colorpicker.setFocusable(false);
		mhand.sendEmptyMessageDelayed(0, 200);
	}
	
	/**
	 * Derives a slider level from the brightest channel: 730f0c has a maximum of 115/255 ≈ 0.45,
	 * which rounds to 5. Each channel is then multiplied by that level and clamped to 0–255 to
	 * become the ceilings, which are saved with the type and flag 1 as the last LED set. The
	 * returned level is clamped to 1–10.
	 */
	private int currentLight(String color,String type){
		int c = Color.parseColor("#" + color);
		int r = Color.red(c);
		int b = Color.blue(c);
		int g = Color.green(c);
		float rf = r/255f;
		float bf = b/255f;
		float gf = g/255f;
		rf = Math.max(Math.max(rf, bf),gf);
		int x = Math.round(rf*10);
		System.out.println("Cu: "+x);
		int red = x*r;
		int blue = x*b;
		int green = x*g;
		if (red > 255){
			red = 255;
		} else if(red < 0){
			red = 0;
		}
		if (blue > 255){
			blue = 255;
		}else if(blue<0) {
			blue = 0;
		}
		if (green > 255){
			green = 255;
		}else if(green<0) {
			green = 0;
		}
		maxRed = red;
		maxBlue = blue;
		maxGreen = green;
		String rupStr = Integer.toHexString(red);
		if(rupStr.length()==1) {
			rupStr = "0"+rupStr;
		}
		String gupStr = Integer.toHexString(green);
		if(gupStr.length()==1) {
			gupStr = "0"+gupStr;
		}
		String bupStr = Integer.toHexString(blue);
		if(bupStr.length()==1) {
			bupStr = "0"+bupStr;
		}
		String colorUpStr = rupStr + gupStr + bupStr;
        
		String data = colorUpStr +":"+ type +":1";
		ConfKeyValue.setLastLedSet(data);
		if(x<=0){
			x = 1;
		} else if(x>10){
			x = 10;
		}
		return x;
	}
	
	@Override
	public void onAlertOk(int nFlag) {
		super.onAlertOk(nFlag);
		// Flag 16 is the reset confirmation raised from restoreCheck: the stored palette, last set
		// and flash are cleared, the level goes to 10, and white is written.
		switch(nFlag){
		case 16:
			ConfKeyValue.setDefaultColor("");
			ConfKeyValue.setLastLedSet("");
			ConfKeyValue.setColorProgress("10");
			ConfKeyValue.setLedType("0");
			ConfKeyValue.setFlash("");
			flashtypeText.setText("Close");
			curProgress = 10;
			flashType = 0;
			currentColor = "ffffff";
			maxRed = 255;
			maxBlue = 255;
			maxGreen = 255;
			colorpicker.setDefaultColor(279f, 240f);
			brightnessSeek.setProgress(10);
			brightnessText.setText(String.valueOf(10));
			// setDefaultColor("") above makes initData take its default branch, which clears data
			// before refilling it.
			initData();
			coloradapter.notifyDataSetChanged();			
			// Unchecking lets the box act as a one-shot trigger; the listener ignores unchecks.
			restoreCheck.setChecked(false);
			changeColor("ffffff");
			break;
		}
	}
	
	@Override
	public void onAlertCancel(int nFlag) {
		super.onAlertCancel(nFlag);
		restoreCheck.setChecked(false);		
	}
	
	/**
	 * Sets the active colour at full level: the ceilings follow the colour and the slider snaps to
	 * 10. The write happens only if the LED is on and the session is connected and authenticated.
	 */
	private void changeColor(String color){
		if(isOpenLED){	
			currentColor = color;
			int c = Color.parseColor("#" + currentColor);
			maxRed = Color.red(c);
			maxBlue = Color.blue(c);
			maxGreen = Color.green(c);
			brightnessSeek.setProgress( 10);

			if (!SecurityModuleTools.mConnected) {
				ToastUtil.showToast(this, "not connected");
			} else if (!SecurityModuleTools.mAuthenticated) {
				ToastUtil.showToast(this, "not authenticated");
			} else {				
				writeLedColor(color,(byte)flashType,true);
			}
		}
	}
	
	/**
	 * Passing isclose false zeroes the six colour bytes in getColorByte, and writeLedColor skips
	 * saving the last set because the colour is 000000.
	 */
	private void closeLED(){
		writeLedColor("000000",(byte)0,false);
	}
	
	/**
	 * Multiplies a 0–255 channel by change/10 and truncates; for example, 25 at level 5 gives 12.
	 */
	private int scale(int color,int change){	
		float f = (float)change/10;		
		return (int) (color*f);
	}
	
	/**
	 * Applies a level from 1 to 10 to currentColor. Each channel is clamped to 0–255 and then to
	 * its ceiling, and the result is formatted as two hex digits per channel before writing.
	 */
	private void changeColor(int change,boolean istrue){
		int color = Color.parseColor("#" + currentColor);
		int red = Color.red(color);
		int blue = Color.blue(color);
		int green = Color.green(color);
		red = scale(red, change);
		blue = scale(blue, change);
		green = scale(green, change);
		if (red > 255){
			red = 255;
		} else if(red<0){
			red = 0;
		}
		if (blue > 255){
			blue = 255;
		}else if(blue<0) {
			blue = 0;
		}
		if (green > 255){
			green = 255;
		}else if(green<0) {
			green = 0;
		}
		if (red>maxRed){
			red = maxRed;
		}
		if (green>maxGreen){
			green = maxGreen;
		}
		if (blue>maxBlue){
			blue = maxBlue;
		}
		// toHexString drops leading zeros, so single digits are padded to keep the string at six
		// characters.
		String rupStr = Integer.toHexString(red);
		if(rupStr.length()==1) {
			rupStr = "0"+rupStr;
		}
		String gupStr = Integer.toHexString(green);
		if(gupStr.length()==1) {
			gupStr = "0"+gupStr;
		}
		String bupStr = Integer.toHexString(blue);
		if(bupStr.length()==1) {
			bupStr = "0"+bupStr;
		}
		String colorUpStr = rupStr + gupStr + bupStr;
		writeLedColor(colorUpStr,(byte)flashType,istrue);
	}

	/**
	 * Fills data from the saved comma-joined palette, or with twelve defaults and their picker
	 * positions. The saved branch appends without clearing, so data must be empty on entry. Slot 0
	 * then becomes currentColor and sets the ceilings.
	 */
	private void initData(){
		String str = ConfKeyValue.getDefaultColor();
		if(StringUtil.isEmpty(str)){
			data.clear();
			data.add("ffffff");
			data.add("e61e19");
			data.add("e65626");
			data.add("efea3a");
			data.add("8abe42");
			data.add("165a3a");
			data.add("0b69b0");
			data.add("2b2e89");
			data.add("892687");
			data.add("db2671");
			data.add("fefefe");
			data.add("ffc0cb");
			initColorLocation();
		} else {
			String[] color = str.split(",");
			for(int i=0;i<color.length;i++){
				data.add(color[i]);
			}			
		}
		if(data.size()>0){
			currentColor = data.get(0);
			int c = Color.parseColor("#" + currentColor);
			maxRed = Color.red(c);
			maxBlue = Color.blue(c);
			maxGreen = Color.green(c);
		}
	}
	
	/**
	 * Keys 0 to 11 match palette indices, and each value is the picker x,y for that swatch, read
	 * back by onItemClick and mhand.
	 */
	private void initColorLocation(){	
		ConfKeyValue.saveAppSet("0", "309,338");
		ConfKeyValue.saveAppSet("1", "282,18");
		ConfKeyValue.saveAppSet("2", "207,45");
		ConfKeyValue.saveAppSet("3", "119,154");
		ConfKeyValue.saveAppSet("4", "55,275");
		ConfKeyValue.saveAppSet("5", "8,341");
		ConfKeyValue.saveAppSet("6", "408,433");
		ConfKeyValue.saveAppSet("7", "588,336");
		ConfKeyValue.saveAppSet("8", "438,245");
		ConfKeyValue.saveAppSet("9", "383,62");
		ConfKeyValue.saveAppSet("10", "365,326");
		ConfKeyValue.saveAppSet("11", "401,222");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent){
		super.onActivityResult(requestCode, resultCode, intent);

		// Results without an Intent are ignored, leaving flashData and flashType unchanged.
		if(intent != null){
			switch(requestCode){
			case REQUEST_CODE_FLASH_TYPE:
				// flashData is what unlocks the brightness slider; any value other than 0 shows
				// Open.
				flashData = intent.getStringExtra("data");
				flashType = intent.getIntExtra("type",0);
				if("0".equals(flashData)){
					flashtypeText.setText("Close");
				} else {
					flashtypeText.setText("Open");
				}
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	protected void initTitle() {
		super.initTitle();
		TextView titleText = (TextView) this.findViewById(R.id.title_text);
		titleText.setText("LED Lights");
	}

	
	@Override
	public void onItemClick(int position) {
		if(isOpenLED){
			if(position!=0){
				String color = data.get(position);
				if(!StringUtil.isEmpty(color)){
						String loc = ConfKeyValue.queryAppSet(String.valueOf(position));
						ConfKeyValue.saveAppSet("0", loc);			
						data.remove(0);
						data.add(0,color);				
						coloradapter.notifyDataSetChanged();
						// The message is handled after this method returns, so the picker moves to
						// the position just saved under key 0.
						mhand.sendEmptyMessage(0);
						currentColor = color;
						int c = Color.parseColor("#" + currentColor);
						maxRed = Color.red(c);
						maxBlue = Color.blue(c);
						maxGreen = Color.green(c);
						flashType = 0;
						ConfKeyValue.setLedType("0");
						ConfKeyValue.setFlash("");
						flashtypeText.setText("Close");
						brightnessSeek.setProgress(10);
						curProgress = 10;	
						if (!SecurityModuleTools.mConnected) {
							ToastUtil.showToast(this, "not connected");
						} else if (!SecurityModuleTools.mAuthenticated) {
							ToastUtil.showToast(this, "not authenticated");
						} else {				
							writeLedColor(color,(byte)flashType,true);
						}
				}
			}
		}
	}
	
	/**
	 * Flash selection returned by LEDFlashTypeActivity; empty until that screen returns.
	 */
	private String flashData = "";
	
	View.OnClickListener onClick = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.text_flashtype:
				// The flash type screen opens only while the LED is on, and is given the current
				// colour, the last written value and the mode.
				if(isOpenLED){
					Intent st = new Intent(LEDSettingActivity.this,LEDFlashTypeActivity.class);
					st.putExtra("currentColor", currentColor);
					st.putExtra("progressColor", progressColor); 
					st.putExtra("colortype", flashType);				
					startActivityForResult(st, REQUEST_CODE_FLASH_TYPE);
				}
				break;
			}
		}
	};

	/**
	 * isclose true marks the set as on (flag 1). The last set is saved as currentColor:type:flag,
	 * using the unscaled colour, unless either colour is 000000. Nothing is sent if the service or
	 * characteristic is missing, and a refused write shows a toast.
	 */
	private void writeLedColor(String color,byte type,boolean isclose) {
		if (!StringUtil.isEmpty(color)) {
			String s = "0";
			if(isclose){
				s = "1";
			}
			String data = currentColor +":"+ type + ":"+ s;
			if(!"000000".equals(currentColor) && !"000000".equals(color)){
				ConfKeyValue.setLastLedSet(data);
			}
			progressColor = color;
			BluetoothGattService gattService = SecurityModuleTools.mGatt
					.getService(SERVICE_UUID);
			if (gattService != null) {
				BluetoothGattCharacteristic gattChar = gattService
						.getCharacteristic(CHAR_UUID);
				if (gattChar != null) {
					byte[] colorbyte = getColorByte(color,type,isclose);
					gattChar.setValue(colorbyte);
					if (!SecurityModuleTools.mGatt
							.writeCharacteristic(gattChar)) {
						ToastUtil.showToast(this, "fail to request write operation");
					}
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registration pairs with the unregister in onPause; each resume starts a new Timer, which
		// onPause cancels.
		EventBus.getDefault().register(this);
		startrun();
	}

	@Override
	protected void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
		if(timer != null){
			timer.cancel();
		}
	}

	@Subscribe
	public void onEventMainThread(CarInfoEvent event){
		byte[] msg = event.getCarInfo();
		// Only c0 packets count as signs of life for the watchdog.
		if(msg[0] == Commands.c0){
			System.out.println("============= c0");
			Message m = timerhand.obtainMessage();
			m.what = 0;
			m.obj = msg;
			timerhand.sendMessage(m);
		}
	}
	
	/**
	 * Sets isBLERun on this handler's thread; the timer thread reads it and clears it on each
	 * tick.
	 */
	private Handler timerhand = new Handler(){    	
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			isBLERun = true;			
		}
	};
	
	private boolean isBLERun = false;
	private Timer timer;
	
	// Watchdog: if no 0xC0 packet arrives for two ticks, treat Bluetooth as disconnected
	private void startrun(){
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Because isBLERun is cleared on every tick, a tick with no fresh c0 in between
				// increments count.
				if(!isBLERun){
					count++;
				}else {
					count = 0;
				}
				isBLERun = false;	
				System.out.println("Led: "+count);
				if(count==2){
					count = 0;
					timer.cancel();						
					// The timer thread only posts a message, so the dialog is built on the thread
					// that created mTimeHandler.
					mTimeHandler.sendEmptyMessage(0);		
				}
			}
		}, 1000,1000);
	}
	
	/**
	 * Confirming the dialog closes the GATT connection, starts MainActivity with viewfrom true and
	 * calls exit on the application.
	 */
	private Handler mTimeHandler = new Handler(){    	
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);

			count = 0;
			AlertDialog.Builder dialog = new AlertDialog.Builder(LEDSettingActivity.this);
			dialog.setTitle("Notice");
			dialog.setMessage("Bluetooth disconnected");
			dialog.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					closeGatt();						
					isMileageRun = true;
					Intent main = new Intent(LEDSettingActivity.this,MainActivity.class);
					main.putExtra("viewfrom", true);
					startActivity(main);	
					MyApplication.getInstance().exit(); 
				}
			});		
			dialog.show();
		}
	};
	
	
	// Packet layout: each RGB component written twice, two zero bytes, then the flash type
	public byte[] getColorByte(String currentColor,byte type,boolean isclose){		
		// For 730f0c with type 2 and isclose true, the packet is 73 73 0f 0f 0c 0c 00 00 02; with
		// isclose false, the first six bytes are 0.
		byte[] b = new byte[9];
		int color = Color.parseColor("#" + currentColor);
		// The masks and shifts drop the alpha byte that parseColor adds.
		int red = (color & 0xff0000) >> 16;
		int green = (color & 0x00ff00) >> 8;
		int blue = (color & 0x0000ff);
		byte[] colorBytes =  {(byte)(red & 0xff),(byte)red,(byte)(green & 0xff),(byte)green,(byte)(blue&0xff),(byte)blue};
		if(!isclose){
			for(int i=0;i<colorBytes.length;i++){
				colorBytes[i] = 0;
			}
		}
		System.arraycopy(colorBytes, 0, b, 0, 6);
		b[6] = 0;
		b[7] = 0;
		b[8] = type;
		printHexString(b);
		return b;
	}

	public static void printHexString(byte[] b) {
		for (int i = 0; i < b.length; i++) {
			String hex = Integer.toHexString(b[i] & 0xFF);
			if (hex.length() == 1) {
				hex = '0' + hex;
			}
		}	
	}

	/**
	 * Overwrites the swatch at position with the active colour from slot 0, copies slot 0's picker
	 * position to that index, then saves the palette; position 0 is ignored.
	 */
	@Override
	public void onItemDeleteClick(int position) {
		if(position!=0){
			String color = data.get(0);
			if(!StringUtil.isEmpty(color)){
				data.remove(position);
				data.add(position,color);				
				String loc = ConfKeyValue.queryAppSet("0");
				ConfKeyValue.saveAppSet(String.valueOf(position), loc);	
				StringBuffer sb = new StringBuffer();
				for(int i=0;i<data.size();i++){
					String co = data.get(i);
					if(i==data.size()-1){
						sb.append(co);
					} else {
						sb.append(co).append(",");
					}						
				}
				ConfKeyValue.setDefaultColor(sb.toString());				
				coloradapter.notifyDataSetChanged();
			}
		}
	}
}
