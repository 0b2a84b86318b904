package com.bradafen.wicket.el.behaviour;

import com.bradafen.wicket.el.juel.ContextLayer;

import java.io.Serializable;

import javax.el.ELContext;

/**
 * Provides an {@link ELContext} at one {@link ContextLayer}, chained to the provider of the next
 * outer layer.
 */
public interface IELContextProvider extends Serializable {

	ELContext getELContext();

	ContextLayer getContextLayer();

	/**
	 * @return the provider of the next outer layer, or null at the top of the chain
	 */
	IELContextProvider getParentContextProvider();

	ExpressionResolver getResolver();

}
