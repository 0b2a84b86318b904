/*
 * Stores EL functions under a "prefix:localName" key in a local and a global map, and also files
 * each non-static method under its declaring class for method calls on objects. resolveFunction
 * and resolveMethod look in the local map, then the global one, then ask the parent mapper, so
 * local entries shadow global ones and a chain of mappers is searched outward. Registration checks
 * that the method is public and returns a value before storing it. The local maps are created
 * lazily on the first local registration.
 */
package com.bradafen.wicket.el.juel;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import javax.el.FunctionMapper;

/**
 * Function mapper holding local and global functions, plus non-static methods
 * keyed by their declaring class. Lookups that fail here fall back to an
 * optional parent mapper.
 */
public class ELFunctionMapper extends FunctionMapper {

	private Map<String, Method> globalFunctionMap = new HashMap<String, Method>();
	/**
	 * Null until a local function is added or the getter is called; lookups check for null first.
	 */
	private Map<String, Method> localFunctionMap = null;
	private Map<Class<?>, Map<String, Method>> globalMethodMap = new HashMap<Class<?>, Map<String, Method>>();
	/**
	 * Class-keyed, each value mapping function keys to methods declared by that class; null until
	 * a local non-static method is added.
	 */
	private Map<Class<?>, Map<String, Method>> localMethodMap = null;
	private ELFunctionMapper parent;

	/**
	 * Creates a new instance of ELFunctionMapper
	 */
	public ELFunctionMapper() {
	}

	@Override
	public Method resolveFunction(String prefix, String localName) {
		// Built the same way as in addFunction, so a function added with prefix "fn" and name
		// "len" is found here as "fn:len".
		String key = prefix + ":" + localName;
		Method method = null;
		if (localFunctionMap != null) {
			method = localFunctionMap.get(key);
		}
		if (method == null) {
			method= globalFunctionMap.get(key);
		}
		if (method == null) {
			if (parent != null) {
				method = parent.resolveFunction(prefix, localName);
			}
		}
		return method;
	}

	public void addGlobalFunction(String prefix, String localName, Method method) {
		addFunction(prefix, localName, method, true);
	}
	
	public void addLocalFunction(String prefix, String localName, Method method) {
		addFunction(prefix, localName, method, false);
	}
	
	/**
	 * Registers a public, non-void method as a function under "prefix:localName".
	 * Non-static methods are additionally registered as methods of their
	 * declaring class.
	 * 
	 * @param prefix
	 *            Function prefix.
	 * @param localName
	 *            Function name.
	 * @param method
	 *            The method to register.
	 * @param global
	 *            Whether to register globally instead of locally.
	 */
	public void addFunction(String prefix, String localName, Method method, boolean global) {
		
		if ((prefix == null) || (localName == null) || (method == null)) {
			throw new NullPointerException();
		}
		
		int modifiers = method.getModifiers();
		
		if (!Modifier.isPublic(modifiers)) {
			throw new IllegalArgumentException("method not public");
		}
		
		Class<?> retType = method.getReturnType();
		if (retType == Void.TYPE) {
			throw new IllegalArgumentException("method returns void");
		}
		
		// Non-static methods need a target object, so they also go into the class-keyed map used
		// by resolveMethod; they are still stored as functions below.
		if (!Modifier.isStatic(modifiers)) {
			addMethod(prefix, localName, method, global);
		}
		
		String key;
		// With an empty prefix, a name that already holds a colon is used as the whole key, so
		// ("", "fn:len") and ("fn", "len") both yield "fn:len", while ("", "len") yields ":len".
		if(prefix.isEmpty() && localName.contains(":")) {
			key = localName;
		} else {
			key = prefix + ":" + localName;
		}
		if (global) {
			globalFunctionMap.put(key, method);
		} else {
			if (localFunctionMap==null) {
				localFunctionMap = new HashMap<String, Method>();
			}
			localFunctionMap.put(key, method);
		}
		
	}

