/*
 * Checked exception with a message, optionally carrying the cause.
 */
package com.elvobex.model;

public class TotalXMLException extends Exception
{
	private static final long serialVersionUID = 1L;

	public TotalXMLException(String msg, Throwable t)
	{
		super(msg, t);
	}
	
	public TotalXMLException(String msg)
	{
		super(msg);
	}
}
