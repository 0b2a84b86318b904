package com.bradafen.wicket.el;

import com.bradafen.wicket.el.behaviour.ELBehaviour;
import com.bradafen.wicket.el.behaviour.IEscapedExpressionModifier;
import com.bradafen.wicket.el.behaviour.MarkupModifiableBehaviour;
import com.bradafen.wicket.el.comp.annotation.SuppressConcreteClassWarning;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.wicket.Application;
import org.apache.wicket.RuntimeConfigurationType;

/**
 * Config settings for wicket-el
 * 
 */
public class ELConfig {

	private static Properties properties;
	/**
	 * This is set when the class loads, so the first real trim happens at least one interval
	 * later.
	 */
	private static long lastCacheTrim = System.currentTimeMillis();
	/**
	 * The interval is in milliseconds: 60000 is one minute.
	 */
	private static long CACHE_TRIM_INTERVAL = 60000;

	public static boolean useWicketDevelopmentMode() {
		return true;
	}

	/**
	 * Returns development mode.
	 * 
	 */
	public static boolean isWicketDevelopmentMode() {
		// Needs a Wicket Application attached to the current thread. Many settings below depend on
		// this.
		return Application.get().getConfigurationType().equals(RuntimeConfigurationType.DEVELOPMENT);
	}

	/**
	 * EL caching is disabled whenever Wicket runs in development mode.
	 * 
	 */
	public static boolean isELCachingDisabled() {
		return isWicketDevelopmentMode();
	}

	/*
	 * This should not be set to true unless disabling it causes problems.
	 */
	public static boolean isTrace() {
		return false;
	}

	private static boolean eventTrace = false;

	/*
	 * Enable or disable event tracing. This has a performance overhead, so should be switched off
	 * for performance. Dont forget to switch off. There is currently no way to do this using
	 * wicket-el.properties so has to be done in code. Disabled by default. If it appears that
	 * component event order is not as expected, then turn on debugging.
	 */
	public static boolean isTraceEvents() {
		return eventTrace;
	}

	/*
	 * Sets/Unsets flag to report event information. Must be done at very start of application and
	 * will be inactive by default.
	 */
	public static void setTraceEvents(boolean trace) {
		eventTrace = trace;
	}

	/*
	 * This should not be set to true unless disabling it causes problems.
	 */
	public static boolean isLogEventTrace() {
		return false;
	}

	/*
	 * This should not be set to false unless disabling it causes problems.
	 */
	public static boolean enableChildExclusion() {
		return true;
	};

	/**
	 * Load the properties
	 */
	public static synchronized Properties getProperties() {
		// Loaded lazily, once. A file in the working directory wins over the classpath resource.
		// If both loads fail, an empty Properties object is kept and is never reloaded.
		if (properties == null) {
			File file = new File("wicket-el.properties");
			properties = new Properties();
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (Exception e) {
				try (InputStream in = ELConfig.class.getResourceAsStream("/wicket-el.properties")) {
					// Looked up through the class loader that loaded this library. A missing
					// resource makes load throw, which is caught here.
					properties.load(in);
				} catch (Exception ee) {
					// ok to ignore
				}
			}
		}
		// Never null after the block above.
		return properties;
	}

	/**
	 * This modifier determines how the escaped expression relating to an el expression is added to
	 * the component in the markup. By default, the escaped expression is set to be hidden, however
	 * you can choose to make the component invisible {@code VISIBILITY_MODIFIER} or wrap in a span.
	 * See {@code IEscapedExpressionModifier}.
	 */
	private static IEscapedExpressionModifier escapedExpressionModifier = IEscapedExpressionModifier.HIDDEN_MODIFIER;

	/**
	 * @return the escapedExpressionModifier in use.
	 */
	public static IEscapedExpressionModifier getEscapedExpressionModifier() {
		return escapedExpressionModifier;
	}

	/**
	 * @param escapedExpressionModifier
	 *            See {@code IEscapedExpressionModifier}
	 */
	public static void setEscapedExpressionModifier(IEscapedExpressionModifier escapedExpressionModifier) {
		ELConfig.escapedExpressionModifier = escapedExpressionModifier;
	}

