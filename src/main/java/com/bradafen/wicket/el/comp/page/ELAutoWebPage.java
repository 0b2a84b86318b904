/*
 * Adds automatic child population on top of the EL page. One AutoPopulateBehaviour belongs to this
 * page; it gets the default populators and is attached during initialization, before ELWebPage's
 * own setup runs. It then fills in components on each render pass.
 */
package com.bradafen.wicket.el.comp.page;

import com.bradafen.wicket.el.behaviour.auto.AutoPopulateBehaviour;
import com.bradafen.wicket.el.behaviour.auto.AutoPopulator;
import com.bradafen.wicket.el.behaviour.auto.IAutoPopulatingContainer;

import java.util.Map;

import org.apache.wicket.Component;
import org.apache.wicket.model.IModel;
import org.apache.wicket.request.mapper.parameter.PageParameters;

public class ELAutoWebPage extends ELWebPage implements IAutoPopulatingContainer {
	
	/**
	 * Created with this page as its owner, so the populators act on this page's children.
	 */
	private final AutoPopulateBehaviour auto = AutoPopulateBehaviour.create(this,true);
	
	public ELAutoWebPage() {
		super();
	}
	
	public ELAutoWebPage(final IModel<?> model) {
		super(model);
	}	

	public ELAutoWebPage(final PageParameters parameters) {
		super(parameters);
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
		// Runs after super.onBeforeRender, so ELWebPage's EL pre-render step and its child markup
		// calls are already done when population starts.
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
