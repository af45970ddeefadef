/*
 * Mutable holder for a fixed set of device settings, each an int, plus a free-text remark, built
 * on BaseRequest. Each field is reached only through its own getter and setter, so a request is
 * filled by calling setters and read back field by field. Nothing ties fields together or checks
 * ranges. Ints start at 0 and remark at null until set.
 */
package com.telvivik.inc.request;

public class DeviceRequest extends BaseRequest {
	
	/**
	 * Several settings come in pairs (hardStart with hardStartValue, softStart with
	 * softStartValue, limitSpeed with limitSpeedValue, EBSBrakes with EBSValue), but each is
	 * stored on its own, so a caller must set both halves itself.
	 */
	private int hardStart;
	private int hardStartValue;
	private int softStart;
	private int softStartValue;
	private int hypervelocitySwitch;
	private int hypervelocityProportion;
	private int lowSpeedProportion;
	private int rotationDirection;
	private int autoCruise;
	private int manuallyCruise;
	private int limitSpeed;
	private int limitSpeedValue;
	private int asternSpeed;
	private int EBSBrakes;
	private int EBSValue;
	private int maxbatteryFlow;
	private int maxPhaseLineFlow;
	private int HallSensorTyp;
	private int powerSavingMode;
	private int sCurveGovernor;
	private int bOOSTSwitch;
	private int adjustableUndervoltage;
	private int theft;
	private int standard;
	private String remark;
	
	public int getHardStart() {
		return hardStart;
	}
	public int getHardStartValue() {
		return hardStartValue;
	}
	public int getSoftStart() {
		return softStart;
	}
	public int getSoftStartValue() {
		return softStartValue;
	}
	public int getHypervelocitySwitch() {
		return hypervelocitySwitch;
	}
	public int getHypervelocityProportion() {
		return hypervelocityProportion;
	}
	public int getLowSpeedProportion() {
		return lowSpeedProportion;
	}
	public int getRotationDirection() {
		return rotationDirection;
	}
	public int getAutoCruise() {
		return autoCruise;
	}
	public int getManuallyCruise() {
		return manuallyCruise;
	}
	public int getLimitSpeed() {
		return limitSpeed;
	}
	public int getLimitSpeedValue() {
		return limitSpeedValue;
	}
	public int getAsternSpeed() {
		return asternSpeed;
	}
	public int getEBSBrakes() {
		return EBSBrakes;
	}
	public int getEBSValue() {
		return EBSValue;
	}
	public int getMaxbatteryFlow() {
		return maxbatteryFlow;
	}
	public int getMaxPhaseLineFlow() {
		return maxPhaseLineFlow;
	}
	public int getHallSensorTyp() {
		return HallSensorTyp;
	}
	public int getPowerSavingMode() {
		return powerSavingMode;
	}
	/**
	 * The accessor names for sCurveGovernor and bOOSTSwitch follow the field names letter for
	 * letter, giving getsCurveGovernor and getbOOSTSwitch, and callers must use these exact
	 * spellings.
	 */
	public int getsCurveGovernor() {
		return sCurveGovernor;
	}
	public int getbOOSTSwitch() {
		return bOOSTSwitch;
	}
	public int getAdjustableUndervoltage() {
		return adjustableUndervoltage;
	}
	public int getTheft() {
		return theft;
	}
	public int getStandard() {
		return standard;
	}
	public String getRemark() {
		return remark;
	}
	/**
	 * Setters store the argument as given, so any int, including negative values, is kept without
	 * range or sign checks.
	 */
	public void setHardStart(int hardStart) {
		this.hardStart = hardStart;
	}
	public void setHardStartValue(int hardStartValue) {
		this.hardStartValue = hardStartValue;
	}
	public void setSoftStart(int softStart) {
		this.softStart = softStart;
	}
	public void setSoftStartValue(int softStartValue) {
		this.softStartValue = softStartValue;
	}
	public void setHypervelocitySwitch(int hypervelocitySwitch) {
		this.hypervelocitySwitch = hypervelocitySwitch;
	}
	public void setHypervelocityProportion(int hypervelocityProportion) {
		this.hypervelocityProportion = hypervelocityProportion;
	}
	public void setLowSpeedProportion(int lowSpeedProportion) {
		this.lowSpeedProportion = lowSpeedProportion;
	}
	public void setRotationDirection(int rotationDirection) {
		this.rotationDirection = rotationDirection;
	}
	public void setAutoCruise(int autoCruise) {
		this.autoCruise = autoCruise;
	}
	public void setManuallyCruise(int manuallyCruise) {
		this.manuallyCruise = manuallyCruise;
	}
	public void setLimitSpeed(int limitSpeed) {
		this.limitSpeed = limitSpeed;
	}
	public void setLimitSpeedValue(int limitSpeedValue) {
		this.limitSpeedValue = limitSpeedValue;
	}
	public void setAsternSpeed(int asternSpeed) {
		this.asternSpeed = asternSpeed;
	}
	/**
	 * The parameters eBSBrakes, eBSValue and hallSensorTyp differ from their capitalised fields by
	 * case, so the assignments need no this qualifier.
	 */
	public void setEBSBrakes(int eBSBrakes) {
		EBSBrakes = eBSBrakes;
	}
	public void setEBSValue(int eBSValue) {
		EBSValue = eBSValue;
	}
	public void setMaxbatteryFlow(int maxbatteryFlow) {
		this.maxbatteryFlow = maxbatteryFlow;
	}
	public void setMaxPhaseLineFlow(int maxPhaseLineFlow) {
		this.maxPhaseLineFlow = maxPhaseLineFlow;
	}
	public void setHallSensorTyp(int hallSensorTyp) {
		HallSensorTyp = hallSensorTyp;
	}
	public void setPowerSavingMode(int powerSavingMode) {
		this.powerSavingMode = powerSavingMode;
	}
	public void setsCurveGovernor(int sCurveGovernor) {
		this.sCurveGovernor = sCurveGovernor;
	}
	public void setbOOSTSwitch(int bOOSTSwitch) {
		this.bOOSTSwitch = bOOSTSwitch;
	}
	public void setAdjustableUndervoltage(int adjustableUndervoltage) {
		this.adjustableUndervoltage = adjustableUndervoltage;
	}
	public void setTheft(int theft) {
		this.theft = theft;
	}
	public void setStandard(int standard) {
		this.standard = standard;
	}
	/**
	 * The reference is stored as given, and null is accepted, which is also what getRemark returns
	 * before any call.
	 */
	public void setRemark(String remark) {
		this.remark = remark;
	}
}
