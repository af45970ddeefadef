/*
 * Lets the user take two mileage readings and save a value derived from them as the stored stand
 * value. Pressing start or end arms getDataType, and the next CarInfoEvent whose first byte equals
 * Commands.c0 is posted through mhand to the main thread. There it is widened to unsigned ints and
 * decoded into a 24-bit mileage, which fills the armed slot. After the end reading, nResult is
 * (end - start) / 5, and the result button saves it through a confirmation dialog whose callback,
 * onAlertOk, writes AppConfig.
 */
package com.telvivik.inc.main;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.telvivik.inc.R;
import com.telvivik.inc.application.AppConfig;
import com.telvivik.inc.base.BaseActivity;
import com.telvivik.inc.base.Commands;
import com.telvivik.inc.bean.CarInfoEvent;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

public class StandActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{
	private View vLayoutStandDetail;
	private TextView vTextDefault;
	private TextView vTextStart;
	private TextView vTextEnd;
	private TextView vTextResult;
	private Button vBtnDefault;
	private Button vBtnStart;
	private Button vBtnEnd;
	private Button vBtnResult;

	private CheckBox vToggleStand;
	/**
	 * 0 means no reading is wanted, and 1 or 2 means the next decoded frame becomes the start or
	 * end reading; it drops back to 0 after each capture, so one press takes one frame.
	 */
	private int getDataType = 0;
	private int nStartValue = 0;
	private int nEndValue = 0;
	private int nResult = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		layoutId = R.layout.activity_stand;
		super.onCreate(savedInstanceState);
		vLayoutStandDetail = findViewById(R.id.stand_detail_layout);
		vTextDefault = (TextView) this.findViewById(R.id.stand_value_default);
		vTextStart = (TextView) this.findViewById(R.id.stand_value_start);
		vTextEnd = (TextView) this.findViewById(R.id.stand_value_end);
		vTextResult = (TextView) this.findViewById(R.id.stand_value_result);
		vBtnDefault= (Button) this.findViewById(R.id.stand_btn_default);
		vBtnStart= (Button) this.findViewById(R.id.stand_btn_start);
		vBtnEnd= (Button) this.findViewById(R.id.stand_btn_end);
		vBtnResult = (Button) this.findViewById(R.id.stand_btn_result);
		vToggleStand = (CheckBox) this.findViewById(R.id.stand_btn_stand);
		vBtnDefault.setOnClickListener(this);
		vBtnStart.setOnClickListener(this);
		vBtnEnd.setOnClickListener(this);
		vBtnResult.setOnClickListener(this);
		vToggleStand.setOnCheckedChangeListener(this);
		
		vTextDefault.setText(getString(R.string.stand_value_default, String.valueOf(AppConfig.getStandValue())));
		vTextStart.setText(getString(R.string.stand_value_start, "?"));
		vTextEnd.setText(getString(R.string.stand_value_end, "?"));
		vTextResult.setText(getString(R.string.stand_value_result, "?"));
		
