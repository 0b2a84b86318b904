package com.bradafen.wicket.el.behaviour;

/**
 * Implemented by EL components whose markup lies inside the base markup of a markup parent and
 * that claim their tokens from it.
 */
public interface IELMarkupChild {

	void claimTokens(BaseMarkup parentBaseMarkup);

}
