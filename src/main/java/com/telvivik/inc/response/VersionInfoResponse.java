package com.telvivik.inc.response;

/**
 * The server's answer to the update check. An empty update log means there is no newer version.
 */
public class VersionInfoResponse {

	private String updateLog;
	private String downloadurl;

	public String getUpdateLog() {
		return updateLog;
	}

	public void setUpdateLog(String updateLog) {
		this.updateLog = updateLog;
	}

	public String getDownloadurl() {
		return downloadurl;
	}

	public void setDownloadurl(String downloadurl) {
		this.downloadurl = downloadurl;
	}
}
