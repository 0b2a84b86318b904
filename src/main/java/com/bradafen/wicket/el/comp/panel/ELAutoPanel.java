/*
 * Adds automatic child population on top of the EL panel. One AutoPopulateBehaviour belongs to
 * this panel; it gets the default populators and is attached during initialization, before
 * ELPanel's setup runs. It fills in components on each render pass.
 */
package com.bradafen.wicket.el.comp.panel;

import com.bradafen.wicket.el.behaviour.auto.AutoPopulateBehaviour;
import com.bradafen.wicket.el.behaviour.auto.AutoPopulator;
import com.bradafen.wicket.el.behaviour.auto.IAutoPopulatingContainer;

import java.util.Map;

import org.apache.wicket.Component;
import org.apache.wicket.model.IModel;

public class ELAutoPanel extends ELPanel implements IAutoPopulatingContainer {
	
	/**
	 * Created with this panel as its owner, so the populators act on this panel's children.
	 */
	private final AutoPopulateBehaviour auto = AutoPopulateBehaviour.create(this,true);
	
	public ELAutoPanel(String id) {
		super(id);
	}
	
	public ELAutoPanel(String id,final IModel<?> model) {
		super(id, model);
	}	


	@Override
	protected void onInitialize() {
		AutoPopulator.registerDefaultPopulators(auto);
		auto.registerToContainer();
		super.onInitialize();
	}
	
	@Override
	protected void onBeforeRender() {
		super.onBeforeRender();
		// Runs after ELPanel's pre-render step and child markup calls have finished.
		auto.autoPopulateComponents();
	}

	@Override
	public AutoPopulateBehaviour getAutoPopulateBehaviour() {
		return auto;
	}

	@Override
	public void onAfterPopulate(Map<String, Component> components) {

	}

	
}
