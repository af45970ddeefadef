/*
 * Plain pair of a command id and a string payload, set and read through accessors with no checks.
 */
package com.telvivik.inc.request;

public class ObjectRequets 
{
	private int commandId;
	private String object;
	
	public int getCommandId()
	{
		return commandId;
	}

	public void setCommandId( int commandId )
	{
		this.commandId = commandId;
	}

	public String getObject()
	{
		return object;
	}

	public void setObject( String object )
	{
		this.object = object;
	}
	
}
