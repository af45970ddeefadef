package com.telvivik.inc.bean;

/**
 * A frame from the controller for the dashboard screens (BaseActivity.currentIndex 0).
 */
public class CarInfoEvent {

	private byte[] carInfo;

	public CarInfoEvent(byte[] carInfo) {
		this.carInfo = carInfo;
	}

	public byte[] getCarInfo() {
		return carInfo;
	}
}
