package com.telvivik.inc.bean;

/**
 * A frame from the controller for the settings screens (BaseActivity.currentIndex 1).
 */
public class DataEvent {

	private byte[] msg;

	public DataEvent(byte[] msg) {
		this.msg = msg;
	}

	public byte[] getMsg() {
		return msg;
	}
}
