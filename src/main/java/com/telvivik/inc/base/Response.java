/*
 * Returns a new empty DeviceSetInfo list for any input; BaseActivity keeps one static instance.
 */
package com.telvivik.inc.base;

import com.telvivik.inc.struts.DeviceSetInfo;

import java.util.ArrayList;
import java.util.List;

public class Response {

	public List<DeviceSetInfo> receiverBLEDataContent(int[] data) {
		return new ArrayList<DeviceSetInfo>();
	}

}