		getDataType = 0;
		EventBus.getDefault().register(this);
		currentIndex = 0;
	}
	
	@Override
	protected void initTitle() {
		super.initTitle();
		TextView vTextTitle = (TextView) this.findViewById(R.id.title_text);
		vTextTitle.setText(R.string.title_stand);
	}
	
	@Override
	public void onAlertOk(int nFlag){
		super.onAlertOk(nFlag);
		if(nFlag == 1){
			// An empty string is stored rather than removing the key; the label is then redrawn
			// from whatever AppConfig.getStandValue returns for it.
			AppConfig.put("TAG_STAND_VALUE", "");
			vTextDefault.setText(getString(R.string.stand_value_default, String.valueOf(AppConfig.getStandValue())));
		}else if(nFlag == 2){
			AppConfig.put("TAG_STAND_VALUE", nResult + "");
			// Updates the inherited standValue as well as the stored copy, so code reading the
			// field sees the new value at once.
			standValue = nResult;
			vTextDefault.setText(getString(R.string.stand_value_default, String.valueOf(AppConfig.getStandValue())));
		}
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.stand_btn_default:
			onAlertDlg(getString(R.string.string_stand_dlg_default), 1);
			break;
		case R.id.stand_btn_start:
			getDataType = 1;
			vTextStart.setText(getString(R.string.stand_value_start, getString(R.string.string_stand_data_geting)));
			break;
		case R.id.stand_btn_end:
			getDataType = 2;
			vTextEnd.setText(getString(R.string.stand_value_end, getString(R.string.string_stand_data_geting)));
			break;
		case R.id.stand_btn_result:
			// Only results from 1 to 1000 may be saved: readings 0 and 5004 give 1000 and are
			// accepted, while 0 and 5005 give 1001 and show the toast; a result of zero or below,
			// as when end is below start, is also refused.
			if(nResult >= 1 && nResult <= 1000){
				onAlertDlg(getString(R.string.alert_dlg_set_stand), 2);
			}else{
				Toast.makeText(this, R.string.toast_set_stand_error, Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(isChecked){
			vLayoutStandDetail.setVisibility(View.VISIBLE);
		}else{
			vLayoutStandDetail.setVisibility(View.GONE);
		}
	}
	
	private int[] getIntFromByte(byte[] b) {
		Commands.getCommandType(b);
		int bParamData[] = new int[b.length];
		for (int i = 0; i < b.length; i++) {
			// Adding 256 maps a signed byte to its unsigned value, so -1 becomes 255 and -128
			// becomes 128.
			if (b[i] < 0) {
				bParamData[i] = ((b[i] + 256) % 256);
			} else {
				bParamData[i] = b[i];
			}
		}
		return bParamData;
	}
	
	@Subscribe
	public void onEventMainThread(CarInfoEvent event) { 
	 	byte[] msg = event.getCarInfo(); 
	    // An empty payload would throw here; frames with any other first byte are dropped.
	    if(msg[0] == Commands.c0){
	    	Message m = mhand.obtainMessage();
	    	m.obj = msg;
	        mhand.sendMessage(m); 
	    }
	}
	
	@Override 
	protected void onDestroy() { 
		super.onDestroy(); 
	    EventBus.getDefault().unregister(this); 
	}
	/**
	 * The no-argument Handler binds to the looper of the thread creating the activity, so
	 * handleMessage runs there after the event callback returns.
	 */
	private Handler mhand = new Handler()
    {
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            byte[] m = (byte[]) msg.obj;
            int[] data = getIntFromByte(m);
            // The progress dialog is closed on any reply, even when getDataType is 0 and the
            // reading is then discarded.
            if (progressDialog != null)
            {
                cancelProgress();
            }
            receiverDataContent(data);
        }
    };
	
    private void receiverDataContent(int[] data){
    	//解析车辆总里程
    	int mileageHigh = data[6];
    	int mileageMiddle = data[7];
    	int mileageLow = data[8];
    	// Bytes 6, 7 and 8 form a big-endian 24-bit value, so 1, 2 and 3 give 65536 + 512 + 3 =
    	// 66051; the array needs at least nine entries or this throws.
    	int value = mileageHigh * 256 * 256 + mileageMiddle * 256 + mileageLow;
    	if(getDataType == 1){
    		nStartValue = value;
    		getDataType = 0;
        	vTextStart.setText(getString(R.string.stand_value_start, String.valueOf(nStartValue)));
    	}else if(getDataType == 2){
    		nEndValue = value;
    		getDataType = 0;
        	vTextEnd.setText(getString(R.string.stand_value_end, String.valueOf(nEndValue)));
        	// Truncating division: start 1000 and end 2009 give 1009 / 5 = 201, and pressing end
        	// without a start reading divides end by 5 because nStartValue is still 0.
        	nResult = (nEndValue - nStartValue) / 5;
        	vTextResult.setText(getString(R.string.stand_value_result, String.valueOf(nResult)));
    	}
    	
	}
    
	@Override
	public String receiverBLEDataSearch(int[] data) {
		//解析车辆总里程
    	int mileageHigh = data[6];
    	int mileageMiddle = data[7];
    	int mileageLow = data[8];
    	int value = mileageHigh * 256 * 256 + mileageMiddle * 256 + mileageLow;
    	if(getDataType == 1){
    		nStartValue = value;
    		getDataType = 0;
        	vTextStart.setText(getString(R.string.stand_value_start, String.valueOf(nStartValue)));
    	}else if(getDataType == 2){
    		nEndValue = value;
    		getDataType = 0;
        	vTextEnd.setText(getString(R.string.stand_value_end, String.valueOf(nEndValue)));
        	nResult = (nEndValue - nStartValue) / 5;
        	vTextResult.setText(getString(R.string.stand_value_result, String.valueOf(nResult)));
    	}
		// Always returns an empty string after updating the screen.
		return "";
	}
	@Override
	protected void onResume() {
		super.onResume();
    	onStartReqTimer();
	}
}
