/*
 * Gives a Wicket panel the same EL processing as the EL page. Each panel builds its own
 * ELBehaviour and MarkupProvidingModifier, and most interface methods forward to one of them.
 * Unlike the page, it never touches the event registry. The behaviour's onInitialize runs before
 * Panel's rather than after it, and removal is passed on to the behaviour. Trace mode prints only
 * this panel's markup evaluation counts, not the resolver totals.
 */
package com.bradafen.wicket.el.comp.panel;

import com.bradafen.wicket.el.ELConfig;
import com.bradafen.wicket.el.behaviour.BaseMarkup;
import com.bradafen.wicket.el.behaviour.ELBehaviour;
import com.bradafen.wicket.el.behaviour.ExpressionResolver;
import com.bradafen.wicket.el.behaviour.IELCapable;
import com.bradafen.wicket.el.behaviour.IELContextProvider;
import com.bradafen.wicket.el.behaviour.IMarkupProvidingModifier;
import com.bradafen.wicket.el.behaviour.MarkupModifiableBehaviour;
import com.bradafen.wicket.el.behaviour.MarkupProvidingModifier;
import com.bradafen.wicket.el.behaviour.SuperOnRender;
import com.bradafen.wicket.el.juel.ContextLayer;

import java.util.Map;

import javax.el.ELContext;

import org.apache.wicket.MarkupContainer;
import org.apache.wicket.markup.IMarkupFragment;
import org.apache.wicket.markup.Markup;
import org.apache.wicket.markup.ModifiableMarkup;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.util.resource.IResourceStream;

/**
 * This class provides access to the core EL capabilities provided by this 
 * library.
 * <p>
 * The designed functionality will pick up and process EL Expressions in markup,
 * whilst providing the base object and the {@link ELContext} to much of the
 * machinery in Wicket.  
 * <p>
 * To use this class, all that is required is to subclass it, and it will
 * process all EL expressions and attributes in it's associated markup.
 * 
 * @see IELCapable
 * @see IMarkupProvidingModifier
 * @see IELContextProvider
 * 
 */
public class ELPanel extends Panel implements IELCapable, IMarkupProvidingModifier, IELContextProvider {

	
	private static final long serialVersionUID = 1L;
	/**
	 * Every EL call on this panel is forwarded here, including base object, variables, functions,
	 * base markup and the resolver.
	 */
	private final ELBehaviour<ELPanel> el = new ELBehaviour<ELPanel>(this);
	/**
	 * Supplies this panel's markup resource stream and associated markup in place of Panel's own
	 * lookup.
	 */
	private final MarkupProvidingModifier modifier = new MarkupProvidingModifier(this); 
	
	public ELPanel(String id) {
		super(id);
	}
	
	public ELPanel(String id,final IModel<?> model) {
		super(id, model);
	}	


	@Override
	protected void onInitialize() {
		// Base markup comes first. The behaviour is then initialized before Panel's own
		// onInitialize, the reverse of the page's order.
		modifier.initBaseMarkup();
		el.onInitialize();
		super.onInitialize();
		
	}

	@Override
	protected void onRemove() {
		// The behaviour is told of removal before Panel's own onRemove runs.
		el.onRemove();
		super.onRemove();
	}

	@Override
	protected void onBeforeRender() {
		// The behaviour's pre-render step comes before Panel's, and callChildMarkups runs only
		// after it.
		el.onBeforeRender();
		super.onBeforeRender();
		el.callChildMarkups();
	}

	@Override
	protected void onRender() { 
		ModifiableMarkup markup = null;
		int expected = 0;
		// Unlike the page, this does not reset the static resolver counters, so a panel rendered
		// inside an EL page leaves the page's totals intact.
		if (ELConfig.isTrace()) {
			getBaseMarkup(true);
			markup = ModifiableMarkup.getRootMarkup(getMarkup(null));
			expected = markup.startEvalCount();
		}
		// The callback gives the behaviour a way to run Panel.onRender, which is protected and
		// reachable only through this subclass.
		el.onRender(this, new SuperOnRender() {
			@Override
			public void superOnRender() {
				ELPanel.super.onRender();
			}
		});
		if (ELConfig.isTrace()) {
			// markup is set only because the same trace check above was true.
			int evalCount = markup.getEvalCount();
			System.out.println(String.format("Markup for %s[%s] has %s expressions.  Evaluated: %s", getClass().getSimpleName(),getPath(),expected,evalCount));
		}
	}
	
	@Override
	protected void onAfterRender() {
		// Adds nothing to Panel's after-render work; unlike the page, no registry cycle is ended
		// here.
		super.onAfterRender();
	}

	
	@Override
	public MarkupModifiableBehaviour getMarkupModifier() {
		return modifier;
	}

	
	@Override
	public ELBehaviour getELBehaviour() {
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

	@Override
	public BaseMarkup getBaseMarkup(boolean createIfNotExists) {
		return el.getBaseMarkup(createIfNotExists);
	}

	@Override
	public IResourceStream getMarkupResourceStream(MarkupContainer container, Class<?> containerClass) {
		return modifier.getMarkupResourceStream(container, containerClass);
	}

	@Override
	public Markup getAssociatedMarkup() {
		return modifier.getAssociatedMarkup();
	}

	/**
	 * Gives direct access to Panel's associated markup, so it can be reached without coming back
	 * through the override above.
	 */
	@Override
	public Markup _getAssociatedMarkup() {
		return super.getAssociatedMarkup();
	}

	/**
	 * Returns null for every container and class, the same as the page.
	 */
	public String getCacheKey(MarkupContainer container, Class<?> containerClass) {
		return null;
	}

	/**
	 * Calls Panel's getMarkup directly, skipping any override in subclasses.
	 */
	@Override
	public IMarkupFragment getMarkupOriginal() {
		return super.getMarkup();
	}

	/**
	 * Each context query is looked up on the behaviour's resolver at call time rather than cached
	 * on the panel.
	 */
	@Override
	public ELContext getELContext() {
		return el.getResolver().getELContext();
	}

	@Override
	public ContextLayer getContextLayer() {
		return el.getResolver().getContextLayer();
	}

	@Override
	public IELContextProvider getParentContextProvider() {
		return el.getResolver().getParentContextProvider();
	}

	@Override
	public ExpressionResolver getResolver() {
		return el.getResolver();
	}

}
