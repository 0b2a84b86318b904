package com.bradafen.wicket.el.behaviour.state;

import com.bradafen.wicket.el.ELConfig;
import com.bradafen.wicket.el.behaviour.ELCacheClearingRequestCycleListener;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.apache.wicket.Application;
import org.apache.wicket.MetaDataKey;
import org.apache.wicket.request.cycle.AbstractRequestCycleListener;
import org.apache.wicket.request.cycle.RequestCycle;
import org.apache.wicket.request.cycle.RequestCycleListenerCollection;

/**
 * Holds EL state for one request, stored as metadata on the Wicket RequestCycle. Loading this
 * class registers its listeners through Application.get(), so it must first be loaded on a thread
 * with an application attached.
 */
public class RequestState {

	/**
	 * meta data key mapped to the request cycle.
	 */
	private static MetaDataKey<RequestState> META_DATA_KEY = new MetaDataKey<RequestState>() {};
	
	/*
	 * a stack of RenderStates used to ensure that cyclical
	 * rendering and rendering of sub components does not affect
	 * the parent renderer.
	 */
	private Deque<RenderState> renderStateStack = new ArrayDeque<>();
	
	/**
	 * Stays null until the first getMarkupParseState call; it holds one parse state per container
	 * class for this request.
	 */
	private Map<Class,MarkupParseState> parseStates;
	
	
	
	
	static {
		//register with the application.
		addApplicationListeners(Application.get().getRequestCycleListeners());
	}
	
	/**
	 * allows a listener to be added for an application that is a customised
	 * application extending WebApplication or a ELApplication.
	 * 
	 * @param listeners
	 */
	public static void addApplicationListeners(
			RequestCycleListenerCollection listeners) {
		// Gives every request cycle a new RequestState as it begins, so render stacks and parse
		// states never carry over between requests.
		listeners.add(new AbstractRequestCycleListener() {
			@Override
			public void onBeginRequest(RequestCycle cycle) {
				createRequestState(cycle);
			}
		});
		// The caching flag is read only once, at registration; changing it later neither adds nor
		// removes the clearing listener.
		if(ELConfig.isELCachingDisabled()) {
			listeners.add(new ELCacheClearingRequestCycleListener());
		}
	}
	
	/**
	 * retrieves the request state from the current thread stored in a
	 * meta data map from the request cycle.
	 * 
	 * @return the request state, created if it did not exist
	 */
	public static RequestState get() {
		 // Needs an active request cycle on this thread. If the begin-request listener has not
		 // stored a state, one is created here.
		 RequestState state = RequestCycle.get().getMetaData(META_DATA_KEY);
		 if(state == null) {
			 return createRequestState(RequestCycle.get());
		 } else {
			 return state;
		 }
		 
	}
	
	/**
	 * an explicit factory method for creating the request state
	 * and storing it in the given request cycle.
	 * 
	 * @param cycle
	 * @return the new request state
	 */
	public static RequestState createRequestState(RequestCycle cycle) {
		RequestState state = new RequestState();
		// Replaces any state already stored in the cycle, which drops its render stack and parse
		// states.
		cycle.setMetaData(META_DATA_KEY, state);
		return state;
	}
	
	/**
	 * the current render state. This means that re-entrant code can find their 
	 * own specific render state.
	 * 
	 * @return the current render state
	 */
	public RenderState getCurrentRenderState() {
		// Returns null when no render state has been pushed.
		return renderStateStack.peekLast();
	}
	
	/**
	 * creates a new RenderState, pushing the RenderState onto a stack for later use.
	 * 
	 * @return new RenderState
	 */
	public RenderState newRenderState() {
		RenderState renderState = new RenderState();
		// Each push must be matched by popRenderState, even on failure. Otherwise later renders
		// see a stale state as current.
		renderStateStack.addLast(renderState);
		return renderState;
	}
	
	/**
	 * pops the last render state on the stack. 
	 * 
	 * @return the RenderState
	 */
	public RenderState popRenderState() {
		// removeLast throws NoSuchElementException on an empty stack.
		return renderStateStack.removeLast();
	}
	
	/**
	 * If the MarkupParseState does not exist for the given container Class,
	 * null is returned, otherwise the existing instance for the given 
	 * container class is returned.
	 * 
	 * @param clazz The container class
	 * @return The MarkupParseState if it exists for the Class given
	 */
	public MarkupParseState getMarkupParseStateIfExists(Class clazz) {
		// Unlike getMarkupParseState, this never creates the map or an entry.
		if(parseStates == null) {
			return null;
		}
		return parseStates.get(clazz);
	}

	/**
	 * fetches the MarkupParse state for the given container Class.
	 * This call will always return a MarkupParseState. If it didn't
	 * exist it will be created and stored to be returned when called
	 * again.
	 * 
	 * @param clazz The Class needed for the context 
	 * @return The MarkupParseState value
	 */
	public MarkupParseState getMarkupParseState(Class clazz) {
		MarkupParseState parseState = null;
		if(parseStates == null) {
			parseStates = new HashMap<>();
		} else {
			parseState = parseStates.get(clazz);
		}
		// Stores the new state so repeated calls for the same class in this request share one
		// instance.
		if(parseState == null) {
			parseState = new MarkupParseState();
			parseStates.put(clazz, parseState);
		}
		return parseState;
	}


}
