package com.bradafen.wicket.el;

import java.io.Serializable;

/**
 * Special class to be returned by methods to indicate that an empty string should be treated as a
 * 'missing' model. It serves no other purpose other than to provide a tag to say that the return
 * object represents an empty string which should be considered equivalent to null.
 * 
 */
public class EmptyStringReturn<T> implements Serializable {

	private T object;

	/**
	 * The wrapped object may be null.
	 */
	public EmptyStringReturn(T object) {
		this.object = object;
	}

	public T getReturnedObject() {
		return object;
	}

	@Override
	public String toString() {
		// Renders as empty text wherever the value is turned into a string. The wrapped object can
		// still be reached through getReturnedObject.
		return "";
	}

}