	public void addFunction(String key, Method method) {
		addFunction("",key,method,false);
	}
	
	public void addLocalFunction(String key, Method method) {
		addFunction("",key,method,false);
	}
	
	public void addGlobalFunction(String key, Method method) {
		addFunction("",key,method,true);
	}
	
	private void addMethod(String prefix, String localName, Method method, boolean global) {
		Class<?> declaringClass = method.getDeclaringClass();
		if (declaringClass==null) {
			throw new RuntimeException("method has no valid declaring class");
		}
		
		Map<Class<?>, Map<String, Method>> methodMap;
		if (global) {
			methodMap=globalMethodMap;
		} else {
			if (localMethodMap==null) {
				localMethodMap=new HashMap<Class<?>,Map<String,Method>>();
			}
			methodMap=localMethodMap;
		}
		
		
		Map<String, Method> map = methodMap.get(declaringClass);
		if (map == null) {
			map = new HashMap<String, Method>();
			methodMap.put(declaringClass, map);
		}
		
		String key;
		if(prefix.isEmpty() && localName.contains(":")) {
			key = localName;
		} else {
			key = prefix + ":" + localName;
		}
		
		map.put(key, method);
	}

	/**
	 * Requires a non-null caller, since its runtime class drives the search.
	 */
	public Method resolveMethod(Object caller, String prefix, String localName) {
		String key = prefix + ":" + localName;
		Class<?> callingClass = caller.getClass();
		Method method = null;
		
		if (localMethodMap!=null) {
			method = resolveMethod(caller,key,callingClass,localMethodMap);
		}
		if (method==null) {
			if (globalMethodMap!=null)
				method = resolveMethod(caller,key,callingClass,globalMethodMap);
		}
		
		if (method==null) {
			if (parent != null) {
				method = parent.resolveMethod(caller, prefix,localName);
			}
		}
		return method;
	}

	private Method resolveMethod(Object caller,String key, Class<?> callingClass, Map<Class<?>,Map<String,Method>> methodMap) {
		Map<String,Method> map = methodMap.get(key);
		// walk up from the calling class, skipping anonymous classes, until a registered class is found
		while ((map==null)&&(callingClass!=null)) {
			// Anonymous classes are replaced by their enclosing class, so a method registered for
			// the outer class applies to anonymous instances created inside it.
			while (callingClass.isAnonymousClass()) {
				callingClass = callingClass.getEnclosingClass();
			}
			map = methodMap.get(callingClass);
			if (map==null) {
				// Steps to the superclass; once that is null after passing Object, the outer loop
				// stops and the lookup returns null.
				callingClass=callingClass.getSuperclass();
				map = methodMap.get(callingClass);
			}
		}
		return (map==null)?null:map.get(key);
	}
	
	/**
	 * Uses an empty prefix, so the key is ":" + method, matching methods registered through the
	 * single-key overloads or with an empty prefix and a name without a colon.
	 */
	public Method resolveMethod(Object caller,String method) {
		return resolveMethod(caller, "", method);
	}
	
	public Map<String, Method> getLocalFunctionMap() {
		// Creates the local map on demand so callers can add entries directly to the returned map.
		if (localFunctionMap == null) {
			localFunctionMap = new HashMap<String,Method>();
		}
		return localFunctionMap;
	}
	
	public void setLocalFunctionMap(Map<String, Method> localFunctionMap) {
		this.localFunctionMap = localFunctionMap;
	}
	
	public Map<Class<?>, Map<String, Method>> getLocalMethodMap() {
		return localMethodMap;
	}

	public void setLocalMethodMap(Map<Class<?>, Map<String, Method>> localMethodMap) {
		this.localMethodMap = localMethodMap;
	}
	
	public void setParent(ELFunctionMapper parent) {
		this.parent = parent;
	}

	public Map<String, Method> getGlobalFunctionMap() {
		return this.globalFunctionMap;
	}
	
	public void setGlobalFunctionMap(Map<String,Method> map) {
		this.globalFunctionMap=map;
	}
}
