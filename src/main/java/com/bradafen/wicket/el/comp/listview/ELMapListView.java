package com.bradafen.wicket.el.comp.listview;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.wicket.model.IModel;
import org.apache.wicket.model.util.ListModel;
import org.apache.wicket.model.util.MapModel;

/**
 * This component allows a Map to be specified in standard markup. each of the keys are extracted and stored, then
 * it is up to the subclass to perform the population of the components.
 *
 * @param <T>
 */
public abstract class ELMapListView<T extends Serializable> extends ELListView<T> {

	/**
	 * Supplies one null per map entry, so one item is made per entry, and each item finds its
	 * entry by index into keys. A 3-entry map gives [null, null, null].
	 */
	private class NullListModel extends ListModel{
		@Override
		public List getObject() {
			return Collections.nCopies(getMap().size(), null);
		}
	}
	
	private Map map;
	private MapModel<?,?> mapModel;
	
	/**
	 * Snapshot of the map's keys in iteration order. The item at index i uses keys[i].
	 */
	protected ListModel<Object> keys=new ListModel<Object>();
	
	public ELMapListView(String id) {
		super(id);
	}

	/**
	 * This constructor may be used when the map is fixed and you want to declaratively reference 
	 * elements in a fixed listview s you need to generate a null list to base the generated list on
	 * 
	 * @param id
	 * @param map
	 */
	public ELMapListView(String id, Map map) {
		super(id);
		this.mapModel=new OrderedMapModel(map);
		setModel(new NullListModel());
		// Called for its side effect of filling keys from the initial map.
		getMap(); 
	}
	
	/**
	 * This method will generate the ordered keyset for you and instead will only generate a new keyset
	 * when the map has changed.
	 * 
	 * @param id
	 * @param map
	 * @param model
	 */
	public ELMapListView(String id, Map map, IModel<? extends List<? extends T>> model) {
		super(id, model);
		this.mapModel=new OrderedMapModel(map);
		// Fills keys from the initial map.
		getMap();
	}
	
	/**
	 * This method will generate the ordered keyset for you and instead will only generate a new keyset
	 * when the map has changed.
	 * 
	 * @param id
	 * @param mapModel
	 * @param model
	 */
	public ELMapListView(String id, MapModel mapModel, IModel<? extends List<? extends T>> model) {
		super(id, model);
		this.mapModel=mapModel;
		// Fills keys from the map model's current map.
		getMap();
	}
	
	/**
	 * This constructor may be used when the map is dynamic e.g. backed by a database you need to generate a null list to base the generated list on
	 * @param id
	 * @param mapModel
	 */
	public ELMapListView(String id, MapModel mapModel) {
		super(id);
		this.mapModel=mapModel;
		setModel(new NullListModel());
		// Fills keys from the map model's current map.
		getMap();
	}

	
	public ELMapListView(String id, Map map, List list) {
		super(id, list);
		this.mapModel=new MapModel(map);
		// Fills keys from the initial map.
		getMap();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void populateItem(ELListItem item) {
		// getMap first, so keys matches the current map before it is indexed.
		Map map=getMap();
		Object key=keys.getObject().get(item.getIndex());
		
		item.mapELVariable("key",key);
		item.mapELVariable("value",map.get(key));
		
	}
	
	protected Map getMap(){
		Map map=mapModel.getObject();
		// Keys are rebuilt when a different map object is returned, or when the same map's size
		// has changed; a same-size change of keys inside the same map is not seen.
		if(map!=this.map || map!=null && map.size()!=keys.getObject().size()){
			//generate the ordered list off the keyset;
			keys.setObject(map==null?new ArrayList<Object>():new ArrayList<Object>(map.keySet())); //lock the keyset into an object
			this.map=map;
		}
		// A null map gives empty keys and an empty map, so callers never receive null.
		if(map==null){
			map=Collections.emptyMap();
		}
 		return map;
	}
}
