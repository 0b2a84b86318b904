package com.bradafen.wicket.el.behaviour;

/**
 * Allows the super implementation of onRender() to be invoked from outside the component,
 * i.e. super.onRender()
 */

public interface SuperOnRender {

	/**
	 * Calls the super implementation of onRender().
	 * 
	 */
	public void superOnRender();
}
