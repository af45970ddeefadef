/*
 * Builds and unpacks packets for the module. Commands use a 14-byte app layout, while the
 * Bluetooth packet is 18 bytes, with positions 12 to 15 left out of the app data. The two
 * converters move between these layouts, and getCommandType maps the first app byte to a
 * CommandType.
 */
package com.telvivik.inc.base;

import com.telvivik.inc.struts.CommandType;

public class Commands {

	public static final byte cc = (byte) 0xCC;

	public static final byte c0 = (byte) 0xC0;

	public static final byte c1 = (byte) 0xC1;

	public static final byte c2 = (byte) 0xC2;

	public static final byte c3 = (byte) 0xC3;

	public static final byte c5 = (byte) 0xC5;

	/**
	 * c3 and cc have no case, so they map to Command_Dev_Unknow, as does any other unlisted first
	 * byte.
	 */
	public static CommandType getCommandType(byte[] appData) {
		CommandType type;
		switch (appData[0]) {
		case c0:
			type = CommandType.Command_Mode_Search;
			break;
		case c1:
			type = CommandType.Command_Dev_Version;
			break;
		case c2:
			type = CommandType.Command_Dev_Content;
			break;
		case c5:
			type = CommandType.Command_Mode_Pwd;
			break;
		default:
			type = CommandType.Command_Dev_Unknow;
		}
		return type;

	}

	public static byte[] createObtainVersionCommand() {
		byte[] retByte = new byte[14];
		retByte[0] = c1;
		return getBlueDataFromAppData(retByte);
	}

	public static byte[] createDataSearchCommand() {
		byte[] byteDatas = new byte[14];

		byteDatas[0] = c2;
		return getBlueDataFromAppData(byteDatas);

	}

	/**
	 * 有读和写 获取第一个读数据包
	 */
	public static byte[] createDataInitCommand() {
		byte[] byteDatas = new byte[14];
		byteDatas[0] = c2;
		// After conversion, app byte 13 lands at packet index 17.
		byteDatas[13] = 0x01;
		return getBlueDataFromAppData(byteDatas);
	}

	public static byte[] getAppDataFromBlueData(byte[] blueData) {
		return getApplicationDataFromCodeData(blueData);
	}

	/**
	 * Copies bytes while skipping indices 12 to 15 and stops at 14 bytes. For example, 18 input
	 * bytes fill app 0-11 from indices 0-11 and app 12-13 from indices 16-17. Null or short input
	 * leaves trailing zeros.
	 */
	public static byte[] getApplicationDataFromCodeData(byte[] codeData) {
		byte[] appCommandData = new byte[14];
		int commandIndex = 0;
		int codeLength = codeData == null ? 0 : codeData.length;
		for (int index = 0; index < codeLength
				&& commandIndex < appCommandData.length; index++) {
			if (index == 12 || index == 13 || index == 14 || index == 15) {
				continue;
			}
			appCommandData[commandIndex] = codeData[index];
			commandIndex = commandIndex + 1;
		}
		return appCommandData;
	}

	public static byte[] getBlueDataFromAppData(byte[] appData) {
		return getCodeDataFromApplicationData(appData);
	}

	/**
	 * Needs at least 14 input bytes; any extra bytes are ignored, and the four gap positions stay
	 * zero.
	 */
	private static byte[] getCodeDataFromApplicationData(byte[] appdata) {
		int length = 18;
		byte[] codeCommandData = new byte[18];
		int appDataIndex = 0;
		for (int index = 0; index < length; index++) {

			if (index == 12 || index == 13 || index == 14 || index == 15) {
				continue;
			}
			codeCommandData[index] = appdata[appDataIndex];
			appDataIndex = appDataIndex + 1;
		}
		return codeCommandData;
	}
}
