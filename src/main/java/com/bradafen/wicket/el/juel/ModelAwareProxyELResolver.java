package com.bradafen.wicket.el.juel;

import java.beans.FeatureDescriptor;
import java.util.Iterator;
import java.util.Map;

import javax.el.ELContext;
import javax.el.ELResolver;

import org.apache.wicket.model.IModel;

/**
 * Passes every call on to a delegate resolver with models unwrapped. A top-level identifier (base
 * null) is looked up as a property of the current object of the base-object model, so ${name} asks
 * the delegate for "name" of that object; any other base that is a model is replaced by its object.
 * Whether a call is resolved is left to the delegate.
 */
public class ModelAwareProxyELResolver extends ELResolver {

	private final ELResolver delegate;
	private final Object elBaseObject;

	/**
	 * Creates a new instance of ModelAwareProxyELResolver
	 * 
	 * @param delegate
	 *            the resolver that does the work. MethodELResolver passes null and overrides every
	 *            call.
	 * @param elBaseObject
	 *            the base-object model. It is read on every call, so a later setELBaseObject takes
	 *            effect at once.
	 */
	public ModelAwareProxyELResolver(ELResolver delegate, Object elBaseObject) {
		this.delegate = delegate;
		this.elBaseObject = elBaseObject;
	}

	/**
	 * Returns the object a call works on: for a null base the current object of the base-object
	 * model, otherwise the base itself. Either is unwrapped while it is a model, as a model may hold
	 * another model. Null means there is nothing to work on.
	 */
	protected Object getBase(ELContext context, Object base) {
		return unwrap((base == null) ? elBaseObject : base);
	}

	/**
	 * A model, as a list index or map key, is replaced by its object in the same way.
	 */
	private static Object unwrap(Object object) {
		while (object instanceof IModel) {
			object = ((IModel) object).getObject();
		}
		return object;
	}

	/**
	 * A map base object answers only the top-level identifiers it holds, so for any other the next
	 * layer is asked; this holds for reads and writes alike.
	 */
	private static boolean isUnheldIdentifier(Object base, Object object, Object property) {
		return base == null && object instanceof Map && !((Map) object).containsKey(property);
	}

	/**
	 * With nothing to look in, this returns null and leaves propertyResolved unchanged, so the
	 * next resolver is asked. The same holds for the other calls below.
	 */
	@Override
	public Object getValue(ELContext context, Object base, Object property) {
		property = unwrap(property);
		Object object = getBase(context, base);
		if (object == null || isUnheldIdentifier(base, object, property)) {
			return null;
		}
		return delegate.getValue(context, object, property);
	}

	@Override
	public void setValue(ELContext context, Object base, Object property, Object value) {
		property = unwrap(property);
		Object object = getBase(context, base);
		// Otherwise a write to an identifier no layer has would add it to the first map base
		// object up the chain, at the latest the global properties.
		if (object == null || isUnheldIdentifier(base, object, property)) {
			return;
		}
		delegate.setValue(context, object, property, value);
	}

	@Override
	public Class<?> getType(ELContext context, Object base, Object property) {
		property = unwrap(property);
		Object object = getBase(context, base);
		if (object == null || isUnheldIdentifier(base, object, property)) {
			return null;
		}
		return delegate.getType(context, object, property);
	}

	@Override
	public boolean isReadOnly(ELContext context, Object base, Object property) {
		property = unwrap(property);
		Object object = getBase(context, base);
		if (object == null || isUnheldIdentifier(base, object, property)) {
			return false;
		}
		return delegate.isReadOnly(context, object, property);
	}

	@Override
	public Object invoke(ELContext context, Object base, Object method, Class<?>[] paramTypes, Object[] params) {
		Object object = getBase(context, base);
		if (object == null) {
			return null;
		}
		return delegate.invoke(context, object, method, paramTypes, params);
	}

	/**
	 * For a null base these describe the properties of the base object, which are the top-level
	 * identifiers this resolver answers.
	 */
	@Override
	public Iterator<FeatureDescriptor> getFeatureDescriptors(ELContext context, Object base) {
		Object object = getBase(context, base);
		if (object == null) {
			return null;
		}
		return delegate.getFeatureDescriptors(context, object);
	}

	@Override
	public Class<?> getCommonPropertyType(ELContext context, Object base) {
		Object object = getBase(context, base);
		if (object == null) {
			return null;
		}
		return delegate.getCommonPropertyType(context, object);
	}
}
