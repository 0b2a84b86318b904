/*
 * Serves only method calls: invoke unwraps the base and any IModel arguments, finds a method
 * through the context's ELFunctionMapper or, failing that, by reflection on the base's class, and
 * calls it. The property methods return null, report read-only and ignore writes, so this resolver
 * never resolves a property.
 */
package com.bradafen.wicket.el.juel;

import de.odysseus.el.ObjectValueExpression;

import java.beans.FeatureDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.el.ELContext;
import javax.el.ELResolver;
import javax.el.ValueExpression;

import org.apache.commons.lang.reflect.MethodUtils;
import org.apache.wicket.model.IModel;

/**
 * Resolves method invocations only. The base is unwrapped from ObjectValueExpressions,
 * IModel parameters are unwrapped to their objects, and the method is looked up first in the
 * ELFunctionMapper and then by reflection on the base's class. Property access is not resolved.
 */
public class MethodELResolver extends ModelAwareProxyELResolver {

	public MethodELResolver(ELResolver delegate, Object base) {
		super(delegate,base);
	}
	
	@Override
	public Object getValue(ELContext context, Object base, Object property) {
		return null;
	}

	@Override
	public Class<?> getCommonPropertyType(ELContext context, Object base) {
		return null;
	}

	@Override
	public Iterator<FeatureDescriptor> getFeatureDescriptors(ELContext context, Object base) {
		return null;
	}

	@Override
	public Class<?> getType(ELContext context, Object base, Object property) {
		return null;
	}

	@Override
	public boolean isReadOnly(ELContext context, Object base, Object property) {
		return true;
	}

	@Override
	public void setValue(ELContext context, Object base, Object property, Object value) {
	}

	@Override
	public Object invoke(ELContext context, Object base,Object method, Class<?>[] paramTypes, Object[] params) {
		base = getBase(context, base);
		// A base that is itself an ObjectValueExpression is evaluated, repeatedly if nested, so
		// the method runs on the wrapped value.
		while (base instanceof ObjectValueExpression) {
			ValueExpression expr = (ObjectValueExpression) base;
			base = expr.getValue(context);
		}
		
		// unwrap model parameters to their objects
		if (params!=null) {
			for (int i=0;i<params.length;i++) {
				// Arguments are replaced in the caller's array, and nested models are unwrapped
				// until a plain object remains.
				while (params[i] instanceof IModel) {
					params[i] = ((IModel)params[i]).getObject();
				}
			}
		}

		Method meth = null;
		
		if ((base!=null)&&!(method instanceof Method)) {
			// Assumes the context's function mapper is an ELFunctionMapper; any other mapper type
			// causes a ClassCastException.
			ELFunctionMapper mapper = (ELFunctionMapper) context.getFunctionMapper();
			meth = mapper.resolveMethod(base, String.valueOf(method));
			if ((meth==null)&&(paramTypes==null)) {
				List<Class<?>> classes = new ArrayList<Class<?>>();
				for (Object param: params == null ? new Object[0] : params) {
					// Null arguments are typed as String, so a call foo(null, 3) searches for
					// foo(String, Integer).
					classes.add((param==null)?String.class:param.getClass());
				}
				paramTypes = classes.toArray(new Class<?>[classes.size()]);
				try {
					meth = MethodUtils.getMatchingAccessibleMethod(base.getClass(), String.valueOf(method), paramTypes);
					if (meth!=null)
						meth=MethodUtils.getAccessibleMethod(meth);		
				} catch (SecurityException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (meth != null) {
			try {
				Object result = meth.invoke(base, params);
				// The context is marked resolved only after a successful call; when no method is
				// found, null is returned and the context stays unresolved.
				context.setPropertyResolved(true);
				return result;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		} else {
			return null;
		}

	}

}
