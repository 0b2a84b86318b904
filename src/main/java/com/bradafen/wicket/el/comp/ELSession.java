/*
 * Session-scoped counterpart of the EL application: each EL operation is passed to one
 * ExpressionResolver built at the SESSION layer with the runtime class and this session. The
 * Request handed to the constructor goes straight to WebSession. Markup modification and the EL
 * behaviour are absent, so both lookups return null.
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

import org.apache.wicket.protocol.http.WebSession;
import org.apache.wicket.request.Request;

/**
 * a helper session class for adding additional
 * features to a wicket session to be used with 
 * EL.
 */
public abstract class ELSession extends WebSession implements IELContextProvider, IELCapable {

	/**
	 * Fixed at 1 for Java serialization of the session; changing it makes previously serialized
	 * sessions incompatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Package-private and not transient, so other classes in this package can reach it and default
	 * Java serialization writes it out with the session.
	 */
	ExpressionResolver resolver = new ExpressionResolver(ContextLayer.SESSION, getClass(), this);
	
	public ELSession(Request request) {
		super(request);
	}

	@Override
	public Object getELBaseObject() {
		return resolver.getELBaseObject();
	}

	@Override
	public void setELBaseObject(Object elBaseObject) {
		resolver.setELBaseObject(elBaseObject);
	}

	@Override
	public ELContext getELContext() {
		return resolver.getELContext();
	}

	@Override
	public ContextLayer getContextLayer() {
		return resolver.getContextLayer();
	}

	@Override
	public IELContextProvider getParentContextProvider() {
		return resolver.getParentContextProvider();
	}

	@Override
	public void mapELVariable(String key, Object object) {
		resolver.mapELVariable(key, object);
	}
	
	/**
	 * Unlike the other delegating methods, this one goes through getResolver(), so a subclass
	 * override of getResolver() affects only this call.
	 */
	@Override
	public void mapELVariables(Map<String,Object> map) {
		getResolver().mapELVariables(map);
	}

	@Override
	public void mapELFunction(String key, Class<?> clazz, String methodName, Class<?>... parameterTypes) {
		resolver.mapELFunction(key, clazz, methodName, parameterTypes);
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
