/*
 * Builds a list view for a tag declared as an auto-populated "listview". It reads the tag's list
 * and map attributes, parses the first EL expression of each against the markup parent's
 * base-markup matches, and turns each resolved value into a list model or a map model. Which
 * models are present, together with the nested-auto-list-view setting, decides the list view
 * class. Every created view strips EL attributes from its items, and a tag with neither expression
 * raises a MarkupException.
 */
package com.bradafen.wicket.el.comp.listview;

import com.bradafen.wicket.el.ELConfig;
import com.bradafen.wicket.el.behaviour.ELBehaviour;
import com.bradafen.wicket.el.behaviour.ExpressionResolver;
import com.bradafen.wicket.el.behaviour.auto.AutoPopulator;
import com.bradafen.wicket.el.behaviour.parse.ELParseMatch;
import com.bradafen.wicket.el.behaviour.parse.ELParseMatchList;
import com.bradafen.wicket.el.behaviour.parse.ELTokenAwareParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.wicket.Component;
import org.apache.wicket.MarkupContainer;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.MarkupException;
import org.apache.wicket.markup.MarkupStream;
import org.apache.wicket.model.util.ListModel;
import org.apache.wicket.model.util.MapModel;
import org.apache.wicket.util.value.IValueMap;

public class ListViewAutoPopulator extends AutoPopulator {
	public ListViewAutoPopulator() {
		super("listview");
	}

