package com.bradafen.wicket.el.comp.container;

import com.bradafen.wicket.el.behaviour.auto.DefaultAutoPopulator;

import org.apache.wicket.Component;
import org.apache.wicket.MarkupContainer;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.MarkupStream;

/**
 * populated helper class that creates an {@link ELContainer} component
 * based on the tag in the current markup stream.
 * 
 * This looks for a tag with a type specifying a value of either
 * container or ajaxcontainer, or a wicket:container tag without
 * eltype that has an elvisible attribute.
 * 
 * An ajax container outputs its markup id and a place-holder tag.
 */

public class WebMarkupContainerPopulator extends DefaultAutoPopulator {

	@Override
	public Component buildComponent(MarkupContainer parent, ComponentTag tag, MarkupStream stream, int markupIndex) {
		boolean accept = false;
		if(hasType(tag,"container","ajaxcontainer")) {
			accept = true;
		} else 	if(hasTagName(tag, "wicket:container")) {
			//only accept a wicket:container without eltype when elvisible is given
			if(getAttribute(tag, ATTRIB_KEY_ELTYPE) == null && getAttribute(tag, ATTRIB_KEY_ELVISIBLE) != null) {
				accept = true;
			}
		}
		// Null means this populator builds nothing for the tag.
		if(!accept) {
			return null;
		}
		ELContainer container = new ELContainer(tag.getId());
		String type = getAttribute(tag, ATTRIB_KEY_ELTYPE);
		// A wicket:container accepted through elvisible has no eltype, so it is never an ajax
		// container. equalsIgnoreCase also copes with a null type.
		if("ajaxcontainer".equalsIgnoreCase(type)) {
			// The placeholder tag lets Ajax show the container again after it was hidden.
			container.setOutputMarkupPlaceholderTag(true);
			container.setOutputMarkupId(true);
		}
		return container;
	}
	
	
}
