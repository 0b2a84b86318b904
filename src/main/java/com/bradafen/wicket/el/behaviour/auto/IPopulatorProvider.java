/*
 * Holds a collection of auto-populators and one of post-processors, each added through its own
 * register method.
 */
package com.bradafen.wicket.el.behaviour.auto;

import java.util.Collection;

public interface IPopulatorProvider {

    Collection<IAutoPopulator> getPopulators();

	void registerPopulator(IAutoPopulator populator);
	
    Collection<IPostProcessor> getPostProcessors();

	void registerPostProcessor(IPostProcessor processor);
	
}
