/*
 * Lets the user edit one group of device settings, chosen by an integer flag, and hands the edited
 * settings back to the activity that started it. The caller passes the settings as JSON under
 * TAG_OBJ, the flag under TAG_SET_FLAG and a title under TAG_TITLE_NAME. initView parses these,
 * binds the controls and has initShowView reveal the section the flag selects. Checkboxes, seek
 * bars and the rotation and Holzer text views all write into the shared deviceSetInfo, then call
 * that section's init method to redraw it from the model. Leaving through the title back button or
 * the Back key runs onFinishThis, which returns the settings with the flag as result code.
 */
package com.telvivik.inc.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.telvivik.inc.R;
import com.telvivik.inc.base.BaseActivity;
import com.telvivik.inc.struts.DeviceSetInfo;

public class SetInfoModifyActivity extends BaseActivity implements
                    View.OnClickListener, SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener{

    /**
     * Picks the section initShowView reveals and is also the result code in onFinishThis. It stays
     * -1 when the intent has no TAG_SET_FLAG, and -1 matches no case, so no section is revealed.
     */
    private int nFlag = -1;

    /**
     * Container for each settings section. initShowView makes at most one of them visible; the
     * others keep whatever visibility the layout gives them.
     */
    private View vLayoutHardStart;
    private View vLayoutSoftStart;
    private View vLayoutSpeeding;
    private View vLayoutRotation;
    private View vLayoutSpeedLimit;
    private View vLayoutReverseSpeed;
    private View vLayoutEBSBrake;
    private View vLayoutMaxA;
    private View vLayoutMaxPahaseA;
    private View vLayoutHolzer;
    private View vLayoutUnderVoltage;

    /**
     * Sections with a toggle pair an on/off checkbox with a value label and a seek bar. The label
     * and bar are hidden while the checkbox is off.
     */
    private CheckBox vToggleHardStart;
    private TextView vTextHardStart;
    private SeekBar vSeekBarHardStart;

    private CheckBox vToggleSoftStart;
    private TextView vTextSoftStart;
    private SeekBar vSeekBarSoftStart;

    private CheckBox vToggleSpeeding;
    private TextView vTextSpeedingScale;
    private TextView vTextSpeedLowScale;
    private SeekBar vSeekBarSpeedScale;
    private SeekBar vSeekBarSpeedLowScale;

    private CheckBox vToggleSpeedLimit;
    private TextView vTextSpeedLimit;
    private SeekBar vSeekBarSpeedLimit;

    /**
     * Reverse speed, max A, max phase A and under voltage have no checkbox, so their label and bar
     * stay shown whenever their section is.
     */
    private TextView vTextReverseSpeed;
    private SeekBar vSeekBarReverseSpeed;

    private CheckBox vToggleEBSBrake;
    private TextView vTextEBSBrake;
    private SeekBar vSeekBarEBSBrake;

    private TextView vTextMaxA;
    private SeekBar vSeekBarMaxA;

    private TextView vTextMaxPahaseA;
    private SeekBar vSeekBarMaxPahaseA;

    /**
     * Rotation and Holzer each use two text views as a two-way choice. The chosen view gets the
     * blue background and the other gets gray9.
     */
    private TextView vTextRotationPos;
    private TextView vTextRotationBack;

    private TextView vTextHolzer120;
    private TextView vTextHolzer60;

    private TextView vTextUnderVoltage;
    private SeekBar vSeekBarUnderVoltage;

    // Minimum values; seek bar progress is the value minus these offsets
    private final int nHardStart = 1;
    private final int nSoftStart = 1;
    private final int nSpeedingScale = 5;
    private final int nSpeedingLowScale = 10;
    /**
     * Example: a speed limit of 50 sits at progress 20, and onProgressChanged turns progress 0
     * back into 30. Under voltage has no offset here, so its progress is the volt value itself.
     */
    private final int nSpeedLimitScale = 30;
    private final int nReverseSpeedScale = 10;
    private final int nEBSBrake = 1;
    private final int nMaxA = 50;
    private final int nMaxPahaseA = 50;

    /**
     * The single model that every listener changes and every init method reads. onFinishThis sends
     * it back to the caller.
     */
    private DeviceSetInfo deviceSetInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // layoutId is set before super.onCreate runs. initView comes after super.onCreate returns,
        // because its findViewById lookups need the layout in place.
        layoutId = R.layout.activity_setinfomodify;
        super.onCreate(savedInstanceState);
        initView();
    }

    @Override
    protected void initTitle() {
        super.initTitle();
        // Guarded because btnTitleBack can be null. When it exists, its clicks reach onClick,
        // which finishes with the result when the clicked view's id is leftBtn.
        if(btnTitleBack != null){
            btnTitleBack.setOnClickListener(this);
        }
    }

    private void initView(){

        // If parsing yields null, a fresh DeviceSetInfo takes its place just below, so the init
        // methods never call getters on null.
        deviceSetInfo = JSONObject.parseObject(getIntent().getStringExtra("TAG_OBJ"), DeviceSetInfo.class);
        nFlag = getIntent().getIntExtra("TAG_SET_FLAG", -1);
        String strName = getIntent().getStringExtra("TAG_TITLE_NAME");
        // A missing title becomes an empty string, so the title view shows nothing.
        if(strName == null){
            strName = "";
        }
        if(deviceSetInfo == null){
            deviceSetInfo = new DeviceSetInfo();
        }

        TextView vTextTitle = (TextView)findViewById(R.id.title_text);
        vTextTitle.setText(strName);

        vLayoutHardStart = findViewById(R.id.modify_layout_hardstart);
        vLayoutSoftStart = findViewById(R.id.modify_layout_softstart);
        vLayoutSpeeding = findViewById(R.id.modify_layout_speeding);
        vLayoutRotation = findViewById(R.id.modify_layout_rotation);
        vLayoutSpeedLimit = findViewById(R.id.modify_layout_speedlimit);
        vLayoutReverseSpeed = findViewById(R.id.modify_layout_reversespeed);
        vLayoutEBSBrake = findViewById(R.id.modify_layout_ebsbrake);
        vLayoutMaxA = findViewById(R.id.modify_layout_maxa);
        vLayoutMaxPahaseA = findViewById(R.id.modify_layout_maxpahasea);
        vLayoutHolzer = findViewById(R.id.modify_layout_holzer);
        vLayoutUnderVoltage = findViewById(R.id.modify_layout_undervoltage);

        vToggleHardStart = (CheckBox)this.findViewById(R.id.modify_power_hardstart);
        vTextHardStart = (TextView)this.findViewById(R.id.modify_value_hardstart);
        vSeekBarHardStart = (SeekBar)this.findViewById(R.id.modify_seekbar_hardstart);

        vToggleSoftStart = (CheckBox)this.findViewById(R.id.modify_power_softstart);
        vTextSoftStart = (TextView)this.findViewById(R.id.modify_value_softstart);
        vSeekBarSoftStart = (SeekBar)this.findViewById(R.id.modify_seekbar_softstart);

        vToggleSpeeding = (CheckBox)this.findViewById(R.id.modify_power_speeding);
        vTextSpeedingScale = (TextView)this.findViewById(R.id.modify_value_speedingscale);
        vTextSpeedLowScale = (TextView)this.findViewById(R.id.modify_value_speedinglowscale);
        vSeekBarSpeedScale = (SeekBar)this.findViewById(R.id.modify_seekbar_speedingscale);
        vSeekBarSpeedLowScale = (SeekBar)this.findViewById(R.id.modify_seekbar_speedinglowscale);

        vToggleSpeedLimit = (CheckBox)this.findViewById(R.id.modify_power_speedlimit);
        vTextSpeedLimit = (TextView)this.findViewById(R.id.modify_value_speedlimit);
        vSeekBarSpeedLimit = (SeekBar)this.findViewById(R.id.modify_seekbar_speedlimit);

        vTextReverseSpeed = (TextView)this.findViewById(R.id.modify_value_reversespeed);
        vSeekBarReverseSpeed = (SeekBar)this.findViewById(R.id.modify_seekbar_reversespeed);

        vToggleEBSBrake = (CheckBox)this.findViewById(R.id.modify_power_ebsbrake);
        vTextEBSBrake = (TextView)this.findViewById(R.id.modify_value_ebsbrake);
        vSeekBarEBSBrake = (SeekBar)this.findViewById(R.id.modify_seekbar_ebsbrake);

        vTextMaxA = (TextView)this.findViewById(R.id.modify_value_maxa);
        vSeekBarMaxA = (SeekBar)this.findViewById(R.id.modify_seekbar_maxa);

        vTextMaxPahaseA = (TextView)this.findViewById(R.id.modify_value_maxpahasea);
        vSeekBarMaxPahaseA = (SeekBar)this.findViewById(R.id.modify_seekbar_maxpahasea);

        vTextRotationPos = (TextView)this.findViewById(R.id.modify_value_rotation_pos);
        vTextRotationBack = (TextView)this.findViewById(R.id.modify_value_rotation_back);

        vTextHolzer120 = (TextView)this.findViewById(R.id.modify_value_holzer_120);
        vTextHolzer60 = (TextView)this.findViewById(R.id.modify_value_holzer_60);

        vTextUnderVoltage = (TextView)this.findViewById(R.id.modify_value_undervoltage);
        vSeekBarUnderVoltage = (SeekBar)this.findViewById(R.id.modify_seekbar_undervoltage);

        // Listeners are attached before initShowView runs. Because of this, the setChecked and
        // setProgress calls made while filling the controls already reach onCheckedChanged and
        // onProgressChanged.
        vToggleHardStart.setOnCheckedChangeListener(this);
        vToggleSoftStart.setOnCheckedChangeListener(this);
        vToggleSpeeding.setOnCheckedChangeListener(this);
        vToggleSpeedLimit.setOnCheckedChangeListener(this);
        vToggleEBSBrake.setOnCheckedChangeListener(this);

        vSeekBarHardStart.setOnSeekBarChangeListener(this);
        vSeekBarSoftStart.setOnSeekBarChangeListener(this);
        vSeekBarSpeedScale.setOnSeekBarChangeListener(this);
        vSeekBarSpeedLowScale.setOnSeekBarChangeListener(this);
        vSeekBarSpeedLimit.setOnSeekBarChangeListener(this);
        vSeekBarReverseSpeed.setOnSeekBarChangeListener(this);
        vSeekBarEBSBrake.setOnSeekBarChangeListener(this);
        vSeekBarMaxA.setOnSeekBarChangeListener(this);
        vSeekBarMaxPahaseA.setOnSeekBarChangeListener(this);
        vSeekBarUnderVoltage.setOnSeekBarChangeListener(this);

        vTextRotationPos.setOnClickListener(this);
        vTextRotationBack.setOnClickListener(this);
        vTextHolzer120.setOnClickListener(this);
        vTextHolzer60.setOnClickListener(this);

        // Runs last, once every view and listener is in place, so the chosen section can be drawn
        // and wired.
        initShowView(nFlag);
    }

    private void initHardStart(boolean isInit){
        // An openstate of zero hides the label and bar. Any other value shows them and loads the
        // current value.
        if(deviceSetInfo.getOpenstate() == 0){
            vToggleHardStart.setChecked(false);
            vTextHardStart.setVisibility(View.GONE);
            vSeekBarHardStart.setVisibility(View.GONE);
        }else{
            // If this actually flips the box, onCheckedChanged fires and stores openstate as 1,
            // then calls this method again. The second call finds the box already checked and goes
            // no deeper.
            vToggleHardStart.setChecked(true);

            vTextHardStart.setVisibility(View.VISIBLE);
            vSeekBarHardStart.setVisibility(View.VISIBLE);

            vTextHardStart.setText(String.format("%d", deviceSetInfo.getHardstart()));
            // Progress is the value minus nHardStart, the offset onProgressChanged adds back, so a
            // hard start of 1 sits at the left end.
            vSeekBarHardStart.setProgress(deviceSetInfo.getHardstart() - nHardStart);
        }
    }

    private void initSoftStart(boolean isInit){
        if(deviceSetInfo.getOpenstate() == 0){
            vToggleSoftStart.setChecked(false);
            vTextSoftStart.setVisibility(View.GONE);
            vSeekBarSoftStart.setVisibility(View.GONE);
        }else{
            vToggleSoftStart.setChecked(true);

            vTextSoftStart.setVisibility(View.VISIBLE);
            vSeekBarSoftStart.setVisibility(View.VISIBLE);

            vTextSoftStart.setText(String.format("%d", deviceSetInfo.getSoftstart()));
            // Same mapping as hard start: a soft start of 1 sits at progress 0, and 5 sits at
            // progress 4.
            vSeekBarSoftStart.setProgress(deviceSetInfo.getSoftstart() - nSoftStart);
        }
    }

    private void initSpeeding(boolean isInit){
        // openstate is a single field of deviceSetInfo. All five checkbox sections read and write
        // it, so the speeding toggle shares its on/off state with the others.
        if(deviceSetInfo.getOpenstate() == 0){
            vToggleSpeeding.setChecked(false);
            vTextSpeedingScale.setVisibility(View.GONE);
            vTextSpeedLowScale.setVisibility(View.GONE);
            vSeekBarSpeedScale.setVisibility(View.GONE);
            vSeekBarSpeedLowScale.setVisibility(View.GONE);
        }else{
            vToggleSpeeding.setChecked(true);

            vTextSpeedingScale.setVisibility(View.VISIBLE);
            vTextSpeedLowScale.setVisibility(View.VISIBLE);
            vSeekBarSpeedScale.setVisibility(View.VISIBLE);
            vSeekBarSpeedLowScale.setVisibility(View.VISIBLE);

            vTextSpeedingScale.setText(String.format("%d", deviceSetInfo.getSpeedingscale()));
            vTextSpeedLowScale.setText(String.format("%d", deviceSetInfo.getSpeedinglowscale()));
            // The two bars are independent. The speeding scale uses offset 5 and the low scale
            // offset 10, so values 5 and 10 both sit at progress 0 on their own bars.
            vSeekBarSpeedScale.setProgress(deviceSetInfo.getSpeedingscale()- nSpeedingScale);
            vSeekBarSpeedLowScale.setProgress(deviceSetInfo.getSpeedinglowscale() - nSpeedingLowScale);
        }
    }

    private void initRotation(boolean isInit){
        // A rotation of exactly 1 highlights vTextRotationPos. Zero or any other value highlights
        // vTextRotationBack.
        if(deviceSetInfo.getRotation() == 1){
            vTextRotationPos.setBackgroundColor(getResources().getColor(R.color.blue));
            vTextRotationBack.setBackgroundColor(getResources().getColor(R.color.gray9));
        }else{
            vTextRotationPos.setBackgroundColor(getResources().getColor(R.color.gray9));
            vTextRotationBack.setBackgroundColor(getResources().getColor(R.color.blue));
        }
    }

    private void initSpeedLimit(boolean isInit){
        if(deviceSetInfo.getOpenstate() == 0){
            vToggleSpeedLimit.setChecked(false);
            vTextSpeedLimit.setVisibility(View.GONE);
            vSeekBarSpeedLimit.setVisibility(View.GONE);
        }else{
            vToggleSpeedLimit.setChecked(true);
            vTextSpeedLimit.setVisibility(View.VISIBLE);
            vSeekBarSpeedLimit.setVisibility(View.VISIBLE);
            vTextSpeedLimit.setText(String.format("%d", deviceSetInfo.getSpeedlimit()));
            vSeekBarSpeedLimit.setProgress(deviceSetInfo.getSpeedlimit()- nSpeedLimitScale);
        }
    }

    private void initReverseSpeed(boolean isInit){
        // %% prints a literal percent sign, so 40 reads "40%". With offset 10, a value of 40 sits
        // at progress 30.
        vTextReverseSpeed.setText(String.format("%d%%", deviceSetInfo.getReversespeed()));
        vSeekBarReverseSpeed.setProgress(deviceSetInfo.getReversespeed() - nReverseSpeedScale);
    }

    private void initEBSBrake(boolean isInit){
        if(deviceSetInfo.getOpenstate() == 0){
            vToggleEBSBrake.setChecked(false);
            vTextEBSBrake.setVisibility(View.GONE);
            vSeekBarEBSBrake.setVisibility(View.GONE);
        }else{
            vToggleEBSBrake.setChecked(true);

            vTextEBSBrake.setVisibility(View.VISIBLE);
            vSeekBarEBSBrake.setVisibility(View.VISIBLE);
            vTextEBSBrake.setText(String.format("%d", deviceSetInfo.getEbsbrake()));
            vSeekBarEBSBrake.setProgress(deviceSetInfo.getEbsbrake() - nEBSBrake);
        }
    }

    private void initMaxA(boolean isInit){
        // With offset 50, a max A of 75 shows "75%" at progress 25.
        vTextMaxA.setText(String.format("%d%%", deviceSetInfo.getMaxA()));
        vSeekBarMaxA.setProgress(deviceSetInfo.getMaxA() - nMaxA);
    }

    private void initMaxPahaseA(boolean isInit){
        // Uses the same offset of 50 and the same percent label as max A.
        vTextMaxPahaseA.setText(String.format("%d%%", deviceSetInfo.getMaxPahaseA()));
        vSeekBarMaxPahaseA.setProgress(deviceSetInfo.getMaxPahaseA() - nMaxPahaseA);
    }

    private void initHolzer(boolean isInit){
        // A holzer of exactly 1 highlights the 120 view. Zero or any other value highlights the 60
        // view.
        if(deviceSetInfo.getHolzer() == 1){
            vTextHolzer120.setBackgroundColor(getResources().getColor(R.color.blue));
            vTextHolzer60.setBackgroundColor(getResources().getColor(R.color.gray9));
        }else{
            vTextHolzer120.setBackgroundColor(getResources().getColor(R.color.gray9));
            vTextHolzer60.setBackgroundColor(getResources().getColor(R.color.blue));
        }
    }

    private void initUnderVoltage(boolean isInit){
        // No offset here: 48 shows "48V" and sits at progress 48.
        vTextUnderVoltage.setText(String.format("%d", deviceSetInfo.getUndervoltage()) + "V");
        vSeekBarUnderVoltage.setProgress(deviceSetInfo.getUndervoltage());
    }

    private void initShowView(int nFlag){
        // Each case shows one section and fills it from the model. Any flag not listed leaves
        // every section as the layout inflated it; the default -1 is such a flag.
        switch(nFlag){
        case 1:
            vLayoutHardStart.setVisibility(View.VISIBLE);
            initHardStart(true);
            break;
        case 6:
            vLayoutSpeedLimit.setVisibility(View.VISIBLE);
            initSpeedLimit(true);
            break;
        case 7:
            vLayoutSpeeding.setVisibility(View.VISIBLE);
            initSpeeding(true);
            break;
        case 8:
            vLayoutRotation.setVisibility(View.VISIBLE);
            initRotation(true);
            break;
        case 9:
            vLayoutReverseSpeed.setVisibility(View.VISIBLE);
            initReverseSpeed(true);
            break;
        case 10:
            vLayoutEBSBrake.setVisibility(View.VISIBLE);
            initEBSBrake(true);
            break;
        case 11:
            vLayoutMaxA.setVisibility(View.VISIBLE);
            initMaxA(true);
            break;
        case 12:
            vLayoutMaxPahaseA.setVisibility(View.VISIBLE);
            initMaxPahaseA(true);
            break;
        case 13:
            vLayoutHolzer.setVisibility(View.VISIBLE);
            initHolzer(true);
            break;
        case 15:
            vLayoutUnderVoltage.setVisibility(View.VISIBLE);
            initUnderVoltage(true);
            break;
        case 17:
            vLayoutSoftStart.setVisibility(View.VISIBLE);
            initSoftStart(true);
            break;
        }
    }

    @Override
    public void onClick(View v) {
        // Each choice writes 0 or 1 into the model and redraws that pair's highlight. These
        // handlers write no other values.
        switch(v.getId()){
        case R.id.modify_value_rotation_back:
            deviceSetInfo.setRotation(0);
            initRotation(false);
            break;
        case R.id.modify_value_rotation_pos:
            deviceSetInfo.setRotation(1);
            initRotation(false);
            break;
        case R.id.modify_value_holzer_60:
            deviceSetInfo.setHolzer(0);
            initHolzer(false);
            break;
        case R.id.modify_value_holzer_120:
            deviceSetInfo.setHolzer(1);
            initHolzer(false);
            break;

        // The title back path. It ends the screen the same way as the Back key does in
        // dispatchKeyEvent.
        case R.id.leftBtn:
            onFinishThis();
            break;
        }
    }

    private void onFinishThis(){
        // The caller receives deviceSetInfo.toString() under TAG_OBJ, the same key the input
        // arrived under. nFlag is the result code and names the section that was edited.
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("TAG_OBJ", deviceSetInfo.toString());
        intent.putExtras(bundle);
        setResult(nFlag, intent);
        finish();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Every branch sets openstate to 1 when checked and 0 when unchecked, then redraws, so the
        // checkbox and model agree. Because the field is shared, toggling one section changes what
        // any other section would show when drawn.
        switch(buttonView.getId()){
        case R.id.modify_power_hardstart:
            if(isChecked){
                deviceSetInfo.setOpenstate(1);
            }else{
                deviceSetInfo.setOpenstate(0);
            }
            initHardStart(false);
            break;
        case R.id.modify_power_softstart:
            if(isChecked){
                deviceSetInfo.setOpenstate(1);
            }else{
                deviceSetInfo.setOpenstate(0);
            }
            initSoftStart(false);
            break;
        case R.id.modify_power_speeding:
            if(isChecked){
                deviceSetInfo.setOpenstate(1);
            }else{
                deviceSetInfo.setOpenstate(0);
            }
            initSpeeding(false);
            break;
        case R.id.modify_power_speedlimit:
            if(isChecked){
                deviceSetInfo.setOpenstate(1);
            }else{
                deviceSetInfo.setOpenstate(0);
            }
            initSpeedLimit(false);
            break;
        case R.id.modify_power_ebsbrake:
            if(isChecked){
                deviceSetInfo.setOpenstate(1);
            }else{
                deviceSetInfo.setOpenstate(0);
            }
            initEBSBrake(false);
            break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        switch(seekBar.getId()){
        // fromUser is not checked, so setProgress calls from the init methods land here too. Each
        // case adds its offset back and stores the value, then redraws. Example: speed limit
        // progress 20 stores 50 and shows "50". The redraw calls setProgress with the value just
        // derived, which equals the current progress.
        case R.id.modify_seekbar_hardstart:{
            deviceSetInfo.setHardstart(progress + nHardStart);
            initHardStart(false);
            }break;
        case R.id.modify_seekbar_softstart:{
            deviceSetInfo.setSoftstart(progress + nSoftStart);
            initSoftStart(false);
        }break;
        case R.id.modify_seekbar_speedingscale:{
            deviceSetInfo.setSpeedingscale(progress + nSpeedingScale);
            initSpeeding(false);
            }break;
        case R.id.modify_seekbar_speedinglowscale:{
            deviceSetInfo.setSpeedinglowscale(progress + nSpeedingLowScale);
            initSpeeding(false);
        }break;
        case R.id.modify_seekbar_speedlimit:{
            deviceSetInfo.setSpeedlimit(progress + nSpeedLimitScale);
            initSpeedLimit(false);
        }break;
        case R.id.modify_seekbar_reversespeed:{
            deviceSetInfo.setReversespeed(progress + nReverseSpeedScale);
            initReverseSpeed(false);
        }break;
        case R.id.modify_seekbar_ebsbrake:{
            deviceSetInfo.setEbsbrake(progress + nEBSBrake);
            initEBSBrake(false);
        }break;
        case R.id.modify_seekbar_maxa:{
            deviceSetInfo.setMaxA(progress + nMaxA);
            initMaxA(false);
        }break;
        case R.id.modify_seekbar_maxpahasea:{
            deviceSetInfo.setMaxPahaseA(progress + nMaxPahaseA);
            initMaxPahaseA(false);
        }break;
        // The raw progress is stored as the volt value with no offset.
        case R.id.modify_seekbar_undervoltage:{
            deviceSetInfo.setUndervoltage(progress);
            initUnderVoltage(false);
            }break;
        }
    }

    /**
     * Required by OnSeekBarChangeListener. Values are taken continuously in onProgressChanged, so
     * nothing happens when a drag starts or ends.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Plain delegation; the Back key is intercepted earlier, in dispatchKeyEvent.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back on key down finishes with the result and returns false. Other keys, and every
        // key-up including Back's, go to the default dispatch, whose result is returned.
        boolean bResult = false;
        // Back press returns the edited settings to the caller
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                onFinishThis();
            } else {
                bResult = super.dispatchKeyEvent(event);
            }
        } else {
            bResult = super.dispatchKeyEvent(event);
        }
        return bResult;
    }
}
