package com.bradafen.wicket.el.behaviour;

import org.apache.wicket.Component;

/**
 * Turns the elcontext attribute of a component's tag into the provider whose context evaluates
 * that component's expressions.
 */
public interface IELContextResolver {

	/**
	 * @return the provider to use, the resolver itself for its own context, or null if the
	 *         elcontext cannot be resolved
	 */
	IELContextProvider getELContextProvider(ExpressionResolver resolver, Component component, String elcontext);

}
