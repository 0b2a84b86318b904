package com.bradafen.wicket.el.behaviour;

import org.apache.wicket.markup.IMarkupCacheKeyProvider;
import org.apache.wicket.markup.IMarkupFragment;
import org.apache.wicket.markup.IMarkupResourceStreamProvider;
import org.apache.wicket.markup.Markup;

/**
 * Implemented by components that declare their own markup file. MarkupProvidingModifier reads that
 * file for each class in the hierarchy and serves the rewritten markup to Wicket.
 */
public interface IMarkupProvidingModifier extends IMarkupModifier, IMarkupResourceStreamProvider, IMarkupCacheKeyProvider {

	/**
	 * @see Component#getMarkup()
	 */
	IMarkupFragment getMarkup();

	/**
	 * The component's associated markup before it is wrapped in a {@link org.apache.wicket.markup.ModifiableMarkup}.
	 */
	Markup _getAssociatedMarkup();

}
