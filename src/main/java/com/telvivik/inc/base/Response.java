package com.telvivik.inc.base;

import com.telvivik.inc.struts.DeviceSetInfo;

import java.util.ArrayList;
import java.util.List;

public class Response {

	/**
	 * Always returns a new empty list; data is not read.
	 */
	public List<DeviceSetInfo> receiverBLEDataContent(int[] data) {
		List<DeviceSetInfo> retList = new ArrayList<DeviceSetInfo>();
		retList.clear();
		
		return retList;
	}

}
