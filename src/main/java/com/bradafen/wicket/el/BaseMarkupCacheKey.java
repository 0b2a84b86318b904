/*
 * Builds a key from a component's path and from the class chain running from the given class up
 * through each parent's class. Each path and each chain is interned in a shared static map that
 * hands out sequential int ids. Equality and hashing compare only those two ids, so keys match
 * exactly when both the path and the chain match.
 */
package com.bradafen.wicket.el;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.wicket.Component;

public class BaseMarkupCacheKey implements Serializable {

	/**
	 * Entries are never removed, so this map grows with every distinct class chain.
	 */
	private static final HashMap<List<Class>, Integer> CLASS_LISTS = new HashMap<List<Class>, Integer>();
	private static final HashMap<String, Integer> PATHS = new HashMap<String, Integer>();

	private static int currentClassId = 0;
	private static int currentPathId = 0;

	private String path;
	private int pathId;
	private Class clazz;
	private int classId;

	/**
	 * Class used to hash on the path and component class tree.
	 * 
	 */
	public BaseMarkupCacheKey(Class clazz, Component component, boolean hasOwnMarkup) {

		// With its own markup every key shares the empty path, so only the class chain tells keys
		// apart.
		if (hasOwnMarkup) {
			path = "";
		} else {
			path = PathTracker.getPathNoPageId(component);
		}
		Integer id;
		synchronized (PATHS) {
			id = PATHS.get(path);
			if (id == null) {
				id = currentPathId++;
				PATHS.put(path, id);
			}
		}
		pathId = id;

		this.clazz = clazz;
		List<Class> classes = new ArrayList<Class>();
		classes.add(clazz);
		Component parent = component.getParent();
		while (parent != null) {
			classes.add(parent.getClass());
			parent = parent.getParent();
		}

		// The lock covers both the lookup and the counter increment, so two threads cannot assign
		// one chain two ids.
		synchronized (CLASS_LISTS) {
			id = CLASS_LISTS.get(classes);

			if (id == null) {
				id = currentClassId++;
				CLASS_LISTS.put(classes, id);
			}
		}
		classId = id;

	}

	@Override
	public int hashCode() {
		// For example, classId 2 and pathId 1 give 2 + 33 = 35.
		return classId + 33 * pathId;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof BaseMarkupCacheKey) {
			BaseMarkupCacheKey other = (BaseMarkupCacheKey) obj;
			// The clazz and path fields are not compared because the ids already encode them.
			if (classId == other.classId && pathId == other.pathId) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public String toString() {

		return String.format("[%s.%s] class: %s path: %s", classId, pathId, clazz, path);
	}
}
