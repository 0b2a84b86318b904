package com.bradafen.wicket.el.behaviour;

import org.apache.wicket.model.IModel;

/**
 * A model that holds any object, Serializable or not. Unlike Wicket's Model it puts no bound on
 * T, so it can hold a component or a plain bean as an EL base object.
 */
public class ObjectModel<T> implements IModel<T> {

	private static final long serialVersionUID = 1L;

	private T object;

	@Override
	public T getObject() {
		return object;
	}

	@Override
	public void setObject(T object) {
		this.object = object;
	}

	/**
	 * Does nothing: the object is held as is.
	 */
	@Override
	public void detach() {
	}
}
