package com.bradafen.wicket.el.comp.container;

import com.bradafen.wicket.el.behaviour.ELContextResolver;
import com.bradafen.wicket.el.behaviour.ExpressionResolver;
import com.bradafen.wicket.el.behaviour.IELContextProvider;

import org.apache.wicket.Component;

/**
 * an ELContextResolver that resolves an unnamed context
 * as the "parent" context.
 * 
 * to implement this set the default context resolver on the ELContainer.
 */
public class ParentELContextResolver extends ELContextResolver {
	
	/**
	 * One shared instance; it holds no fields of its own.
	 */
	private static ParentELContextResolver instance = new ParentELContextResolver();
	
	public static ParentELContextResolver getInstance() {
		return instance;
	}

	@Override
	public IELContextProvider getELContextProvider(ExpressionResolver resolver, Component component, String elcontext) {
		// Only a null name is replaced; named contexts pass through unchanged.
		if(elcontext == null) {
			elcontext = "parent";
		}
		return super.getELContextProvider(resolver, component, elcontext);
	}
	
	/**
	 * Same as getInstance().
	 */
	public static ELContextResolver get() {
		return getInstance();
	}
	
}
