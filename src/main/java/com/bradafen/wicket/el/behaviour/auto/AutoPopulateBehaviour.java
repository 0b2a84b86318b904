/*
 * Walks a container's markup tag by tag and, for each component tag with no matching child, asks
 * the registered populators (last registered first, then a default) to build one. Each built
 * component is added, passed through the post processors and recorded under its colon-joined path.
 * Containers that share one markup-providing ancestor are grouped in a registry stored as metadata
 * on that ancestor. registerToContainer must run before autoPopulateComponents, which drains the
 * registry's unprocessed set deepest first. Once every registered container has been scanned, each
 * receives onAfterPopulate once, and classes whose own markup built nothing are remembered so
 * later instances skip the scan.
 */
package com.bradafen.wicket.el.behaviour.auto;

import com.bradafen.wicket.el.ELConfig;
import com.bradafen.wicket.el.TextUtils;
import com.bradafen.wicket.el.behaviour.IELCapable;
import com.bradafen.wicket.el.behaviour.IMarkupProvidingModifier;
import com.bradafen.wicket.el.behaviour.PathResolver;
import com.bradafen.wicket.el.comp.container.WebMarkupContainerPopulator;
import com.bradafen.wicket.el.comp.form.ComponentFeedbackPanelPopulator;
import com.bradafen.wicket.el.comp.form.FormAutoPopulator;
import com.bradafen.wicket.el.comp.form.FormComponentAutoPopulator;
import com.bradafen.wicket.el.comp.listview.ListViewAutoPopulator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.apache.wicket.AutoSwitch;
import org.apache.wicket.Component;
import org.apache.wicket.MarkupContainer;
import org.apache.wicket.MetaDataKey;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.IMarkupFragment;
import org.apache.wicket.markup.MarkupElement;
import org.apache.wicket.markup.MarkupStream;
import org.apache.wicket.markup.WicketTag;
import org.apache.wicket.markup.repeater.AbstractRepeater;

/**
 * Auto populates the child components of a container by scanning its markup.
 */
public class AutoPopulateBehaviour implements IAutoPopulatingContainer,Serializable {
	
	
	/**
	 * This class is used to compare components by depth/order in a container. 
	 * This is used to sort a path so that components are always populated in order of their depth and that the path remains consistant.
	 */
	private static class ComponentDepthComparator implements Comparator<MarkupContainer>,Serializable {
		/**
		 * Deeper containers sort first, because diff is depth(o2) minus depth(o1): o1 at depth 3
		 * and o2 at depth 1 give -2. At equal depth, siblings keep their position in the parent,
		 * and containers under different parents follow their parents' order. If neither container
		 * is found among the parent's children, an IllegalStateException is thrown.
		 */
		@Override
		public int compare(MarkupContainer o1, MarkupContainer o2) {
			int diff = getDepth(o2) - getDepth(o1);
			if(diff == 0) {
				if(o1 == o2) {
					return 0;
				}
				MarkupContainer p1 = o1.getParent();
				MarkupContainer p2 = o2.getParent();
				// Containers under different parents keep the order of their parents.
				if (p1 != p2) {
					return compare(p1, p2);
				}
				for(int i = 0; i < p1.size();i++) {
					Component o = p1.get(i);
					if(o == o1) {
						return -1;
					} else if (o == o2) {
						return 1;
					}
				}
				throw new IllegalStateException();
			} else {
				return diff;
			}
		}

		/**
		 * Counts the ancestors up to the root, so a container with no parent has depth 0.
		 */
		int getDepth(MarkupContainer container) {
			int depth = 0;
			while((container = container.getParent()) != null) {
				depth++;
			}
			return depth;
		}
	}
	private static final String PATH_SEPARATOR_STRING = ":";
	/** This is a list of classes that has been run through the AutoPopulator and no components were populated.
	 */
	private static Set<Class> NON_POPULATING_CLASSES = Collections.synchronizedSet(new HashSet<Class>());
	
	/**
	 * Key under which each markup-providing container keeps its AutoPopulateRegistry. The
	 * anonymous subclass gives the key its own identity.
	 */
	private static MetaDataKey<AutoPopulateRegistry> AUTO_ADD_META_KEY = new MetaDataKey<AutoPopulateRegistry>() {};
	/**
	 * Built lazily by getDefaultPopulatorProvider and left null until that is first called.
	 */
	private static IPopulatorProvider DEFAULT_POPULATORS;

