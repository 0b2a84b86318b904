/*
 * A MapModel whose serializable copy is a LinkedHashMap, so the copy keeps the key iteration order
 * of the map it was given.
 */
package com.bradafen.wicket.el.comp.listview;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.wicket.model.util.MapModel;

public class OrderedMapModel<K,V> extends MapModel<K, V> {

	private Map<K,V> map;
	
	public OrderedMapModel(){
		
	}
	
	public OrderedMapModel(Map<K,V> map){
		super(map);
		this.map=map;
	}
	
	protected Map<K, V> createSerializableVersionOf(Map<K, V> object) {
		return new LinkedHashMap<K, V>(object);
	}
	
	
	@Override
	public void detach() {
		super.detach();
	}
}
