/*
 * Extends the EL container with automatic creation of child components through an
 * AutoPopulateBehaviour. Each constructor registers the default populators, initialisation
 * attaches the behaviour to the container, and every render first populates components.
 */
package com.bradafen.wicket.el.comp.container;

import com.bradafen.wicket.el.behaviour.auto.AutoPopulateBehaviour;
import com.bradafen.wicket.el.behaviour.auto.AutoPopulator;
import com.bradafen.wicket.el.behaviour.auto.IAutoPopulatingContainer;

import java.util.Map;

import org.apache.wicket.Component;
import org.apache.wicket.model.IModel;

/**
 * A container with auto populating capabilities
 * as defined by the configuration by means of {@link AutoPopulator}s
 */
public class ELAutoContainer extends ELContainer implements IAutoPopulatingContainer {

	
	/**
	 * Created during field initialisation, so it already exists when the constructor bodies
	 * register populators on it.
	 */
	private final AutoPopulateBehaviour auto = AutoPopulateBehaviour.create(this, true);
	
	public ELAutoContainer(String id) {
		super(id);
		AutoPopulator.registerDefaultPopulators(auto);
	}

	public ELAutoContainer(String id, IModel<?> model) {
		super(id, model);
		AutoPopulator.registerDefaultPopulators(auto);
	}


	@Override
	protected void onInitialize() {
		// Registered before super.onInitialize, so the behaviour is attached before the EL
		// behaviour initialises.
		auto.registerToContainer();
		super.onInitialize();
	}

	@Override
	protected void onBeforeRender() {
		// Populating first means newly created children exist before the container's own
		// before-render pass reaches them.
		auto.autoPopulateComponents();
		super.onBeforeRender();
	}
	
	@Override
	public void onAfterPopulate(Map<String, Component> components) {
	}

	@Override
	public AutoPopulateBehaviour getAutoPopulateBehaviour() {
		return auto;
	}

}
