/*
 * Keeps registered populators and post-processors in LinkedHashSets, so each comes back in
 * registration order and a repeat registration of an equal instance is dropped; the getters return
 * the live sets.
 */
package com.bradafen.wicket.el.behaviour.auto;

import java.util.Collection;
import java.util.LinkedHashSet;

public class DefaultPopulatorProvider implements IPopulatorProvider{

	private Collection<IAutoPopulator> populators = new LinkedHashSet<IAutoPopulator>();
	private Collection<IPostProcessor> processors = new LinkedHashSet<IPostProcessor>();

	public Collection<IAutoPopulator> getPopulators() {
		return populators;
	}

	public void registerPopulator(IAutoPopulator populator) {
		populators.add(populator);
	}

	public Collection<IPostProcessor> getPostProcessors() {
		return processors;
	}

	public void registerPostProcessor(IPostProcessor processor) {
		processors.add(processor);
	}

}
