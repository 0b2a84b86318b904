package com.bradafen.wicket.el.behaviour;

import org.apache.wicket.Component;
import org.apache.wicket.MarkupContainer;
import org.apache.wicket.markup.IMarkupResourceStreamProvider;

/**
 * Resolves slash separated component paths relative to a component.
 */
public class PathResolver {
	
	
	private static final String FIND_PARENT_TOKEN = "..";
	private static final String PAGE_ROOT_MARKER = "..PAGE/";

	/**
	 * Resolves a Component by a path relative to myComponent.  If the path begins with '/' resolution
	 * starts from the first {@link IMarkupProvidingModifier} in myComponent's hierarchy (myComponent included).
	 * If it begins with '..PAGE/' resolution starts from the page.  A trailing '/' is removed.
	 * <br>
	 * Path parts are separated by '/'.  '.' stays on the current component, '..' moves to its parent and
	 * any other part is looked up as a child of the current MarkupContainer.
	 * 
	 * <br><br>
	 * To resolve up to the parent with an id of {@code id} use '..id' to resolve the first matching parent if one exists.
	 * <br><br>
	 * To resolve up to the first parent {@link IELCapable} container use '..parent'.  '..markup' resolves the first
	 * markup providing container starting at the current component, '...markup' starting at its parent.
	 * 
	 * @param myComponent
	 * @param path
	 * @return the resolved component
	 * @throws IllegalArgumentException if a path section resolves to null or a child of a non-MarkupContainer is requested
	 */
	public static Component resolve(Component myComponent, String path) {
		
		
		// Example: "/form/name" climbs to the first IMarkupProvidingModifier, then looks up its
		// child "form" and that child's "name".
		if (path.startsWith("/")) {
			//run up to the first markup providing container
			while (!(myComponent instanceof IMarkupProvidingModifier)) {
				myComponent = myComponent.getParent();
			}
			path = path.substring(1);
		} else if (path.startsWith(PAGE_ROOT_MARKER)) {
			// The "..PAGE/" prefix is stripped before splitting, so "PAGE" is never looked up as a
			// parent id.
			myComponent = myComponent.getPage();
			path = path.substring(PAGE_ROOT_MARKER.length());
		}
		
		if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
		
		String[] parts = path.split("\\/");
		
		for (String part : parts) {
			if (part.equals(".")) {
				//stay on the current component
				continue;
			} else if (part.equals(FIND_PARENT_TOKEN)) {
				myComponent = myComponent.getParent();
			} else if (part.startsWith(FIND_PARENT_TOKEN)) {
				// Only parts longer than ".." reach this branch, because exact ".." is tested
				// first. The text after ".." is the id or keyword.
				myComponent = findFirstParent(part.substring(FIND_PARENT_TOKEN.length()), myComponent);
			} else {
				if (myComponent instanceof MarkupContainer) {
					myComponent = ((MarkupContainer)myComponent).get(part);
				} else { 
					throw new IllegalArgumentException("Attempting to resolve elcontext path but asked for child of non-MarkupContainer.  Path: " + path);
				} 
			}
			// Any step that yields null, including climbing past the root, fails with an
			// exception; null is never returned.
			if (myComponent == null) throw new IllegalArgumentException("Attempting to resolve elcontext path but found null Component in path section [" + part + "].  Path: " + path);
		}
		
		return myComponent;
	}
	
	private static MarkupContainer findFirstParent(String id, Component component) {
		MarkupContainer target = component.getParent();
		// Keywords are matched ignoring case, while ids are compared exactly.
		if ("parent".equalsIgnoreCase(id)) { //find first EL Container
			while ( target != null && !(target instanceof IELCapable)) {
				target = target.getParent();
			}
			return target;
		} else if ("markup".equalsIgnoreCase(id)) { //find first container on which markup is actually declared
			return findMarkupProvidingContainer(component);
		} else if (".markup".equalsIgnoreCase(id)) { //find first markup providing container starting at the parent
			// "...markup" arrives here as ".markup" once the leading ".." is removed, and the
			// search starts from the parent.
			return findMarkupProvidingContainer(target);
		} else {
			// An id search never matches component itself; it starts at component's parent.
			while (target != null) {
				if (id.equals(target.getId())) return target; 
				target = target.getParent();
			}
		}
		return null;
	}
	
	public static MarkupContainer findMarkupProvidingContainer(Component comp) {
		if (comp instanceof IMarkupProvidingModifier) return (MarkupContainer)comp;
		while (comp != null && !(comp instanceof IMarkupProvidingModifier)) {
			// A nearer markup resource stream provider that is not an EL provider ends the search
			// with an exception instead of being skipped.
			if (comp instanceof IMarkupResourceStreamProvider) {
				throw new IllegalStateException("Requesting MarkupProviding EL container but found an non-EL container first.");
			}
			comp = comp.getParent();
		}
		if (comp == null) {
			throw new RuntimeException("Request MarkupProviding EL container but none exist the component hierarchy.");
		}
		return (MarkupContainer)comp;
	}

	


}
