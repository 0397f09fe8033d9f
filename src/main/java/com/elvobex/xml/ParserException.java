/*
 * Checked exception that carries a message and an optional cause for XML parsing failures.
 */
package com.elvobex.xml;

public class ParserException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public ParserException(String message, Throwable throwable){
		super(message, throwable);
	}
	
	public ParserException(String message){
		super(message);
	}

}
