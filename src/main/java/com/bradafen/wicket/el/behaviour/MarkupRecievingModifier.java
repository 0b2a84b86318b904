/*
 * Builds a component's base markup from its original markup fragment rather than a markup file,
 * then caches it under the component's class unless EL caching is disabled.
 */
package com.bradafen.wicket.el.behaviour;

import com.bradafen.wicket.el.ELConfig;
import com.bradafen.wicket.el.EventRegistry;

import org.apache.wicket.Component;
import org.apache.wicket.MarkupContainer;
import org.apache.wicket.markup.IMarkupFragment;
import org.apache.wicket.markup.ModifiableMarkup;

public class MarkupRecievingModifier extends MarkupModifiableBehaviour<IMarkupReceivingModifier> {

	
	
	public MarkupRecievingModifier(Component component) {
		super(component);
	}

	
	
	/**
	 * Only caches created BaseMarkup if not disabled by ELConfig
	 */
	@Override
	protected BaseMarkup createBaseMarkup(MarkupContainer container, Class<?> containerClass, BaseMarkup oldBaseMarkup) {
		
		if (ELConfig.isTrace()) {
			System.out.println(new StringBuilder("Creating BaseMarkup for ").append(container.getPath()).toString());
		}
		
		
		EventRegistry.registerEvent(this, component, "createReceiverBaseMarkup", "");
		
		//reset the component's markup before reading the original
		component.setMarkup(null);
		IMarkupFragment fragment = modifiableComponent.getMarkupOriginal();
		// buildBaseMarkup takes a string, so the fragment is turned back into raw markup text
		// first.
		String markup = ModifiableMarkup.toRawMarkupString(fragment);
		BaseMarkup baseMarkup = buildBaseMarkup(markup, containerClass);
		// The key is the component's class, not containerClass; with caching disabled, every
		// getBaseMarkup(true) call rebuilds it.
		if (!ELConfig.isELCachingDisabled()) cacheBaseMarkup(baseMarkup);
		return baseMarkup;
	}
	

	

}
