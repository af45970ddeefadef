package com.telvivik.inc.struts;

/**
 * A Bluetooth device as the device list and the last-link record see it.
 */
public class ItemDevice {

	private String name;
	private String address;
	private boolean open;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public boolean isOpen() {
		return open;
	}

	public void setOpen(boolean open) {
		this.open = open;
	}
}
