package com.bradafen.wicket.el.behaviour;

import com.bradafen.wicket.el.ELConfig;

import org.apache.wicket.request.cycle.AbstractRequestCycleListener;
import org.apache.wicket.request.cycle.RequestCycle;

/**
 * Registered only when EL caching is disabled. Empties the markup and mapping caches at the end of
 * each request, so an edited markup file shows on the next request.
 */
public class ELCacheClearingRequestCycleListener extends AbstractRequestCycleListener {

	@Override
	public void onEndRequest(RequestCycle cycle) {
		MarkupModifiableBehaviour.clearCaches();
		ExpressionResolver.clearCaches();
		// Sweeps the entries of dead threads, at most once per trim interval.
		ELConfig.trimCaches();
	}
}