	/**
	 * When we add a component with an escaped expression on it, a wicket:ignore attribute is added
	 * to the component to stop wicket from trying to find a physical component for the markup. This
	 * should be left as true so that the attribute will be stripped out for the client and not shown
	 * in the browser.
	 * 
	 */
	public static boolean isStripELAttributes() {
		return true;
	}

	/**
	 * When we add a component with an escaped expression on it, a wicket:ignore attribute is added
	 * to the component to stop wicket from trying to find a physical component for the markup. The
	 * attribute is shown in the browser only in development mode.
	 * 
	 */
	public static boolean isShowELAttributes() {
		return isWicketDevelopmentMode();
	}

	/**
	 * Null means the property has not been read yet. After the first read the value is fixed.
	 */
	private static Boolean enableNestedAutoListViews = null;

	/**
	 * Nested AutoListViews are enabled by default. To disable them, set
	 * enableNestedAutoListViews=false or 0 in wicket-el.properties.
	 */
	public static boolean enableNestedAutoListViews() {
		if (enableNestedAutoListViews == null) {
			Properties props = getProperties();
			if (props == null) {
				enableNestedAutoListViews = false;
				return enableNestedAutoListViews;
			}
			String prop = props.getProperty("enableNestedAutoListViews");
			if (prop == null) {
				enableNestedAutoListViews = true;
			} else if (!"false".equalsIgnoreCase(prop) && !"0".equals(prop)) {
				enableNestedAutoListViews = true;
			} else {
				// Only "false" or "0" reach here, so this always yields false.
				enableNestedAutoListViews = ("true".equalsIgnoreCase(prop) || "1".equals(prop));
			}
		}
		return enableNestedAutoListViews;
	}

