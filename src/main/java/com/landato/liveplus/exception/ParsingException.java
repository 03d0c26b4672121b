/*
 * A checked exception that always carries both a message and its underlying cause.
 */
package com.landato.liveplus.exception;

public class ParsingException extends Exception{
	
	public ParsingException(String message, Throwable ex){
		super(message, ex);
	}

}
