/*
 * A list item that renders through an EL behaviour and a markup-receiving modifier, exposing
 * itself, its current index and its model object to EL as "item", "index" and "model". The
 * EL-capable methods delegate to the behaviour. Rendering goes through that behaviour with the
 * parent list view as context, and a callback lets it run the standard ListItem render. The
 * position helpers are derived from the index and the parent's size.
 */
package com.bradafen.wicket.el.comp.listview;

import com.bradafen.wicket.el.BaseMarkupCacheKey;
import com.bradafen.wicket.el.behaviour.BaseMarkup;
import com.bradafen.wicket.el.behaviour.ELBehaviour;
import com.bradafen.wicket.el.behaviour.IELCapable;
import com.bradafen.wicket.el.behaviour.IMarkupReceivingModifier;
import com.bradafen.wicket.el.behaviour.MarkupModifiableBehaviour;
import com.bradafen.wicket.el.behaviour.MarkupRecievingModifier;
import com.bradafen.wicket.el.behaviour.SuperOnRender;

import java.io.Serializable;
import java.util.Map;

import org.apache.wicket.markup.IMarkupFragment;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.util.lang.Classes;

public class ELListItem<T extends Serializable> extends ListItem<T> implements
		IMarkupReceivingModifier, IELCapable {
	private static final long serialVersionUID = 1L;
	
	protected MarkupRecievingModifier modifier = new MarkupRecievingModifier(this) {
		private BaseMarkupCacheKey cacheKey;

		@Override
		protected BaseMarkupCacheKey getBaseMarkupCacheKey() {
			// The key is computed on first use from the parent list view's class rather than the
			// item's own class, then reused for later calls.
			if(cacheKey==null){
				cacheKey=super.getBaseMarkupCacheKey(ELListItem.this.getParent().getClass());
			}
			return cacheKey;
		}
	};

	private ELBehaviour<ELListItem<T>> el=new ELBehaviour<ELListItem<T>>(this);

	protected ELListView<T> view;

	public ELListItem(int index, IModel<T> model) {
		super(index, model);
	}

	public ELListItem(String id, int index) {
		super(id, index);
	}

	public ELListItem(String id, int index, IModel<T> model) {
		super(id, index, model);
	}

	@Override
	public MarkupModifiableBehaviour getMarkupModifier() {
		return modifier;
	}
	
	@Override
	public BaseMarkup getBaseMarkup(boolean createIfNotExists) {
		return modifier.getBaseMarkup(createIfNotExists);
	}
	
	@Override
	public ELBehaviour getELBehaviour() {
		return el;
	}
	
	@Override
	protected void onInitialize() {
		
		mapELVariable("item", this);
		// The index is wrapped in a model whose getObject reads getIndex at call time, so EL sees
		// the item's current index rather than a copy taken at initialisation.
		mapELVariable("index",new Model<Integer>(){
			@Override
			public Integer getObject() {
				return getIndex();
			}
		});
		// The model object is likewise read on each access, so a changed model is seen by EL
		// without remapping.
		mapELVariable("model",new Model<T>(){
			@SuppressWarnings("unchecked")
			@Override
			public T getObject() {
				return (T)getModelObject();
			}
		});
		
		super.onInitialize();
	}
	
	@Override
	protected void onRender() {
		// The behaviour renders with the parent as context and calls superOnRender to run
		// ListItem's own rendering when it needs it.
		el.onRender(getParent(), new SuperOnRender(){
			@Override
			public void superOnRender(){
				ELListItem.super.onRender();
			}
		});
		
		
	}
	
	@Override
	protected void onRemove() {
		// EL behaviour cleanup runs before the standard removal.
		el.onRemove();
		super.onRemove();
	}
	
	public void setListView(ELListView<T> view){
		this.view=view;
	}
	

	@Override
	public IMarkupFragment getMarkupOriginal() {
		return super.getMarkup();
	}

	@Override
	public Object getELBaseObject() {
		return el.getELBaseObject();
	}

	@Override
	public void setELBaseObject(Object elBaseObject) {
		el.setELBaseObject(elBaseObject);
	}

	@Override
	public void mapELVariable(String key, Object object) {
		el.mapELVariable(key, object);
	}

	@Override
	public void mapELVariables(Map<String, Object> map) {
		el.mapELVariables(map);
	}

	@Override
	public void mapELFunction(String key, Class<?> clazz, String methodName,
			Class<?>... parameterTypes) {
		el.mapELFunction(key, clazz, methodName, parameterTypes);
	}

	@Override
	public BaseMarkup buildBaseMarkup(String baseMarkupString, Class containerClass) {
		return el.buildBaseMarkup(baseMarkupString, containerClass);
	}
	
	// additional methods to determine the concrete state of the component in a list
	
	public boolean isFirst(){
		if(getIndex()==0){
			return true;
		}
		return false;
	}
	
	public boolean isLast(){
		// The item is last when its index is one less than the parent's size(), e.g. index 4 with
		// a size of 5; the item must be attached to a parent here.
		if(getIndex()==getParent().size()-1){
			return true;
		}
		return false;
	}
	
	public boolean isOdd(){
		// Index 0 counts as even, so getOddOrEven returns "even" for the first row, then "odd",
		// "even" and so on.
		if(getIndex()%2==1){
			return true;
		}
		return false;
		
	}
	
	public boolean isEven(){
		if(getIndex()%2==0){
			return true;
		}
		return false;
	}
	
	public String getOddOrEven(){
		return isOdd()?"odd":"even";
	}
	
	@Override
	public String toString() {
		StringBuilder buffer=new StringBuilder();
		buffer.append('[').append(Classes.simpleName(getClass())).append(' ');
		// A detached item prints "null" as its parent id instead of failing.
		buffer.append("[Component id = ").append(getParent()==null?"null":getParent().getId()).append(".").append(getId()).append("]]");
		return buffer.toString();
	}
}
