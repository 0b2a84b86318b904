package com.bradafen.wicket.el.juel;

import com.bradafen.wicket.el.ELConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.el.BeanELResolver;
import javax.el.ELContext;
import javax.el.ELException;
import javax.el.PropertyNotFoundException;
import javax.el.PropertyNotWritableException;

/**
 * A bean resolver that leaves a property the base does not have unresolved instead of throwing
 * PropertyNotFoundException, so the next resolver (the parent layer) can answer. Where
 * ELConfig.isAllowPrivateFieldAccess() holds, an instance field of that name, declared by the
 * bean's class or a superclass, is read and written where the bean has no getter or setter.
 */
public class NonThrowingBeanELResolver extends BeanELResolver {

	/**
	 * The instance fields of each bean class by name, already made accessible. A field of a
	 * subclass hides a superclass field of the same name.
	 */
	private final Map<Class<?>, Map<String, Field>> fieldCache = new ConcurrentHashMap<Class<?>, Map<String, Field>>();

	/**
	 * Creates a new instance of NonThrowingBeanELResolver
	 */
	public NonThrowingBeanELResolver() {
	}

	@Override
	public Object getValue(ELContext context, Object base, Object property) {
		try {
			return super.getValue(context, base, property);
		} catch (PropertyNotFoundException e) {
			// The bean has no such property, or no getter for it. A getter that throws comes back
			// as an ELException and is not caught here.
			Field field = findField(base, property);
			if (field == null) {
				return null;
			}
			try {
				Object value = field.get(base);
				context.setPropertyResolved(true);
				return value;
			} catch (IllegalAccessException ee) {
				throw new ELException(ee);
			}
		}
	}

	/**
	 * JUEL asks for the type before a set, to coerce the value, so a field's type is given here.
	 */
	@Override
	public Class<?> getType(ELContext context, Object base, Object property) {
		try {
			return super.getType(context, base, property);
		} catch (PropertyNotFoundException e) {
			Field field = findField(base, property);
			if (field == null) {
				return null;
			}
			context.setPropertyResolved(true);
			return field.getType();
		}
	}

	@Override
	public boolean isReadOnly(ELContext context, Object base, Object property) {
		boolean readOnly;
		try {
			readOnly = super.isReadOnly(context, base, property);
		} catch (PropertyNotFoundException e) {
			Field field = findField(base, property);
			if (field == null) {
				return false;
			}
			context.setPropertyResolved(true);
			return Modifier.isFinal(field.getModifiers());
		}
		// A property without a setter is still written through its field, if it has one.
		if (readOnly && (base != null)) {
			Field field = findField(base, property);
			if ((field != null) && !Modifier.isFinal(field.getModifiers())) {
				readOnly = false;
			}
		}
		return readOnly;
	}

	@Override
	public void setValue(ELContext context, Object base, Object property, Object value) {
		try {
			super.setValue(context, base, property, value);
		} catch (PropertyNotWritableException e) {
			// The property has a getter but no setter.
			Field field = findField(base, property);
			if ((field == null) || Modifier.isFinal(field.getModifiers())) {
				throw e;
			}
			setField(context, field, base, value);
		} catch (PropertyNotFoundException e) {
			Field field = findField(base, property);
			if (field == null) {
				return;
			}
			if (Modifier.isFinal(field.getModifiers())) {
				throw new PropertyNotWritableException("Cannot write property: " + property);
			}
			setField(context, field, base, value);
		}
	}

	private void setField(ELContext context, Field field, Object base, Object value) {
		try {
			field.set(base, value);
		} catch (Exception e) {
			// As with a setter, a value of the wrong type fails here.
			throw new ELException("Cannot write field: " + field.getName(), e);
		}
		context.setPropertyResolved(true);
	}

	/**
	 * Returns the accessible instance field that stands for property in base, or null where there
	 * is none or field access is not allowed.
	 */
	private Field findField(Object base, Object property) {
		if ((base == null) || (property == null) || !ELConfig.isAllowPrivateFieldAccess()) {
			return null;
		}
		Class<?> clazz = base.getClass();
		Map<String, Field> fields = fieldCache.get(clazz);
		if (fields == null) {
			fields = new HashMap<String, Field>();
			for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					// Statics and compiler-made fields (this$0) are no bean state.
					if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()
							|| fields.containsKey(field.getName())) {
						continue;
					}
					try {
						field.setAccessible(true);
					} catch (RuntimeException e) {
						// A security manager or a closed module refuses; the field is left out.
						continue;
					}
					fields.put(field.getName(), field);
				}
			}
			// Two threads may build the same map; either copy will do.
			fieldCache.put(clazz, fields);
		}
		return fields.get(property.toString());
	}
}