	public static AutoPopulateBehaviour create(MarkupContainer container) {
		return create(container,false);
	}

	/**
	 * @param container The container that this expression behaviour will be applied to. The container should never have this
	 *  behaviour applied to it more than once.
	 */
	public static AutoPopulateBehaviour create(MarkupContainer container,boolean auto) {
		// With auto off, or auto population disabled globally, an inert behaviour is returned that
		// never scans.
		if (!auto || ELConfig.isDisableAutoComponentPopulate()) {
			return new NoAutoPopulateBehaviour(container);
		}
		// Skips the scan only when no rescan is forced and the class already provides its own
		// markup and was recorded as building nothing.
		if (!ELConfig.isForceAutoPopulateRescan() && container instanceof IMarkupProvidingModifier && NON_POPULATING_CLASSES.contains(container.getClass())) {
			//auto population has been performed already but non auto components may have been added.
			return new NoAutoPopulateBehaviour(container);
		}
		return new AutoPopulateBehaviour(container);
	}

	/**
	 * Consulted only when no registered populator built a component for a tag.
	 */
	private IAutoPopulator defaultPopulator;

	/**
	 * Set at the start of a scan so each behaviour scans its markup at most once.
	 */
	private boolean autoAddedComponents = false;

	public void registerAutoPopulator(IAutoPopulator populator) {
		registerAutoPopulator(populator, false);
	}
	/**
	 * The identity check swaps the shared immutable empty list for a mutable one before the first
	 * add. A default populator replaces any earlier default instead of being appended.
	 */
	public void registerAutoPopulator(IAutoPopulator populator,boolean isDefault) {
		if(autoPopulators == Collections.EMPTY_LIST) {
			autoPopulators = new ArrayList<IAutoPopulator>();
		}
		if(isDefault) {
			defaultPopulator = populator;
		} else {
			autoPopulators.add(populator);
		}
	}

	public void registerPostProcessor(IPostProcessor processor) {
		if(postProcessors == Collections.EMPTY_LIST) {
			postProcessors = new ArrayList<IPostProcessor>();
		}
		postProcessors.add(processor);
	}

	/**
	 * Built components keyed by colon path, filled lazily during the scan and cleared after
	 * onAfterPopulate has received them.
	 */
	private transient Map<String,Component> autoComponents;
	/**
	 * Synchronized so that concurrent first calls build and register a single provider.
	 */
	static synchronized IPopulatorProvider getDefaultPopulatorProvider() {
		if (DEFAULT_POPULATORS == null) {
			DEFAULT_POPULATORS = new DefaultPopulatorProvider();
			DEFAULT_POPULATORS.registerPopulator(new ListViewAutoPopulator());
			DEFAULT_POPULATORS.registerPopulator(new ComponentFeedbackPanelPopulator());
			DEFAULT_POPULATORS.registerPopulator(new FormAutoPopulator());
			DEFAULT_POPULATORS.registerPopulator(new WebMarkupContainerPopulator());
			DEFAULT_POPULATORS.registerPopulator(new FormComponentAutoPopulator());
			DEFAULT_POPULATORS.registerPostProcessor(new VisibilityPostProcessor());
			DEFAULT_POPULATORS.registerPostProcessor(new MarkupPlaceholderPostProcessor());
		}
		return DEFAULT_POPULATORS;
	}



	/**
	 * Maps the path of each tag that no populator could build to its markup index.
	 */
	private transient Map<String,Integer> failedAutoComponents;

	/**
	 * This is the markup container that this behaviour is attached to.
	 */
	private final MarkupContainer container;

	private List<IAutoPopulator> autoPopulators = Collections.emptyList();

	private List<IPostProcessor> postProcessors = Collections.emptyList();

	private AutoPopulateBehaviour(MarkupContainer container) {
		this.container = container;
	}



