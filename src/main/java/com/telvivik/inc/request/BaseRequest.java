package com.telvivik.inc.request;

import java.io.Serializable;

/**
 * What every request to the app server names: the device address and the phone.
 */
public class BaseRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	private String drvice;
	private String phone;

	public String getDrvice() {
		return drvice;
	}

	public void setDrvice(String drvice) {
		this.drvice = drvice;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}
}
