/*
 * Checked exception carrying a numeric error code and a description, with the message
 * "code:description", e.g. 7 and "busy" give "7:busy".
 */
package com.elvobex.totalmobile.sync.total;

public class SyncException extends Exception
{
	private static final long serialVersionUID = 1L;

	private int _errorCode;
	
	private String _description;
	

	/**
	 * This form leaves the code at 0 and the description null.
	 */
	public SyncException()
	{
		super();
	}
	
	public SyncException(final int pErrorCode, final String pDescription)
	{
		super(pErrorCode + ":" + pDescription);
		
		_errorCode=pErrorCode;
		_description=pDescription;
	}

	public SyncException(final int pErrorCode, final String pDescription, final Throwable pThrow)
	{
		super(pErrorCode + ":" + pDescription, pThrow);
		
		_errorCode=pErrorCode;
		_description=pDescription;
	}
}
