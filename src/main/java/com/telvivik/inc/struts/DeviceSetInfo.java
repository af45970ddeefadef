/*
 * Holds one controller settings entry as a plain bean. Every field except the name is a primitive
 * int, so fields never set read as 0. toString serialises the entry with fastjson through its
 * public getters, so the JSON keys follow the getter names, such as "maxPahaseA". Parsing that
 * text back into this class relies on the same names.
 */
package com.telvivik.inc.struts;

import com.alibaba.fastjson.JSON;

/**
 * One entry of the controller settings list. Which fields count depends on the entry's position
 * in the list (see SettingActivity.initInfo).
 */
public class DeviceSetInfo {

	/**
	 * The only field that can be null; fastjson leaves a null field out of the JSON by default.
	 */
	private String name;
	/**
	 * Being primitive, a field missing from parsed JSON stays 0, and that cannot be told apart
	 * from a real 0.
	 */
	private int openstate;
	private int hardstart;
	private int softstart;
	private int speedingscale;
	private int speedinglowscale;
	private int rotation;
	private int speedlimit;
	private int reversespeed;
	private int ebsbrake;
	private int maxA;
	private int maxPahaseA;
	private int holzer;
	private int undervoltage;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getOpenstate() {
		return openstate;
	}

	public void setOpenstate(int openstate) {
		this.openstate = openstate;
	}

	public int getHardstart() {
		return hardstart;
	}

	public void setHardstart(int hardstart) {
		this.hardstart = hardstart;
	}

	public int getSoftstart() {
		return softstart;
	}

	public void setSoftstart(int softstart) {
		this.softstart = softstart;
	}

	public int getSpeedingscale() {
		return speedingscale;
	}

	public void setSpeedingscale(int speedingscale) {
		this.speedingscale = speedingscale;
	}

	public int getSpeedinglowscale() {
		return speedinglowscale;
	}

	public void setSpeedinglowscale(int speedinglowscale) {
		this.speedinglowscale = speedinglowscale;
	}

	public int getRotation() {
		return rotation;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	public int getSpeedlimit() {
		return speedlimit;
	}

	public void setSpeedlimit(int speedlimit) {
		this.speedlimit = speedlimit;
	}

	public int getReversespeed() {
		return reversespeed;
	}

	public void setReversespeed(int reversespeed) {
		this.reversespeed = reversespeed;
	}

	public int getEbsbrake() {
		return ebsbrake;
	}

	public void setEbsbrake(int ebsbrake) {
		this.ebsbrake = ebsbrake;
	}

	public int getMaxA() {
		return maxA;
	}

	public void setMaxA(int maxA) {
		this.maxA = maxA;
	}

	public int getMaxPahaseA() {
		return maxPahaseA;
	}

	public void setMaxPahaseA(int maxPahaseA) {
		this.maxPahaseA = maxPahaseA;
	}

	public int getHolzer() {
		return holzer;
	}

	public void setHolzer(int holzer) {
		this.holzer = holzer;
	}

	public int getUndervoltage() {
		return undervoltage;
	}

	public void setUndervoltage(int undervoltage) {
		this.undervoltage = undervoltage;
	}

	/**
	 * The entry as JSON; the settings screens hand it to the editor and parse it back.
	 */
	@Override
	public String toString() {
		// The keys come from the getters, so renaming one changes its key, and text made before
		// the rename no longer fills that field when parsed.
		return JSON.toJSONString(this);
	}
}
