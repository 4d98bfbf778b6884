/*
 * Unchecked failure raised deep inside the writer, such as an impossible HDL type.
 */
package com.torrazo.hdlwriter.internal;

public class EntityWritingError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public EntityWritingError(String message) {
		super(message);
	}
}
