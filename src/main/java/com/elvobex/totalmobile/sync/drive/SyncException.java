/*
 * Checked exception for Drive sync failures that carries an integer error code and a description,
 * with the message formatted as code, colon, description, for example "22:Missing username or
 * password".
 */
package com.elvobex.totalmobile.sync.drive;

public class SyncException extends Exception
{
	private static final long serialVersionUID = 1L;

	private int _errorCode;
	private String _description;
	
	public int getErrorCode() { return _errorCode; }
	
	public SyncException()
	{
		super();
	}
	
	public SyncException(int errorCode, String description)
	{
		super(errorCode + ":" + description);
		_errorCode = errorCode;
		_description = description;
	}
	
	public SyncException(int errorCode, String description, Throwable t)
	{
		super(errorCode + ":" + description, t);
		_errorCode = errorCode;
		_description = description;
	}

}
