/*
 * Unwraps IModel values, including nested ones, before the standard JUEL conversion, unless the
 * target type is IModel or a subtype, in which case the model passes through unchanged.
 */
package com.bradafen.wicket.el.juel;

import de.odysseus.el.misc.TypeConverterImpl;

import javax.el.ELException;

import org.apache.wicket.model.IModel;

public final class ModelUnwrappingTypeConverter extends TypeConverterImpl {

	private static final long serialVersionUID = 1L;

	@Override
	@SuppressWarnings("unchecked")
	public <T> T convert(Object value, Class<T> type) throws ELException
	{
			while ((value instanceof IModel)&&!(IModel.class.isAssignableFrom(type))) {
				value = ((IModel)value).getObject();
			}

			return super.convert(value,type);
	}

}
