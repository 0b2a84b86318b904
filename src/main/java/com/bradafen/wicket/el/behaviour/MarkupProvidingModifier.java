package com.bradafen.wicket.el.behaviour;

import com.bradafen.wicket.el.ELConfig;
import com.bradafen.wicket.el.EventRegistry;
import com.bradafen.wicket.el.StreamTools;
import com.bradafen.wicket.el.ThreadCacheKey;
import com.bradafen.wicket.el.behaviour.parse.ELParseMatchList;
import com.bradafen.wicket.el.behaviour.state.MarkupParseState;
import com.bradafen.wicket.el.behaviour.state.RequestState;

import org.apache.wicket.Component;
import org.apache.wicket.MarkupContainer;
import org.apache.wicket.markup.DefaultMarkupResourceStreamProvider;
import org.apache.wicket.markup.IMarkupResourceStreamProvider;
import org.apache.wicket.markup.Markup;
import org.apache.wicket.markup.ModifiableMarkup;
import org.apache.wicket.util.resource.IResourceStream;
import org.apache.wicket.util.resource.ResourceStreamNotFoundException;
import org.apache.wicket.util.resource.StringResourceStream;

/**
 * Behaviour for IMarkupProvidingModifier components. It builds base markup from each markup file
 * in the class hierarchy and hands it to Wicket as a string stream.
 */
public class MarkupProvidingModifier extends MarkupModifiableBehaviour<IMarkupProvidingModifier> {
	

	private static final long serialVersionUID = 1L;
	
	private static IMarkupResourceStreamProvider defaultMarkupResourceStreamProvider = new DefaultMarkupResourceStreamProvider();
	
	public MarkupProvidingModifier(Component component) {
		super(component);
	}

	public Markup getAssociatedMarkup() {
		EventRegistry.registerEvent(this, component, "getAssociatedMarkup", "");
		// There is one ModifiableMarkup per component class and thread. A cache hit skips wrapping
		// the associated markup again.
		ThreadCacheKey key = new ThreadCacheKey(component.getClass());
		ModifiableMarkup markup = getMarkup(key);
		if (markup == null) {
			EventRegistry.registerEvent(this, component, "createAssociatedMarkup", "");
			Markup associated = ((IMarkupProvidingModifier)component)._getAssociatedMarkup();
			// getBaseMarkup(false) never builds anything, so this wraps whatever base markup is
			// cached, possibly null.
			markup = new ModifiableMarkup(associated, getBaseMarkup(false), component);
			cacheMarkup(key, markup);
		}
		return markup;
	}
	
	
	public IResourceStream getMarkupResourceStream(MarkupContainer container, Class<?> containerClass) {
		//TODO if we are using streams this must also be ok but copies will need to be made
		//rather than passing the same stream for each call.

		BaseMarkup baseMarkup =  getBaseMarkup(containerClass, false);
		// On a cache miss the markup is built here, and createBaseMarkup also caches each class's
		// markup.
		if (baseMarkup == null) {
			baseMarkup = createBaseMarkup(container, containerClass, baseMarkup);
		}
		
		// The request's parse state for this class receives the base markup, component and class
		// before the stream is handed out.
		MarkupParseState state = RequestState.get().getMarkupParseState(containerClass);
		state.setBaseMarkup(baseMarkup);
		state.setComponent(component);
		state.setContainerClass(containerClass);
		
		// The stream carries the safe() form of the base markup, not the raw file text.
		// With no markup file in the hierarchy there is no stream, and Wicket reports the markup
		// as not found.
		return baseMarkup == null ? null : new StringResourceStream(baseMarkup.safe());
	}
	
	/**
	 * Returns the cached {@link BaseMarkup} for the component's class, creating it
	 * if it does not exist yet.
	 */
	public BaseMarkup initBaseMarkup() {
		return getBaseMarkup(component.getClass(), true);
	}

	
	/**
	 * Builds and caches the base markup of every markup providing class in the hierarchy,
	 * merging the matches of superclasses into the first one found.
	 * 
	 * @return the base markup of the first markup providing class, or null if none was found
	 */
	@Override
	protected BaseMarkup createBaseMarkup(MarkupContainer container, Class<?> containerClass, BaseMarkup oldBaseMarkup) {
		if (ELConfig.isTrace()) {
			System.out.println(new StringBuilder("Creating BaseMarkup for ").append(container.getPath()).toString());
		}
		
		
		EventRegistry.registerEvent(this, component, "createProviderBaseMarkup", "");
		
		if (containerClass == null) containerClass = container.getClass();
		
		BaseMarkup firstBaseMarkup = null;
		ELParseMatchList firstClassMatches = null;
		
		// Walks from containerClass up through its superclasses and stops at the first class that
		// is not a MarkupContainer, or at null.
		while (containerClass != null && MarkupContainer.class.isAssignableFrom(containerClass)) {
			if (IMarkupProvidingModifier.class.isAssignableFrom(containerClass)) {
				//FIXME we probably don't really want to use 'defaultMarkupResourceStreamProvider' here?
				IResourceStream stream = defaultMarkupResourceStreamProvider.getMarkupResourceStream(container, containerClass);
				// A class without its own markup file is skipped, and the walk continues with its
				// superclass.
				if (stream == null) {
					//try the parent
					containerClass = containerClass.getSuperclass();
					continue;
				}
				try {
					String baseMarkupString = StreamTools.toString(stream.getInputStream());
					ELParseMatchList oldMatches = oldBaseMarkup == null ? null : oldBaseMarkup.getMatches();
					BaseMarkup baseMarkup = buildBaseMarkup(baseMarkupString, containerClass);
					// With EL caching disabled, claims from the previous base markup's matches are
					// carried over to the rebuilt matches.
					if (ELConfig.isELCachingDisabled() && oldMatches != null && baseMarkup.getMatches() != null) {
						baseMarkup.getMatches().copyClaims(oldMatches);
					}
					
					// The first class found, which is the most derived, supplies the returned
					// markup, and every superclass's matches are merged into its list. For C
					// extends B extends A with files on C and A only, C's markup is returned
					// carrying A's matches.
					if (firstBaseMarkup == null) {
						firstBaseMarkup = baseMarkup;
						firstClassMatches = baseMarkup.getMatches();
					}
					
					else {
						// If the first markup had no match list, one is built from its safe text
						// so superclass matches can be added.
						if (firstClassMatches == null) {
							firstClassMatches = new ELParseMatchList(firstBaseMarkup.safe());
							firstBaseMarkup.setMatches(firstClassMatches);							
						} 
						firstClassMatches.addMatches(baseMarkup.getMatches(), container);
					}
					
					// Each class's own markup is cached as well, not only the merged first one.
					cacheBaseMarkup(containerClass,baseMarkup);
					
				} catch (ResourceStreamNotFoundException e) {
					//ignored, the class contributes no markup
				} 
			}
			containerClass = containerClass.getSuperclass();
		}
		return firstBaseMarkup;
	}

	protected Class<?> getEnclosingClass(Class<?> c) {
		// Anonymous classes are replaced by their enclosing class until a named class or null is
		// reached.
		while (c != null && c.isAnonymousClass()) {
			c = c.getEnclosingClass();
		}
		return c;
	}
	
}