	@Override
	public Component buildComponent(MarkupContainer parent, ComponentTag tag, MarkupStream stream,
			int markupIndex) {
		// Returning null leaves tags inside an auto list view to that view, which populates its
		// own items.
		if (parent instanceof ELAutoListView<?> || parent instanceof ELAutoMapListView<?>) {
			return null; // leave the auto listview itself to handle listviews
		}
		ELBehaviour el=findELBehaviour(parent);
		
		final ExpressionResolver resolver=el.getResolver();
		
		String listExpression = getAttribute(tag, ATTRIB_KEY_LIST);
		ListModel listModel = null;
		
		Class cls;
		
		if (listExpression != null) {
			
			
			// Only the first parsed match is used, so any further expressions in the attribute are
			// ignored.
			ELParseMatchList matches = ELTokenAwareParser.parseMatches(listExpression,
					ELBehaviour.findMarkupParent(parent).getBaseMarkup(true).getMatches());
			if(!matches.isEmpty()){
				ELParseMatch match=matches.get(0);
				cls=resolver.checkType(match);
				// An unresolvable type in ellist is treated as a markup error, as in elmap.
				if(cls==null){
					throw new MarkupException(stream,
							"Could not resolve type from expression: " + match);
				}
				// An existing ListModel is used as is, and a List is resolved once now and
				// wrapped. Any other type becomes a ResolvedListModel, which resolves the
				// expression again on each getObject.
				if(ListModel.class.isAssignableFrom(cls)){
					listModel=(ListModel)resolver.resolveExpression(match, cls);
				}else if(List.class.isAssignableFrom(cls)){
					listModel=new ListModel(resolver.resolveExpression(match, List.class));
				} else {
					listModel=new ResolvedListModel(match,resolver);
				}
			}
		}

		String mapExpression = getAttribute(tag, ATTRIB_KEY_MAP);
		MapModel mapModel=null;
		if (mapExpression != null) {
			ELParseMatchList matches = ELTokenAwareParser.parseMatches(
					mapExpression, ELBehaviour.findMarkupParent(parent)
							.getBaseMarkup(true).getMatches());
			if (!matches.isEmpty()) {
				ELParseMatch match = matches.get(0);
				cls = resolver.checkType(match);
				
				if(cls==null){
					throw new MarkupException(stream,
							"Could not resolve type from expression: " + match);
				}
				if (MapModel.class.isAssignableFrom(cls)) {
					mapModel = (MapModel) resolver
							.resolveExpression(match, cls);
				} else if (Map.class.isAssignableFrom(cls)) {
					// A plain Map is resolved now and wrapped in an OrderedMapModel; any other
					// type becomes a ResolvedMapModel that resolves on demand.
					mapModel =new OrderedMapModel(resolver.resolveExpression(match, Map.class));
				} else {
					mapModel=new ResolvedMapModel(match,resolver);
				}
			}
		}
		
		final IValueMap attributes = tag.getAttributes();

		ELListView listview=null;
		// With both models the result is a map list view over both; a list alone gives an auto or
		// plain list view; a map alone gives an auto or plain map list view. The auto variants are
		// used when nested auto list views are enabled.
		if(listModel!=null){
			if(mapModel!=null){
				listview=new ELMapListView(tag.getId(),mapModel,listModel){
	
					@SuppressWarnings("rawtypes")
					@Override
					protected void populateItem(ELListItem item) {
						AutoPopulator.stripELAttributes(item, attributes);
						// super.populateItem is kept so each item also receives the "key" and
						// "value" variables.
						super.populateItem(item);
					}	
				};
			} else if (ELConfig.enableNestedAutoListViews()) {
				listview=new ELAutoListView(tag.getId(),listModel){
					
					@Override
					protected void onAfterPopulate(ELAutoListItem item,Map components) {
					}
					
					@SuppressWarnings("rawtypes")
					@Override
					protected void populateItem(ELListItem item) {
						// super is not called here because auto-populating items fill themselves.
						AutoPopulator.stripELAttributes(item, attributes);
					}	
				};
			} else {
				listview=new ELListView(tag.getId(),listModel){
					@SuppressWarnings("rawtypes")
					@Override
					protected void populateItem(ELListItem item) {
						AutoPopulator.stripELAttributes(item, attributes);
					}
				};
			}
		} else if(mapModel!=null){
			if (ELConfig.enableNestedAutoListViews()) {
				listview = new ELAutoMapListView(tag.getId(), mapModel) {
					@SuppressWarnings("rawtypes")
					@Override
					protected void populateItem(ELListItem item) {
						AutoPopulator.stripELAttributes(item, attributes);
					}
				};

			} else {
				listview = new ELMapListView(tag.getId(), mapModel) {
					@SuppressWarnings("rawtypes")
					@Override
					protected void populateItem(ELListItem item) {
						AutoPopulator.stripELAttributes(item, attributes);
						super.populateItem(item);
					}
				};
			}
		}
		if(listview==null){
			throw new MarkupException(stream,String.format("Autoadd of ListView requested by setting attribute: %s='listview' " +
					"but no expression was designated for either a list or map to be rendered. use at least one of the attributes " +
					"'%s' or '%s' to indicate which list or map to use for populating the listview",
					ATTRIB_KEY_ELTYPE, ATTRIB_KEY_LIST, ATTRIB_KEY_MAP
			));
		}
		
		return listview;
	}
	
	/**
	 * A list model that evaluates its expression on every getObject. Its serializable copy is an
	 * ArrayList built from the list.
	 */
	private class ResolvedListModel extends ListModel{
		final ELParseMatch match;
		final ExpressionResolver resolver;
		
		public ResolvedListModel(ELParseMatch match,
				ExpressionResolver resolver) {
			this.match=match;
			this.resolver=resolver;
		}
		
		protected List createSerializableVersionOf(List object) {
			return new ArrayList(object);
		}
		
		@Override
		public List getObject() {
			System.out.println(resolver.checkType(match));
			return resolver.resolveExpression(match, List.class);
		}
	}
	
	private class ResolvedMapModel extends OrderedMapModel{
		final ELParseMatch match;
		final ExpressionResolver resolver;
		
		Map map;
		
		public ResolvedMapModel(ELParseMatch match,
				ExpressionResolver resolver) {
			this.match=match;
			this.resolver=resolver;
		}
		
		@Override
		public Map getObject() {
			// The map is resolved once and cached until detach clears it, so each cycle between
			// detaches evaluates the expression at most once.
			if(map==null){
				map=resolver.resolveExpression(match, Map.class);
			}
			return map;
		}
		
		@Override
		public void detach() {
			map=null;
		}
		
	}
	
}
