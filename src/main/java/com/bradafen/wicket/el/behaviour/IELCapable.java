package com.bradafen.wicket.el.behaviour;

import java.util.Map;

/**
 * Implemented by components and other objects that hold an {@link ELBehaviour}, so expressions
 * can be evaluated against them and variables and functions mapped into their context.
 */
public interface IELCapable {

	MarkupModifiableBehaviour<?> getMarkupModifier();

	ELBehaviour<?> getELBehaviour();

	Object getELBaseObject();

	void setELBaseObject(Object elBaseObject);

	void mapELVariable(String key, Object object);

	void mapELVariables(Map<String, Object> map);

	void mapELFunction(String key, Class<?> clazz, String methodName, Class<?>... parameterTypes);

}
