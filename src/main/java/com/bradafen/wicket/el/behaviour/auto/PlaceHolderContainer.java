/*
 * A MarkupContainer that holds no children once constructed and, as an IComponentResolver, returns
 * null for every tag, so it supplies no component for any tag it is asked about.
 */
package com.bradafen.wicket.el.behaviour.auto;

import org.apache.wicket.Component;
import org.apache.wicket.MarkupContainer;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.MarkupStream;
import org.apache.wicket.markup.resolver.IComponentResolver;

public class PlaceHolderContainer extends MarkupContainer implements IComponentResolver
{

	/**
	 * Construct.
	 */
	public PlaceHolderContainer(final String id)
	{
		super(id);
		removeAll();
	}

	/**
	 * 
	 * @see org.apache.wicket.markup.resolver.IComponentResolver#resolve(org.apache.wicket.MarkupContainer,
	 *      org.apache.wicket.markup.MarkupStream,
	 *      org.apache.wicket.markup.ComponentTag)
	 */
	@Override
	public Component resolve(final MarkupContainer container, final MarkupStream markupStream,
		final ComponentTag tag)
	{
		return null;
	}

}
