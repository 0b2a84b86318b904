/*
 * Adds no behaviour to ELParseException; callers attach the same match and markup context through
 * its setters.
 */
package com.bradafen.wicket.el.behaviour.exception;

public class ELFormSetException extends ELParseException {

	public ELFormSetException(Throwable cause){
		super(cause);
	}
	
	public ELFormSetException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
