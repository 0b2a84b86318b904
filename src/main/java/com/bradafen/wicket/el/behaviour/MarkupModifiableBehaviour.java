package com.bradafen.wicket.el.behaviour;

import com.bradafen.wicket.el.BaseMarkupCacheKey;
import com.bradafen.wicket.el.ThreadCacheKey;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.wicket.Component;
import org.apache.wicket.MarkupContainer;
import org.apache.wicket.markup.IMarkupFragment;
import org.apache.wicket.markup.ModifiableMarkup;
import org.apache.wicket.request.cycle.RequestCycle;
import org.apache.wicket.util.resource.IResourceStream;

/**
 * Holds the per class base markup cache and the per thread modified markup cache, both static and
 * shared by every behaviour instance.
 */
public abstract class MarkupModifiableBehaviour<M extends IMarkupModifier> implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Keyed per class, so every component instance of one class shares one base markup.
	 */
	private static Map<BaseMarkupCacheKey,BaseMarkup> BASE_MARKUP_CACHE = Collections.synchronizedMap(new HashMap<BaseMarkupCacheKey,BaseMarkup>());
	/**
	 * Keyed per thread. Entries of finished threads stay until trimCaches or clearCaches(Thread)
	 * removes them.
	 */
	private static Map<ThreadCacheKey,ModifiableMarkup> MARKUP_CACHE = Collections.synchronizedMap(new HashMap<ThreadCacheKey,ModifiableMarkup>());
	
	protected transient IResourceStream cachedStream;
	protected transient String cachedMarkupString;
	protected transient IMarkupFragment cachedMarkup;

	protected Component component;
	protected M modifiableComponent;
	//FIXME using an IdentityHashMap here but possibly need to cope with component clones and discount this approach in that case.
	private IdentityHashMap<Class,BaseMarkupCacheKey> baseMarkupCacheKeys = new IdentityHashMap<Class,BaseMarkupCacheKey>();
	
	protected transient RequestCycle lastRequestCycle;
	
	public MarkupModifiableBehaviour(Component component) {
		this.component = component;
		try {
			this.modifiableComponent = (M)component;
		} catch (ClassCastException e) {
			throw new RuntimeException(new StringBuilder("The component added to MarkupModifiableBehaviour must implement ").append(IMarkupModifier.class).toString());
		}
	}
	

	public BaseMarkup buildBaseMarkup(String rawMarkup, Class containerClass) {
		return modifiableComponent.buildBaseMarkup(rawMarkup, containerClass);
	}
	
	
	public BaseMarkup getBaseMarkup(boolean createIfNotExists) {
		return getBaseMarkup(component.getClass(),createIfNotExists);
	}
	
	/**
	 * Returns the cached {@link BaseMarkup} for the given class.  If none is cached and
	 * {@code createIfNotExists} is set, a new instance is created for the given class of the
	 * attached component via {@link #createBaseMarkup(MarkupContainer, Class, BaseMarkup)}.
	 * 
	 * @param clazz
	 * @param createIfNotExists
	 * @return the base markup, or null if none is cached and none was created
	 */
	public BaseMarkup getBaseMarkup(Class<?> clazz, boolean createIfNotExists) {
		BaseMarkup baseMarkup =  BASE_MARKUP_CACHE.get(getBaseMarkupCacheKey(clazz));
		if (baseMarkup == null && createIfNotExists) {
			baseMarkup = createBaseMarkup((MarkupContainer)component, clazz, null);
		}
		return baseMarkup;
	}
	
	/**
	 * Caches the base markup under the attached component's class.
	 * 
	 * @see #cacheBaseMarkup(Class, BaseMarkup)
	 */
	protected void cacheBaseMarkup(BaseMarkup baseMarkup) {
		cacheBaseMarkup(component.getClass(),baseMarkup);
	}

		
	/**
	 * Caches the base markup under the given container class.
	 * 
	 * @see BaseMarkup
	 */
	protected void cacheBaseMarkup(Class<?> containerClass,BaseMarkup baseMarkup) {
		BASE_MARKUP_CACHE.put(getBaseMarkupCacheKey(containerClass), baseMarkup);
	}

	public ModifiableMarkup getMarkup(ThreadCacheKey key) {
		return MARKUP_CACHE.get(key);
	}
	
	public void cacheMarkup(ThreadCacheKey key,ModifiableMarkup markup) {
		MARKUP_CACHE.put(key, markup);
	}
	
	protected BaseMarkupCacheKey getBaseMarkupCacheKey() {
		return getBaseMarkupCacheKey(component.getClass());
	}
	
	protected BaseMarkupCacheKey getBaseMarkupCacheKey(Class clazz) {
		// Keys are memoized per class, so repeated lookups from this behaviour reuse one key
		// instance. The last argument records whether this behaviour provides its own markup.
		BaseMarkupCacheKey key = baseMarkupCacheKeys.get(clazz);
		if (key == null) {
			key = new BaseMarkupCacheKey(clazz, component,this instanceof IMarkupProvidingModifier );
			baseMarkupCacheKeys.put(clazz, key);
		}
		return key;
	}
	

	/**
	 * Creates the base markup instance for the given container and container class.
	 * 
	 * @param container
	 * @param containerClass
	 * @param oldBaseMarkup
	 */
	protected abstract BaseMarkup createBaseMarkup(MarkupContainer container, Class<?> containerClass, BaseMarkup oldBaseMarkup);
	

	
	/**
	 * Static: this empties both caches for every component class and every thread.
	 */
	public static void clearCaches() {
		BASE_MARKUP_CACHE.clear();
		MARKUP_CACHE.clear();
	}
	
	
	public static void trimCaches() {
		Set<ThreadCacheKey> dead = new HashSet<ThreadCacheKey>();
		// Iterating a synchronizedMap view requires holding the map's lock. Dead keys are
		// collected first and removed afterwards to avoid ConcurrentModificationException.
		synchronized(MARKUP_CACHE) {
			for (ThreadCacheKey key : MARKUP_CACHE.keySet()) {
				if (!key.getThread().isAlive()) dead.add(key);
			}
			for (ThreadCacheKey key : dead) {
				MARKUP_CACHE.remove(key);
			}
		}
		
	}
	
	public static void clearCaches(Thread thread) {
		synchronized(MARKUP_CACHE) {
			// Removing through the iterator is the only way to delete during this loop without
			// ConcurrentModificationException.
			for (Iterator<ThreadCacheKey> i = MARKUP_CACHE.keySet().iterator(); i.hasNext(); ) {
				if (i.next().getThread().equals(thread)) i.remove();
			}
		}
	}
	
	/**
	 * Clears only the base markup cache.
	 */
	public static void clearBaseMarkupCache() {
		synchronized(BASE_MARKUP_CACHE) {
			BASE_MARKUP_CACHE.clear();
		}
	}
	
	
	
}
