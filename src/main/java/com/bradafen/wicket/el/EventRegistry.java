package com.bradafen.wicket.el;

import com.bradafen.wicket.el.comp.page.ELWebPage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.wicket.Component;

/**
 * Registry that will store every call made to a wicket-el component for use by a wicket-el
 * developer. When event tracing is enabled, it will produce detailed output showing the order of
 * events for a request processing cycle.
 * 
 */
public class EventRegistry {

	/**
	 * Holds one event list per thread. Entries stay until trimCaches removes the lists of dead
	 * threads.
	 */
	private static Map<Thread, List<Event>> EVENTS = Collections.synchronizedMap(new HashMap<Thread, List<Event>>());

	/**
	 * Start a new request cycle on the current thread. Note this doesn't take account of multiple
	 * events on the same thread.
	 */
	public static void initRequestCycle(ELWebPage page, boolean onInitialize) {
		// Every method is a no-op while tracing is off, so none of the checks below can throw
		// then.
		if (!ELConfig.isTraceEvents()) {
			return;
		}
		Thread thread = Thread.currentThread();
		List<Event> events = EVENTS.get(thread);

		if (events != null && !events.isEmpty()) {
			String lastType = events.get(events.size() - 1).type;
			// Only a cycle started from onInitialize checks that the previous cycle ended. A start
			// from onBeforeRender replaces the list without checking. The old list is dropped in
			// both cases.
			if (onInitialize) {
				if (!lastType.equals("endRequestCycle")) {
					throw new IllegalStateException("event cycle initialized but last cycle not complete yet");
				}
			}
		}
		// This subclass exists so that printing the list gives the indented debug layout.
		events = new ArrayList<Event>() {
			@Override
			public String toString() {
				return EventRegistry.toDebugString(this);
			};
		};

		Event event = new Event();
		event.caller = page;
		// Later events are checked against this first event's component, by identity.
		event.component = page;
		event.type = onInitialize ? "onInitialize" : "onBeforeRender";
		event.message = "INITIALISE EVENT CYCLE";
		events.add(event);

		EVENTS.put(Thread.currentThread(), events);
	}

	/**
	 * Ends an event request cycle on the current thread. Throws an exception if end called when not
	 * initialized on this thread or if the end called by a different page to the one that
	 * initialized the event cycle on this thread.
	 */
	public static void endRequestCycle(ELWebPage page) {
		if (!ELConfig.isTraceEvents()) {
			return;
		}
		List<Event> events = EVENTS.get(Thread.currentThread());
		if (events == null || events.isEmpty()) {
			throw new IllegalStateException("end request cycle processing but not initialized ");
		}

		if (page != events.get(0).component) {
			throw new IllegalStateException("end request cycle processing by page that is different page to the one that initialised on this thread");
		}

		Event event = new Event();
		event.caller = page;
		event.component = page;
		event.type = "endRequestCycle";
		event.message = "END EVENT CYCLE";
		events.add(event);

	}

	/**
	 * Registers an event for a component on the current thread. This will throw an exception if the
	 * event cycle has not been initialized on this thread or if the component belongs to a
	 * different page than the one that initialized it.
	 */
	public static void registerEvent(Object caller, Component component, String type, String message) {

		if (!ELConfig.isTraceEvents()) {
			return;
		}
		Event event = new Event();
		event.caller = caller;
		event.component = component;
		event.type = type;
		event.message = message;

		List<Event> events = EVENTS.get(Thread.currentThread());
		if (events == null || events.isEmpty()) {
			throw new IllegalStateException("event processing but not initialized: " + event);
		}
		// A null component skips the page check, so events that are not tied to a component can
		// still be recorded.
		if (component != null) {
			if (component.getPage() != events.get(0).component) {
				throw new IllegalStateException("event processing by component with different page to the one that initialised on this thread"
						+ "\n[Initalising Event]: " + events.get(0) + "\n[Registered Event]: " + event + "\n[Component's Page]: "
						+ component.getPage().getClass().getSimpleName() + "[" + System.identityHashCode(component.getPage()) + "]");
			}
		}

		events.add(event);

	}

	/**
	 * Get the events on the current thread.
	 */
	public static List<Event> getEvents() {
		return getEvents(Thread.currentThread());
	}

	/**
	 * Get the events on the provided thread.
	 */
	public static List<Event> getEvents(Thread thread) {
		List<Event> events = EVENTS.get(thread);
		// Returns a shared immutable empty list when the thread has no events. Callers must not
		// add to it.
		return events == null ? Collections.EMPTY_LIST : events;
	}

	public static String toDebugString() {
		return toDebugString(Thread.currentThread());
	}

	public static String toDebugString(Thread thread) {
		return thread + "\n" + toDebugString(getEvents(thread));
	}

	public static String toDebugString(List<Event> events) {
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < events.size(); i++) {
			Event event = events.get(i);
			if (sb.length() > 0) {
				sb.append("\n");
			}
			// The index and ": " are padded to 5 characters. "7: " gets 2 spaces, "12: " gets 1,
			// and from 1000 up no padding is added. After that comes two spaces per depth level.
			int len = sb.length();
			sb.append(i).append(": ");
			int diff = sb.length() - len;
			pad(sb, " ", 5 - diff);
			indent(sb, event.component);
			sb.append(event);
		}
		return sb.toString();

	}

	private static void indent(StringBuilder sb, Component component) {
		pad(sb, "  ", getDepth(component));
	}

	private static void pad(StringBuilder sb, String padder, int num) {
		for (int i = 0; i < num; i++) {
			sb.append(padder);
		}
	}

	private static int getDepth(Component component) {
		if (component == null) {
			// -1 makes pad add nothing, because its loop does not run for negative counts. A root
			// component has depth 0.
			return -1;
		}
		int depth = 0;
		while ((component = component.getParent()) != null) {
			depth++;
		}
		return depth;
	}

	/**
	 * Removes the events of threads that are no longer alive.
	 */
	public static void trimCaches() {
		if (!ELConfig.isTraceEvents()) {
			return;
		}
		// Iterating a synchronizedMap's key set requires holding the map's own lock.
		synchronized (EVENTS) {
			Iterator<Thread> i = EVENTS.keySet().iterator();
			while (i.hasNext()) {
				Thread next = i.next();
				if (!next.isAlive()) {
					i.remove();
				}
			}
		}
	}

	public static class Event {
		Object caller;
		Component component;
		String type;
		String message;

		@Override
		public String toString() {
			// The identity hash tells apart instances of the same class.
			String componentClass = component == null ? null : component.getClass().getSimpleName() + "[" + System.identityHashCode(component)
					+ "]";
			String path = component == null ? null : component.getPath();
			// A Class caller prints only its simple name. Any other caller also prints its
			// identity hash.
			String callerName = caller instanceof Class ? ((Class) caller).getSimpleName() : caller == null ? null : caller.getClass().getSimpleName()
					+ "[" + System.identityHashCode(caller) + "]";
			String string = String.format("%s.%s[%s]: [%s]", callerName, type, componentClass, path);
			if (message != null && !message.isEmpty()) {
				string += ", message: " + message;
			}
			return string;
		}
	}

}
