/*
 * Ties each layer to a Wicket type and lets accept check that a class fits it: the class must be
 * that type or a subtype, otherwise an IllegalArgumentException is thrown.
 */
package com.bradafen.wicket.el.juel;

import com.bradafen.wicket.el.behaviour.ExpressionResolver;

import org.apache.wicket.Application;
import org.apache.wicket.Component;
import org.apache.wicket.MarkupContainer;
import org.apache.wicket.Page;
import org.apache.wicket.Session;

public enum ContextLayer {
	COMPONENT(Component.class),
	CONTAINER(MarkupContainer.class),
	PAGE(Page.class),
	SESSION(Session.class),
	APPLICATION(Application.class),
	GLOBAL(ExpressionResolver.class);
	
	private Class clazz;

	ContextLayer(Class clazz) {
		this.clazz=clazz;
	}
	
	public void accept(Class clazz) {
		// For example PAGE accepts a Page subclass but rejects MarkupContainer, which is a
		// supertype of Page.
		if (!(this.clazz.isAssignableFrom(clazz))) {
			throw new IllegalArgumentException(name()+" cannot accept "+clazz);
		}
	}
}
