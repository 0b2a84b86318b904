/*
 * An abstract list view that runs an EL behaviour alongside the standard ListView cycle. Each
 * constructor checks the concrete class through ELConfig, and initialisation and pre-render are
 * forwarded to the behaviour. newItem creates ELListItem instances linked back to this view. The
 * generic populateItem casts each item and hands it to the typed abstract populateItem that
 * subclasses implement.
 */
package com.bradafen.wicket.el.comp.listview;

import com.bradafen.wicket.el.ELConfig;
import com.bradafen.wicket.el.behaviour.BaseMarkup;
import com.bradafen.wicket.el.behaviour.ELBehaviour;
import com.bradafen.wicket.el.behaviour.IELMarkupChild;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.model.IModel;

public abstract class ELListView<T extends Serializable> extends ListView<T> implements IELMarkupChild {
	private static final long serialVersionUID = 1L;
	
	
	private ELBehaviour<ELListView<T>> el=new ELBehaviour<ELListView<T>>(this);
	
	public ELListView(String id) {
		super(id);
		ELConfig.checkConcreteClass(this.getClass());
	}
	
	@SuppressWarnings({"unchecked","rawtypes"})
	public ELListView(String id, IModel<? extends List<? extends T>> model) {
		super(id, (IModel) model);
		ELConfig.checkConcreteClass(this.getClass());
	}
	
	@SuppressWarnings({"unchecked","rawtypes"})
	public ELListView(String id, List<? extends T> list) {
		super(id, (List) list);
		ELConfig.checkConcreteClass(this.getClass());
	}
	
	@Override
	protected void onInitialize() {
		super.onInitialize();
		// The behaviour is initialised only after the standard component initialisation has
		// completed.
		el.onInitialize(true);
	}
	
	@SuppressWarnings("unchecked")
	protected ListItem<T> newItem(int index, IModel<T> itemModel) {
		ELListItem<T> item = new ELListItem<T>(index, itemModel);
		item.setListView(this);
		return item;
    }
	
	@Override
	@SuppressWarnings({"unchecked","rawtypes","deprecation"})
	protected void populateItem(ListItem<T> item) {
		// This cast holds as long as newItem, or an override of it, returns an ELListItem, as
		// every newItem in these classes does.
		populateItem((ELListItem) item);
	}
	
	protected abstract void populateItem(ELListItem<T> item);
	
	@Override
	public void claimTokens(BaseMarkup parentBaseMarkup) {
		el.claimTokens(parentBaseMarkup);
	}
	
	@Override
	protected void onBeforeRender() {
		// The behaviour runs before super.onBeforeRender, where ListView builds and populates its
		// items.
		el.onBeforeRender();
		super.onBeforeRender();
	}
	
	/**
	 * override this method if the list view is to be auto populated.
	 * This happens after the components are auto populated and allows you 
	 * to add more components and ELAttributes.
	 * 
	 * @param item
	 * @param components
	 */
	protected void onAfterPopulate(ELAutoListItem<T> item,Map<String,Component> components){
		
	}


	
	
}
