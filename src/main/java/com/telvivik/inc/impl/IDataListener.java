package com.telvivik.inc.impl;

import com.telvivik.inc.struts.CommandType;

/**
 * Results of the link to the controller: connection, decoded data and time-outs.
 */
public interface IDataListener {

	void connect(boolean bSuc);

	void dealData(CommandType type, int[] dealData);

	void dealTimeOut(CommandType type);
}
