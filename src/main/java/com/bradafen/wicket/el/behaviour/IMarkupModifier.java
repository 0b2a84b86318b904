/*
 * Implemented by components whose behaviour delegates base markup building and reads their
 * original markup fragment.
 */
package com.bradafen.wicket.el.behaviour;

import org.apache.wicket.markup.IMarkupFragment;

public interface IMarkupModifier {

	BaseMarkup getBaseMarkup(boolean createIfNotExists);

	IMarkupFragment getMarkupOriginal();

	BaseMarkup buildBaseMarkup(String raw, Class clazz);

}
