package com.telvivik.inc.response;

/**
 * The server's reply envelope: {"response":{"returnCode":..,"cmd":..,"data":".."}}. data is a JSON
 * text of its own, parsed by the caller for the command.
 */
public class ObjectResponse {

	private Reply response;

	public Reply getResponse() {
		return response;
	}

	public void setResponse(Reply response) {
		this.response = response;
	}

	public static class Reply {

		private int returnCode;
		private int cmd;
		private String data;

		public int getReturnCode() {
			return returnCode;
		}

		public void setReturnCode(int returnCode) {
			this.returnCode = returnCode;
		}

		public int getCmd() {
			return cmd;
		}

		public void setCmd(int cmd) {
			this.cmd = cmd;
		}

		public String getData() {
			return data;
		}

		public void setData(String data) {
			this.data = data;
		}
	}
}
