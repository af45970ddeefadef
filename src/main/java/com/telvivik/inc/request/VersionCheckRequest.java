package com.telvivik.inc.request;

/**
 * The update check (command 109): the app's versionCode.
 */
public class VersionCheckRequest extends BaseRequest {

	private static final long serialVersionUID = 1L;

	private int versionCode;

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}
}