	/**
	 * A null markup is retried with AutoSwitch on, then switched back off. If it is still null, an
	 * IllegalArgumentException ends the scan.
	 */
	private void autoPopulateComponents(AutoPopulateRegistry registry) {

		if(autoAddedComponents) {
			return;
		}
		this.autoAddedComponents = true;
		IMarkupFragment markup = container.getMarkup(null);
		if(markup == null) {
			AutoSwitch.setAuto(container, true);
			markup = container.getMarkup(null);
			AutoSwitch.setAuto(container, false);
		}
		StringBuilder pathBuilder = new StringBuilder();

		if (markup == null) {
			setPlaceHolders();
			markup = container.getMarkup(null);
			throw new IllegalArgumentException("'Markup may not be null. ");
		}
		
		MarkupStream stream = new MarkupStream(markup);
		MarkupContainer parent = container;
		
		// Holds the open tags of the containers entered, so that the matching close tag returns
		// parent to the level above.
		Deque<ComponentTag> stack = new LinkedList<ComponentTag>();
		
		// i is advanced right after next(), so populators receive the index one past the consumed
		// element. After a skip, i is reset to the stream's current index.
		for(int i = 0; i < markup.size();) {
			MarkupElement elem = stream.next();
			i++;
			Component c = null;

			// Wicket tags are walked only when they are container tags. All other non-component
			// elements are ignored.
			boolean invalidWicketTag = false;
			if(elem instanceof WicketTag) {
				WicketTag wtag = (WicketTag) elem;
				invalidWicketTag = !wtag.isContainerTag();
			}
			
			if(!(elem instanceof ComponentTag) || invalidWicketTag) {
				continue;
			}

			ComponentTag tag = (ComponentTag) elem;
			if(tag.isOpen() || tag.isOpenClose()) {
				// Open tags "form" then "name" build the path "form:name".
				if(pathBuilder.length() > 0) {
					pathBuilder.append(PATH_SEPARATOR_STRING);
				}
				pathBuilder.append(tag.getId());
				String path = pathBuilder.toString();
				if(parent != null) {
					// An existing child always wins. Under a repeater nothing is built, because
					// its children are created per item.
					c = parent.get(tag.getId());
					MarkupContainer createdContainer = null;
					if (c == null && !(parent instanceof AbstractRepeater)) {
						Component component = null;

						// Searches from the last registered populator down, so later registrations
						// take precedence. A populator that accepts but returns null lets the
						// search continue.
						for(int j = autoPopulators.size() - 1; j >= 0;j--) {
							IAutoPopulator populator = autoPopulators.get(j);
							if(populator.accept(parent, tag, stream, i)) {
								component = populator.buildComponent(parent, tag, stream, i);
							}
							if(component != null) {
								break;
							}
						}
						if(component == null && defaultPopulator != null) {
							component = defaultPopulator.buildComponent(parent, tag, stream, i);
						}
						if(component != null) {
							parent.add(component);
							
							// Post processors also run from the last registered down, after the
							// component is already in its parent.
							for(int j = postProcessors.size() - 1; j >= 0;j--) {
								IPostProcessor processor = postProcessors.get(j);
								processor.postProcess(component, tag, stream, i);
							}
							
							warnOnAutoPopulate(component);
							if(component instanceof MarkupContainer) {
								createdContainer = (MarkupContainer) component;
							}
							if(autoComponents == null) {
								autoComponents = new LinkedHashMap<String, Component>();
							}
							autoComponents.put(path, component);
							AutoPopulator.stripELAttributes(component, tag.getAttributes());
							AutoPopulator.addAutoTag(component);
						} else {
							if(failedAutoComponents == null) {
								failedAutoComponents = new LinkedHashMap<String, Integer>();
							}
							failedAutoComponents.put(path,i);
							stream.skipToMatchingCloseTag(tag);
							i = stream.getCurrentIndex();
							// tag becomes the matching close tag, so the close handling below
							// still removes this tag's path segment.
							tag = (ComponentTag) stream.get();
						}
					}
					// Descends into the created or existing container so that its children resolve
					// against it.
					if(createdContainer != null) {
						parent = createdContainer;
						stack.push(tag);
					} else if(c instanceof MarkupContainer) {
						parent = (MarkupContainer) c;
						stack.push(tag);
					}

				}
			}
			// Drops the last path segment: "form:name" becomes "form", and "form" becomes empty.
			// An open-close tag pushes and pops its segment in the same pass.
			if(tag.isClose() || tag.isOpenClose()) {
				int lastPathSeparator = pathBuilder.lastIndexOf(PATH_SEPARATOR_STRING);
				pathBuilder.setLength(lastPathSeparator < 0 ? 0 : lastPathSeparator);
				// parent moves up only when this tag closes the container that was entered. Plain
				// tags change only the path.
				if(!stack.isEmpty() && tag.closes(stack.peek())) {
					stack.pop();
					parent = parent.getParent();
				}
			}
		}
		
		// Runs after the walk so that this container counts as added only once its scan is
		// complete.
		this.notifyComponentsIfHierarchyComplete(registry);
	}

