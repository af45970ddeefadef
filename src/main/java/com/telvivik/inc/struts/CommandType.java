package com.telvivik.inc.struts;

/**
 * Frame kinds named by the first byte of an app frame (see base.Commands.getCommandType).
 */
public enum CommandType {
	Command_Mode_Search, Command_Dev_Version, Command_Dev_Content, Command_Mode_Pwd, Command_Dev_Unknow
}
