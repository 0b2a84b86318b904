/*
 * Makes a Wicket WebApplication usable as an EL context provider by handing every EL operation to
 * one ExpressionResolver. That resolver is built at the APPLICATION layer with the runtime class
 * and this application. Variables and functions mapped here are held in that resolver. The
 * application has no markup and no EL behaviour, so both of those lookups return null.
 */
package com.bradafen.wicket.el.comp;

import com.bradafen.wicket.el.behaviour.ELBehaviour;
import com.bradafen.wicket.el.behaviour.ExpressionResolver;
import com.bradafen.wicket.el.behaviour.IELCapable;
import com.bradafen.wicket.el.behaviour.IELContextProvider;
import com.bradafen.wicket.el.behaviour.MarkupModifiableBehaviour;
import com.bradafen.wicket.el.juel.ContextLayer;

import java.util.Map;

import javax.el.ELContext;

import org.apache.wicket.protocol.http.WebApplication;

/**
 * a helper application class for adding additional
 * features to a wicket application to be used with 
 * EL.
 */
public abstract class ELApplication extends WebApplication implements IELContextProvider, IELCapable {

	/**
	 * Runs during field initialisation, before any subclass constructor body, and getClass()
	 * already yields the concrete subclass.
	 */
	private ExpressionResolver resolver = new ExpressionResolver(ContextLayer.APPLICATION, getClass(), this);
	
	@Override
	public Object getELBaseObject() {
		return getResolver().getELBaseObject();
	}

	@Override
	public void setELBaseObject(Object elBaseObject) {
		getResolver().setELBaseObject(elBaseObject);
	}

	@Override
	public ELContext getELContext() {
		return getResolver().getELContext();
	}

	@Override
	public ContextLayer getContextLayer() {
		// Reads the field directly, so an override of getResolver() does not change what this
		// returns.
		return resolver.getContextLayer();
	}

	@Override
	public IELContextProvider getParentContextProvider() {
		return resolver.getParentContextProvider();
	}

	@Override
	public void mapELVariable(String key, Object object) {
		getResolver().mapELVariable(key, object);
	}
	
	@Override
	public void mapELVariables(Map<String,Object> map) {
		getResolver().mapELVariables(map);
	}

	@Override
	public void mapELFunction(String key, Class<?> clazz, String methodName, Class<?>... parameterTypes) {
		// The target method is named by its class, name and parameter types, and that method is
		// registered under the given key.
		getResolver().mapELFunction(key, clazz, methodName, parameterTypes);
	}

	@Override
	public MarkupModifiableBehaviour<?> getMarkupModifier() {
		//can't handle markup!
		return null;
	}

	@Override
	public ELBehaviour<?> getELBehaviour() {
		//also doesn't have an ELBehaviour
		return null;
	}

	@Override
	public ExpressionResolver getResolver() {
		return resolver;
	}


}
