/*
 * Thrown when the model cannot be written as HDL, such as a connection with a missing end.
 */
package com.torrazo.hdlwriter;

/**
 * A checked failure of an HDL write, carrying a message for the caller.
 */
public class EntityWritingException extends Exception {
	private static final long serialVersionUID = 1L;

	public EntityWritingException(String message) {
		super(message);
	}
}
