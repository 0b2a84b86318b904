package com.bradafen.wicket.el.comp.listview;

import com.bradafen.wicket.el.behaviour.auto.AutoPopulateBehaviour;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.model.IModel;

public abstract class ELAutoListView<T extends Serializable> extends ELListView<T> {

	private final AutoPopulateBehaviour auto=AutoPopulateBehaviour.create(this,true);

	public ELAutoListView(String id) {
		super(id);
	}

	public ELAutoListView(String id, IModel model) {
		super(id, model);
	}

	public ELAutoListView(String id, List list) {
		super(id, list);
	}

	@Override
	protected ListItem<T> newItem(int index, IModel<T> itemModel) {
		// Every item auto-populates and holds a reference back to this view, which is where its
		// onAfterPopulate callbacks are forwarded.
		ELListItem<T> item = new ELAutoListItem<T>(index,itemModel);
		item.setListView(this);
		return item;
	}
	
	
	/**
	 * Satisfies ELListView's abstract populateItem. Item content comes from each item's
	 * auto-populate behaviour instead.
	 */
	protected void populateItem(ELListItem<T> item) {
		// items populate themselves automatically
	}
	
	/**
	 * Implement this and you will get a callback when anything has been 
	 * auto populated in the child items or this items variables.
	 * @param item
	 * @param components
	 */
	protected abstract void onAfterPopulate(ELAutoListItem<T> item, Map<String,Component> components);
}
