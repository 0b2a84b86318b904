/*
 * Gives a Wicket page EL expression processing by passing its markup and rendering through two
 * helpers that each page builds for itself: an ELBehaviour and a MarkupProvidingModifier. Most
 * interface methods forward to one of them: the modifier answers markup lookups, and the
 * behaviour's resolver answers EL context queries. The lifecycle hooks wrap WebPage's own. They
 * mark the event registry's request cycle at init and before render, and hand rendering to the
 * behaviour with a callback into WebPage.onRender. After render they end the cycle. In trace mode,
 * onRender prints expression counts to standard output.
 */
package com.bradafen.wicket.el.comp.page;

import com.bradafen.wicket.el.ELConfig;
import com.bradafen.wicket.el.EventRegistry;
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
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.model.IModel;
import org.apache.wicket.request.mapper.parameter.PageParameters;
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
public class ELWebPage extends WebPage implements IELCapable, IMarkupProvidingModifier, IELContextProvider {

	
	private static final long serialVersionUID = 1L;
	/**
	 * Every EL call on this page is forwarded here: base object, variable and function mapping,
	 * base markup building and the resolver.
	 */
	private final ELBehaviour<ELWebPage> el = new ELBehaviour<ELWebPage>(this);
	/**
	 * Supplies the page's markup resource stream and associated markup in place of WebPage's own
	 * lookup.
	 */
	private final MarkupProvidingModifier modifier = new MarkupProvidingModifier(this);
	
	public ELWebPage() {
		super();
	}
	
	public ELWebPage(final IModel<?> model) {
		super(model);
	}	

	public ELWebPage(final PageParameters parameters) {
		super(parameters);
	}

	@Override
	protected void onInitialize() {
		// The request cycle is registered with true here and with false in onBeforeRender, and
		// this comes before any other init step.
		EventRegistry.initRequestCycle(this,true);
		// Base markup is prepared first, ahead of both WebPage's initialization and
		// el.onInitialize, which here runs last.
		modifier.initBaseMarkup();
		super.onInitialize();
		el.onInitialize();
		
	}

	@Override
	protected void onBeforeRender() {
		// The behaviour's pre-render step comes before WebPage's, and callChildMarkups runs only
		// after it.
		el.onBeforeRender();
		EventRegistry.initRequestCycle(this,false);
		super.onBeforeRender();
		el.callChildMarkups();
	}
	
	@Override
	protected void onRender() { 
		// The start event is keyed by this instance, while the matching endOnRender event below is
		// keyed by the page class.
		EventRegistry.registerEvent(this, this, "onRender","");
		ModifiableMarkup markup = null;
		int expected = 0;
		// The shared static resolver counters are zeroed and the root markup's count is started,
		// so the figures printed afterwards cover only this render.
		if (ELConfig.isTrace()) {
			ExpressionResolver.resolvedExpressions = 0;
			ExpressionResolver.unresolvedExpressions = 0;
			// Makes sure base markup exists before the root markup is fetched from the page's
			// markup.
			getBaseMarkup(true);
			markup = ModifiableMarkup.getRootMarkup(getMarkup(null));
			expected = markup.startEvalCount();
		}
		// The anonymous callback gives the behaviour a way to run WebPage.onRender, which is
		// protected and reachable only through this subclass.
		el.onRender(this, new SuperOnRender() {
			@Override
			public void superOnRender() {
				ELWebPage.super.onRender();
			}
		});
		if (ELConfig.isTrace()) {
			// markup is set only because the same trace check above was true.
			int evalCount = markup.getEvalCount();
			System.out.println(String.format("Markup for %s[%s] has %s expressions.  Evaluated: %s", getClass().getSimpleName(),getPath(),expected,evalCount));
			// The total is resolved plus unresolved, so 7 resolved and 2 unresolved print a total
			// of 9.
			System.out.println(String.format("ExpressionResolver total expressions: %s, unresolved: %s, resolved: %s",
				ExpressionResolver.resolvedExpressions+ExpressionResolver.unresolvedExpressions,
				ExpressionResolver.unresolvedExpressions,
				ExpressionResolver.resolvedExpressions));
		}
		EventRegistry.registerEvent(getClass(), this, "endOnRender","");
	}
	
	@Override
	protected void onAfterRender() {
		// The registry cycle ends only after WebPage's after-render work, and the event dump, when
		// enabled, then shows the whole cycle.
		super.onAfterRender();
		EventRegistry.endRequestCycle(this);
		if (ELConfig.isLogEventTrace()) {
			System.out.println(EventRegistry.toDebugString());
		}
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
	public BaseMarkup buildBaseMarkup(String rawMarkup, Class containerClass) {
		return el.buildBaseMarkup(rawMarkup, containerClass);
	}

	@Override
	public BaseMarkup getBaseMarkup(boolean createIfNotExists) {
		return el.getBaseMarkup(createIfNotExists);
	}

	/**
	 * Calls WebPage's getMarkup directly, skipping any override in subclasses.
	 */
	@Override
	public IMarkupFragment getMarkupOriginal() {
		return super.getMarkup();
	}
	
	@Override
	public IResourceStream getMarkupResourceStream(MarkupContainer container, Class<?> containerClass) {
		return modifier.getMarkupResourceStream(container, containerClass);
	}

	/**
	 * Routes the public lookup through the modifier, while _getAssociatedMarkup below reaches
	 * WebPage's version without coming back through this override.
	 */
	@Override
	public Markup getAssociatedMarkup() {
		return modifier.getAssociatedMarkup();
	}

	@Override
	public Markup _getAssociatedMarkup() {
		return super.getAssociatedMarkup();
	}

	/**
	 * Returns null for every container and class. If Wicket consults this as a markup cache key, a
	 * null key keeps the markup out of its cache.
	 */
	public String getCacheKey(MarkupContainer container, Class<?> containerClass) {
		return null;
	}

	/**
	 * The context, context layer and parent provider are read from the behaviour's resolver on
	 * each call, not stored on the page.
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
