package com.bradafen.wicket.el.juel;

import java.beans.FeatureDescriptor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.el.ELContext;
import javax.el.ELResolver;

import org.apache.wicket.model.IModel;

/**
 * A composite resolver that asks its resolvers in the order they were added until one resolves,
 * and remembers which one did, so that it is asked first the next time. If the remembered one does
 * not resolve, all the others are asked in order.
 * <p>
 * Only calls on a base that is neither null nor a model are remembered, keyed by the base's class
 * and the property. For such a base, whether the map, list, array, method and bean resolvers
 * answer depends only on its class and the property, so the remembered resolver is still the first
 * that would answer, and the cache holds no beans. A top-level identifier (base null) or a model
 * base is looked up in an object that can change without the context being rebuilt
 * (setELBaseObject): a remembered resolver, say the parent layer, would still answer although the
 * new local object now has the property, so these are always asked in order. Method calls are
 * never remembered, as which resolver answers depends on the arguments.
 */
public class CachingCompositeELResolver extends ELResolver {

	/**
	 * Keys hold properties, which may be map keys or list indexes, so the cache is emptied when it
	 * grows past this.
	 */
	private static final int MAX_CACHE_SIZE = 1000;

	/**
	 * Contexts of the session, application and global layers are shared between request threads.
	 */
	private final List<ELResolver> resolvers = new CopyOnWriteArrayList<ELResolver>();
	private final Map<CacheKey, ELResolver> cache = new ConcurrentHashMap<CacheKey, ELResolver>();

	/**
	 * Creates a new instance of CachingCompositeELResolver
	 */
	public CachingCompositeELResolver() {
	}

	/**
	 * A resolver added later is asked after all the others, so nothing remembered changes.
	 */
	public void add(ELResolver resolver) {
		if (resolver == null) {
			throw new NullPointerException();
		}
		resolvers.add(resolver);
	}

	@Override
	public Object getValue(ELContext context, final Object base, final Object property) {
		return resolve(context, getCacheKey(base, property), new Call() {

			@Override
			Object call(ELContext context, ELResolver resolver) {
				return resolver.getValue(context, base, property);
			}
		});
	}

	@Override
	public void setValue(ELContext context, final Object base, final Object property, final Object value) {
		resolve(context, getCacheKey(base, property), new Call() {

			@Override
			Object call(ELContext context, ELResolver resolver) {
				resolver.setValue(context, base, property, value);
				return null;
			}
		});
	}

	@Override
	public Class<?> getType(ELContext context, final Object base, final Object property) {
		return (Class<?>) resolve(context, getCacheKey(base, property), new Call() {

			@Override
			Object call(ELContext context, ELResolver resolver) {
				return resolver.getType(context, base, property);
			}
		});
	}

	/**
	 * False when no resolver answers.
	 */
	@Override
	public boolean isReadOnly(ELContext context, final Object base, final Object property) {
		Boolean readOnly = (Boolean) resolve(context, getCacheKey(base, property), new Call() {

			@Override
			Object call(ELContext context, ELResolver resolver) {
				return resolver.isReadOnly(context, base, property);
			}
		});
		return (readOnly != null) && readOnly.booleanValue();
	}

	@Override
	public Object invoke(ELContext context, final Object base, final Object method, final Class<?>[] paramTypes,
			final Object[] params) {
		return resolve(context, null, new Call() {

			@Override
			Object call(ELContext context, ELResolver resolver) {
				return resolver.invoke(context, base, method, paramTypes, params);
			}
		});
	}

	/**
	 * The descriptors of all resolvers, in order.
	 */
	@Override
	public Iterator<FeatureDescriptor> getFeatureDescriptors(ELContext context, Object base) {
		List<FeatureDescriptor> descriptors = new ArrayList<FeatureDescriptor>();
		for (ELResolver resolver : resolvers) {
			Iterator<FeatureDescriptor> i = resolver.getFeatureDescriptors(context, base);
			if (i != null) {
				while (i.hasNext()) {
					descriptors.add(i.next());
				}
			}
		}
		return descriptors.iterator();
	}

	/**
	 * The most specific type that all non-null answers are assignable to, or null if every
	 * resolver answers null; e.g. Integer and Object give Object.
	 */
	@Override
	public Class<?> getCommonPropertyType(ELContext context, Object base) {
		Class<?> result = null;
		for (ELResolver resolver : resolvers) {
			Class<?> type = resolver.getCommonPropertyType(context, base);
			if (type != null) {
				if ((result == null) || type.isAssignableFrom(result)) {
					result = type;
				} else if (!result.isAssignableFrom(type)) {
					result = Object.class;
				}
			}
		}
		return result;
	}

	/**
	 * Asks the remembered resolver first, if any, then the others in order, and returns the answer
	 * of the first that sets propertyResolved. Null, with propertyResolved false, if none does.
	 */
	private Object resolve(ELContext context, CacheKey key, Call call) {
		ELResolver cached = (key == null) ? null : cache.get(key);
		context.setPropertyResolved(false);
		if (cached != null) {
			Object result = call.call(context, cached);
			if (context.isPropertyResolved()) {
				return result;
			}
		}
		for (ELResolver resolver : resolvers) {
			// The remembered one has already said no.
			if (resolver == cached) {
				continue;
			}
			Object result = call.call(context, resolver);
			if (context.isPropertyResolved()) {
				if (key != null) {
					if (cache.size() >= MAX_CACHE_SIZE) {
						cache.clear();
					}
					cache.put(key, resolver);
				}
				return result;
			}
		}
		return null;
	}

	/**
	 * Null for a call that is not to be remembered (see the class comment).
	 */
	private static CacheKey getCacheKey(Object base, Object property) {
		if ((base == null) || (base instanceof IModel)) {
			return null;
		}
		return new CacheKey(base.getClass(), property);
	}

	/**
	 * One of the resolver calls, made on each resolver in turn.
	 */
	private static abstract class Call {

		abstract Object call(ELContext context, ELResolver resolver);
	}
}