	/**
	 * By default, automatic field access is allowed. If you prefer to stop direct field access set
	 * disablePrivateFieldAccess to any value other than false/0 in wicket-el.properties.
	 */
	public static boolean isAllowPrivateFieldAccess() {
		// Not cached, so the properties are consulted on every call. Only an absent value, "false"
		// (any case) or "0" allows field access. Any other value, "true" included, disables it.
		Properties props = getProperties();
		if (props == null) {
			return true;
		}
		String prop = props.getProperty("disablePrivateFieldAccess");
		if (prop == null) {
			return true;
		} else if ("false".equalsIgnoreCase(prop) || "0".equals(prop)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * By default, autoPopulate is enabled for EL Containers. To disable it set
	 * disableAutoComponentPopulate=true/1 in wicket-el.properties.
	 */
	private static Boolean disableAutoComponentPopulate = null;

	public static boolean isDisableAutoComponentPopulate() {
		if (disableAutoComponentPopulate == null) {
			Properties props = getProperties();
			if (props == null) {
				disableAutoComponentPopulate = false;
				return disableAutoComponentPopulate;
			}
			String prop = props.getProperty("disableAutoComponentPopulate");
			if (prop == null) {
				disableAutoComponentPopulate = false;
			} else {
				// Only "true" (any case) or "1" disables auto-populate. Other values leave it
				// enabled.
				disableAutoComponentPopulate = ("true".equalsIgnoreCase(prop) || "1".equals(prop));
			}
		}
		return disableAutoComponentPopulate;
	}

	private static Boolean forceAutoPopulateRescan = null;

	/**
	 * By default the population rescan is only carried out once per class, but it is possible to
	 * force scanning every time. forceAutoPopulateRescan=false unless dev mode is set. When
	 * development mode is set, we force the rescan of autopopulate fields.
	 */
	public static boolean isForceAutoPopulateRescan() {
		// Development mode always forces a rescan and bypasses the cached property. The property
		// is read, and cached, only outside development mode.
		if (isWicketDevelopmentMode()) {
			return true;
		} else {
			if (forceAutoPopulateRescan == null) {
				Properties props = getProperties();
				if (props == null) {
					forceAutoPopulateRescan = false;
					return forceAutoPopulateRescan;
				}
				String prop = props.getProperty("forceAutoPopulateRescan");
				if (prop == null) {
					forceAutoPopulateRescan = false;
				} else {
					forceAutoPopulateRescan = ("true".equalsIgnoreCase(prop) || "1".equals(prop));
				}
			}
			return forceAutoPopulateRescan;
		}
	}

	/**
	 * Components added after markup processing are added with an attribute set. This is so that
	 * auto list markup is not flagged up as errors.
	 */
	public static boolean isMarkAutoAddedComponentsWithAttribute() {
		return true;
	}

	private static boolean warnOnAutoPopulateComponent = false;

	/**
	 * Set if to warn when a property is set by autopopulate or not.
	 * 
	 * @param warnOnAutoPopulateComponent
	 */
	public static void setWarnOnAutoPopulate(boolean warnOnAutoPopulateComponent) {
		ELConfig.warnOnAutoPopulateComponent = warnOnAutoPopulateComponent;
	}

	/**
	 * Returns true if should warn when a property is set by autopopulate or not.
	 * 
	 * @return the warnOnAutoPopulate
	 */
	public static boolean isWarnOnAutoPopulateComponent() {

		return warnOnAutoPopulateComponent;
	}

	/**
	 * Make sure that caches are no longer storing reference to dead threads
	 */
	public static void trimCaches() {

		// The cheap check outside the lock avoids contention. The repeat inside the lock lets only
		// one thread trim per interval.
		if (System.currentTimeMillis() > lastCacheTrim + CACHE_TRIM_INTERVAL) {
			synchronized (ELConfig.class) {
				if (System.currentTimeMillis() > lastCacheTrim + CACHE_TRIM_INTERVAL) {
					// The timestamp is updated before trimming, so threads that arrive meanwhile
					// skip the trim.
					lastCacheTrim = System.currentTimeMillis();
					ELBehaviour.trimCaches();
					MarkupModifiableBehaviour.trimCaches();
					EventRegistry.trimCaches();
				}
			}
		}
	}

	/**
	 * Make sure that caches are cleared for this thread.
	 */
	public static void clearThreadCaches() {
		// just clear behaviours for this one thread to try to reduce
		// unnecessary hit
		ELBehaviour.clearCaches(Thread.currentThread());
		// Only the current thread's entries are cleared, unlike trimCaches, which sweeps every
		// thread.
		MarkupModifiableBehaviour.clearCaches(Thread.currentThread());
	}

	/**
	 * Adds an additional check on the class to resolve any issues with markup component ids being
	 * incorrect based on concrete classes or anonymous ones. This ensures that the markup is cached
	 * properly.
	 * 
	 * @param clazz
	 * @return false if the check is passed, else true for failure.
	 */
	public static boolean checkConcreteClassNoModeCheck(Class clazz) {

		// The return value is inverted: false means the check passed. Anonymous classes and
		// classes annotated with SuppressConcreteClassWarning pass silently. Any other class logs
		// the warning and fails.
		if (clazz.isAnonymousClass()) {
			return false;
		}
		if (clazz.getAnnotation(SuppressConcreteClassWarning.class) != null) {
			return false;
		}

		StringBuilder sb = new StringBuilder();
		sb.append("Using a concrete class of ELFragment, ELBorder or ELListView has the potential to break");
		sb.append("\nwicket-el if two instances are used with different markup supplied from the parent MarkupContainer."
				+ "\nCaching of base markup is per class so one set of markup will be lost.  To avoid this simple add braces"
				+ "\nafter the contructor e.g. \"new ELComponent(id) {};\".  This will ensure caching works correctly. "
				+ "\nIf you are aware of the implications and still wish to use a concrete class (for example"
				+ "\nif you are only using the class in one place you can suppress this warning by adding the@SuppressConcreteClassWarning to the concrete class definition.");
		Logger.getLogger(clazz).warn(sb.toString());
		return true;
	}

	/**
	 * Adds an additional check on the class to resolve any issues with markup component ids being
	 * incorrect based on concrete classes or anonymous ones. Only checks and logs a warning when
	 * development mode is enabled.
	 * 
	 * @param clazz
	 * @return false on check passed, else true for fail.
	 */
	public static boolean checkConcreteClass(Class clazz) {

		// Outside development mode the check always passes and nothing is logged.
		if (!isWicketDevelopmentMode()) {
			/*
			 * ignore the concrete name check if not in development mode.
			 */
			return false;
		}
		return checkConcreteClassNoModeCheck(clazz);

	}
}
