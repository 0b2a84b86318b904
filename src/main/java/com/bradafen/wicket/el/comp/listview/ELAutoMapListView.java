/*
 * An auto-populating list view over a map. Each item is an auto-populating item, and before the
 * item is returned its EL gets two variables: "key" is the key at the item's index in the ordered
 * key list, and "value" is the matching map value.
 */
package com.bradafen.wicket.el.comp.listview;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.util.MapModel;

public class ELAutoMapListView<T extends Serializable> extends ELMapListView<T> {

	public ELAutoMapListView(String id, Map map, IModel<? extends List<? extends T>> model) {
		super(id, map, model);
	}

	public ELAutoMapListView(String id, Map map, List list) {
		super(id, map, list);
	}

	public ELAutoMapListView(String id, Map map) {
		super(id, map);
	}

	public ELAutoMapListView(String id, MapModel mapModel, IModel<? extends List<? extends T>> model) {
		super(id, mapModel, model);
	}

	public ELAutoMapListView(String id, MapModel mapModel) {
		super(id, mapModel);
	}

	public ELAutoMapListView(String id) {
		super(id);
	}

	@Override
	protected ListItem<T> newItem(int index, IModel<T> itemModel) {
		ELListItem<T> item = new ELAutoListItem<T>(index,itemModel);
		item.setListView(this);
		// getMap runs before the key lookup so the key list is rebuilt first if the map object or
		// its size has changed.
		Map map=getMap();
		Object key=keys.getObject().get(item.getIndex());
		item.mapELVariable("key",key);
		item.mapELVariable("value",map.get(key));
		return item;
	}
}