	/**
	 * Anonymous classes are shown as their named superclass plus the anonymous name: a Foo$1
	 * extending TextField logs "TextField[Foo$1]".
	 */
	private void warnOnAutoPopulate(Component component) {
		if (ELConfig.isWarnOnAutoPopulateComponent()) {
			Class c = component.getClass();
			String classString = c.getSimpleName();
			if (c.isAnonymousClass()) {
				classString = c.getName();
				classString = classString.substring(classString.lastIndexOf(".") + 1);
				while (c.isAnonymousClass()) {
					c = c.getSuperclass();
				}
				classString = c.getSimpleName() + "[" + classString + "]";
			}


			Logger.getLogger(getClass()).warn("Auto created component: " + classString + " path: " + component.getPath());
		}

	}

	/**
	 * Expects registerToContainer to have created the registry on the markup-providing container.
	 */
	public void autoPopulateComponents() {
		
		if(autoAddedComponents) {
			return;
		}
		
		MarkupContainer provider = PathResolver.findMarkupProvidingContainer(container);
		AutoPopulateRegistry registry = provider.getMetaData(AUTO_ADD_META_KEY);
		
		// unprocessed is cleared before each batch, so any container registered during a batch is
		// picked up in the next round.
		while(!registry.unprocessed.isEmpty()) {
			//always processes deeper components before higher parents to build path in correct order.
			Set<MarkupContainer> processing = new TreeSet<MarkupContainer>(new ComponentDepthComparator());
			processing.addAll(registry.unprocessed);
			registry.unprocessed.clear();
			for(MarkupContainer container:processing) {
				((IAutoPopulatingContainer)container).getAutoPopulateBehaviour().autoPopulateComponents(registry);				
			}
		}
	}


	private void setPlaceHolders() {
	}




	/**
	 * Notification starts only when the added count reaches the registered count, and happens once
	 * until a new registration resets doneNotify.
	 */
	private void notifyComponentsIfHierarchyComplete(AutoPopulateRegistry registry) {
		registry.added.add(container);
		if(registry.isAllAdded() && !registry.doneNotify) {
			for(MarkupContainer container: registry.added) {
				if(container instanceof IAutoPopulatingContainer) {
					((IAutoPopulatingContainer) container).getAutoPopulateBehaviour().callAfterPopulate();		
				}
			}
			registry.doneNotify();
		}
	}

	private boolean calledAfterPopulate = false;
	/**
	 * The guard keeps onAfterPopulate to a single call even if the registry notifies this
	 * container again.
	 */
	private void callAfterPopulate() {
		if(calledAfterPopulate) {
			return;
		}
		calledAfterPopulate = true;
		IAutoPopulatingContainer autoContainer = (IAutoPopulatingContainer) container;
		autoContainer.onAfterPopulate(autoComponents);
		// A class is recorded as non-populating only when its markup is its own, nothing was built
		// and nothing failed.
		if (container instanceof IMarkupProvidingModifier && autoComponents == null && failedAutoComponents == null) {
			NON_POPULATING_CLASSES.add(container.getClass());
		}
		// The maps are released after handing over, and the map passed to onAfterPopulate is null
		// when nothing was built.
		autoContainer.getAutoPopulateBehaviour().autoComponents = null;
		autoContainer.getAutoPopulateBehaviour().failedAutoComponents = null;
		// Only containers with their own markup go on to run callChildMarkups.
		if (container instanceof IMarkupProvidingModifier) {
			((IELCapable) container).getELBehaviour().callChildMarkups();
		}
	}

	@Override
	public void onAfterPopulate(Map<String,Component> components) {

	}

	private Map<String,Integer> getFailedAutoComponents() {
		return failedAutoComponents;
	}

	/**
	 * Returns null when the path is missing or resolves to a component that is not a container.
	 */
	public static MarkupContainer findContainer(MarkupContainer container, String path) {
		Component c = container.get(path);
		if(c != null && c instanceof MarkupContainer) {
			return (MarkupContainer) c;
		}
		return null;

	}

