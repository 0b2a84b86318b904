package com.bradafen.wicket.el.behaviour.auto;

import org.apache.wicket.MarkupContainer;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.MarkupStream;

/**
 * This is an abstract implementation of DefaultAutoPopulator where accept is checked against the eltypes passed
 * in as <code>String</code> to the constructur.
 *
 */
public abstract class AutoPopulator extends DefaultAutoPopulator {
	private final String[] eltypes;
	public AutoPopulator(String...eltypes) {
		super();
		this.eltypes = eltypes;
	}

	/**
	 * Accepts a tag only when hasType matches it against the eltypes given to the constructor.
	 */
	@Override
	public boolean accept(MarkupContainer parent, ComponentTag tag,
			MarkupStream markupStream, int markupIndex) {
		return hasType(tag, this.eltypes);
	}


}
