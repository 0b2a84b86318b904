/*
 * A list item that fills itself with components derived from its markup, using an auto-populate
 * behaviour. During initialisation it registers the default populators and joins its container; it
 * populates just before each render and leaves the container when removed. It then hands the
 * created components to the list view that built it.
 */
package com.bradafen.wicket.el.comp.listview;

import com.bradafen.wicket.el.behaviour.auto.AutoPopulateBehaviour;
import com.bradafen.wicket.el.behaviour.auto.AutoPopulator;
import com.bradafen.wicket.el.behaviour.auto.IAutoPopulatingContainer;

import java.io.Serializable;
import java.util.Map;

import org.apache.wicket.Component;
import org.apache.wicket.model.IModel;

public class ELAutoListItem<T extends Serializable> extends ELListItem<T> implements
		IAutoPopulatingContainer {

	private final AutoPopulateBehaviour auto=AutoPopulateBehaviour.create(this,true);

	public ELAutoListItem(int index, IModel<T> model) {
		super(index, model);
	}

	public ELAutoListItem(String id, int index) {
		super(id, index);
	}

	public ELAutoListItem(String id, int index, IModel<T> model) {
		super(id, index, model);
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
		auto.autoPopulateComponents();
	}
	
	@Override
	protected void onRemove() {
		super.onRemove();
		auto.unRegisterFromContainer();
	}
	
	@Override
	public AutoPopulateBehaviour getAutoPopulateBehaviour() {
		return auto;
	}
	
	
	@Override
	public void onAfterPopulate(Map<String, Component> components) {
		// This relies on setListView having been called by the list view that created this item,
		// because view is only assigned there.
		view.onAfterPopulate(this,components);
	}
}
