/*
 * A WebMarkupContainer whose lifecycle hooks forward to an ELBehaviour and whose markup queries go
 * to a MarkupRecievingModifier. EL base objects, variables and functions are stored in the
 * behaviour. Both constructors give the behaviour's resolver the ParentELContextResolver, which
 * treats an expression without a named context as the "parent" context.
 */
package com.bradafen.wicket.el.comp.container;

import com.bradafen.wicket.el.behaviour.BaseMarkup;
import com.bradafen.wicket.el.behaviour.ELBehaviour;
import com.bradafen.wicket.el.behaviour.IELCapable;
import com.bradafen.wicket.el.behaviour.IMarkupReceivingModifier;
import com.bradafen.wicket.el.behaviour.MarkupModifiableBehaviour;
import com.bradafen.wicket.el.behaviour.MarkupRecievingModifier;
import com.bradafen.wicket.el.behaviour.SuperOnRender;

import java.util.Map;

import org.apache.wicket.markup.IMarkupFragment;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.model.IModel;

/**
 * Allows any type of markup to be handled. All handling
 * is performed by the ELBehaviour. This class merely
 * calls the relevant methods on ELBehaviour and MarkupRecievingModifier.
 */
public class ELContainer extends WebMarkupContainer implements IELCapable, IMarkupReceivingModifier {

	private final ELBehaviour<ELContainer> el = new ELBehaviour<>(this);
	
	private final MarkupRecievingModifier modifier = new MarkupRecievingModifier(this);
	
	public ELContainer(String id) {
		super(id);
		// Same step in both constructors; the resolver is a shared singleton, so each container
		// gets the same instance.
		el.getResolver().setContextResolver(ParentELContextResolver.getInstance());
	}

	public ELContainer(String id, IModel<?> model) {
		super(id, model);
		el.getResolver().setContextResolver(ParentELContextResolver.getInstance());
	}
	
	
	@Override
	public MarkupModifiableBehaviour<?> getMarkupModifier() {
		return modifier;
	}
	
	@Override
	public ELBehaviour<?> getELBehaviour() {
		return el;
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
	public void mapELVariables(Map<String,Object> map) {
		el.mapELVariables(map);
	}

	@Override
	public void mapELFunction(String key, Class<?> clazz, String methodName, Class<?>... parameterTypes) {
		el.mapELFunction(key, clazz, methodName, parameterTypes);
	}
	
	@Override
	protected void onInitialize() {
		super.onInitialize();
		// Runs after Wicket's own initialisation of the component has finished.
		el.onInitialize(true);
	}

	@Override
	protected void onBeforeRender() {
		// The behaviour's before-render work happens before Wicket's before-render pass for this
		// container and its children.
		el.onBeforeRender();
		super.onBeforeRender();
	}

	@Override
	protected void onRender() {
		// Rendering is handed to the behaviour; Wicket's normal rendering happens only when the
		// behaviour calls superOnRender on this callback.
		el.onRender(this, new SuperOnRender() {
			
			@Override
			public void superOnRender() {
				// The qualified super call reaches WebMarkupContainer's onRender from inside the
				// anonymous class.
				ELContainer.super.onRender();
			}
		});
	}
	
	@Override
	protected void onRemove() {
		// The behaviour is told of the removal before Wicket completes its own removal handling.
		el.onRemove();
		super.onRemove();
	}

	@Override
	public BaseMarkup getBaseMarkup(boolean createIfNotExists) {
		// The flag is passed through unchanged, so whether a missing base markup gets created is
		// decided by the modifier.
		return modifier.getBaseMarkup(createIfNotExists);
	}

	@Override
	public IMarkupFragment getMarkupOriginal() {
		// Calls super.getMarkup() so this returns Wicket's markup for the component even if a
		// subclass overrides getMarkup.
		return super.getMarkup();
	}

	@Override
	public BaseMarkup buildBaseMarkup(String rawMarkup, Class containerClass) {
		// Parsing of the raw markup is done by the EL behaviour, with the container class passed
		// along as its context.
		return el.buildBaseMarkup(rawMarkup, containerClass);
	}
}
