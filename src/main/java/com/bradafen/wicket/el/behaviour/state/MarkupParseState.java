package com.bradafen.wicket.el.behaviour.state;

import com.bradafen.wicket.el.behaviour.BaseMarkup;

import org.apache.wicket.Component;

/**
 * used to hold state while parsing markup. This is to
 * avoid passing common arguments/parameters to many
 * of the methods in the markup parsing process
 */
public class MarkupParseState {
	/**
	 * All fields start null and nothing here fills them, so each must be set before it is read.
	 */
	private Component component;
	
	private BaseMarkup baseMarkup;
	
	/**
	 * A raw Class, as RequestState keys its parse states.
	 */
	private Class containerClass;

	/**
	 * the current component being processed.
	 * 
	 * @return the current component
	 */
	public Component getComponent() {
		return component;
	}

	public void setComponent(Component component) {
		this.component = component;
	}

	/**
	 * object to hold/store the raw markup parsed by the component
	 * and the result of the parse.
	 * 
	 * @return the base markup parsed by the component
	 */
	public BaseMarkup getBaseMarkup() {
		return baseMarkup;
	}

	public void setBaseMarkup(BaseMarkup baseMarkup) {
		this.baseMarkup = baseMarkup;
	}

	/**
	 * the container class of the component being parsed
	 * 
	 * @return the container class
	 */
	public Class getContainerClass() {
		return containerClass;
	}

	public void setContainerClass(Class containerClass) {
		this.containerClass = containerClass;
	}
	
}