	public boolean isAutoPopulatedComponents() {
		return this.autoAddedComponents;
	}

	@Override
	public AutoPopulateBehaviour getAutoPopulateBehaviour() {
		return this;
	}
	
	/**
	 * The registry is created on first registration. Registering puts the container in both
	 * registered and unprocessed.
	 */
	public void registerToContainer() {
		MarkupContainer provider = PathResolver.findMarkupProvidingContainer(container);
		AutoPopulateRegistry registry  = provider.getMetaData(AUTO_ADD_META_KEY);
		if(registry == null) {
			registry = new AutoPopulateRegistry();
			provider.setMetaData(AUTO_ADD_META_KEY, registry);
		}
		registry.register(container);
	}

	/**
	 * With no registry yet there is nothing to remove.
	 */
	public void unRegisterFromContainer() {
		MarkupContainer provider = PathResolver.findMarkupProvidingContainer(container);
		AutoPopulateRegistry registry  = provider.getMetaData(AUTO_ADD_META_KEY);
		if(registry == null) {
			return;
		}
		registry.unRegister(container);
	}


	@Override
	public String toString() {
		return "AutoPopulateBehaviour:" + container.getClass().getSimpleName() + "[" + container.getPath() + "]";
	}

	/**
	 * Writes one line per entry as "path : class - component path", separated by newlines.
	 */
	public static String showAutoComponents(Map<String, Component> components) {
		StringBuilder sb = new StringBuilder();
		for(Map.Entry<String, Component> entry:components.entrySet()) {
			if(sb.length() > 0) {
				sb.append("\n");
			}
			sb.append(entry.getKey()).append(" : ").append(TextUtils.getClassString(entry.getValue().getClass())).
			append(" - ").append(entry.getValue().getPath());
		}
		return sb.toString();
	}
	/**
	 * Returns null until getDefaultPopulatorProvider has built the provider.
	 */
	static IPopulatorProvider getDefaultPopulators() {
		return DEFAULT_POPULATORS;
	}
	
	/**
	 * Shared scan state for all containers under one markup-providing container: registered counts
	 * participants, unprocessed waits for a scan, and added records finished scans in order.
	 */
	private static class AutoPopulateRegistry implements Serializable {

		Set<MarkupContainer> added = new LinkedHashSet<MarkupContainer>();
		Set<MarkupContainer> unprocessed = new LinkedHashSet<MarkupContainer>();

		Set<MarkupContainer> registered = new HashSet<MarkupContainer>();
		boolean doneNotify = false; //only do when afterPopulate is not already called.
		boolean allAdded = false;

		/**
		 * Compares sizes only, so it relies on added holding nothing that is not also registered.
		 */
		private boolean isAllAdded() {

			if(added.size() == registered.size()) {
				allAdded = true;
				return true;
			} else {
				return false;
			}
		}

		private void doneNotify() {
			doneNotify = true;
		}

		private void doneProcessing() {
			added = null;
			unprocessed = null;
			registered = null;
		}

		/**
		 * Clearing doneNotify means a container registered after notification triggers another
		 * round once it has been scanned.
		 */
		private void register(MarkupContainer container) {
			registered.add(container);
			unprocessed.add(container);
			doneNotify = false;
		}
		/**
		 * Removes the container from every set, so it is not walked and the size comparison still
		 * matches.
		 */
		private void unRegister(MarkupContainer container) {
			registered.remove(container);
			added.remove(container);
			unprocessed.remove(container);
		}


	}

	private static Object NULL_KEY = new Object() {};

	/**
	 * Inert behaviour: it reports itself as already populated, ignores populators and never joins
	 * a registry.
	 */
	private static class NoAutoPopulateBehaviour extends AutoPopulateBehaviour {
		private NoAutoPopulateBehaviour(MarkupContainer container) {
			super(container);
		}

		/**
		 * Also absorbs the single-argument overload, which delegates here.
		 */
		@Override
		public void registerAutoPopulator(IAutoPopulator populator,boolean isDefault) {
		}

		@Override
		public void autoPopulateComponents() {

		}

		@Override
		public boolean isAutoPopulatedComponents() {
			return true;
		}

		/**
		 * Never registered, so it does not count toward the registry's completion check.
		 */
		@Override
		public void registerToContainer() {
		}

	}



}
