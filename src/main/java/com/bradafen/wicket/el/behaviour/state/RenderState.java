/*
 * Bundles the values one rendering pass needs, so render methods can pass one object instead of
 * many arguments. RequestState creates these with newRenderState and keeps them on a stack, so a
 * nested render works on its own instance and the outer one comes back on pop.
 */
package com.bradafen.wicket.el.behaviour.state;

import com.bradafen.wicket.el.StringBuilderProvider;
import com.bradafen.wicket.el.behaviour.ExpressionResolver;
import com.bradafen.wicket.el.behaviour.parse.ELParseMatchList;

/**
 * used to hold state of rendering markup. This is used to allow
 * method calls/arguments to be simplified for the rendering phase
 */
public class RenderState {
	
	private ExpressionResolver resolver;
	
	private String currentComponentPathInParent;
	
	/**
	 * Evaluation starts enabled for every new state and stays on until setEvalOn(false) is called.
	 */
	private boolean evalOn = true;
	
	private ELParseMatchList currentComponentMatches;

	/**
	 * Final and created with the state, so each render pass has its own provider for the life of
	 * that pass.
	 */
	private final StringBuilderProvider stringBuilderProvider = new StringBuilderProvider();
	
	public ExpressionResolver getResolver() {
		return resolver;
	}

	public void setResolver(ExpressionResolver currentResolver) {
		this.resolver = currentResolver;
	}
	
	/**
	 * True only when the path is exactly the empty string; a path that was never set (null) gives
	 * false.
	 */
	public boolean isComponentRoot() {
		return "".equals(currentComponentPathInParent);
	}

	public boolean isEvalOn() {
		return evalOn;
	}

	public void setEvalOn(boolean evalOn) {
		this.evalOn = evalOn;
	}

	public String getComponentPathInParent() {
		return currentComponentPathInParent;
	}

	public void setComponentPathInParent(String currentComponentPathInParent) {
		this.currentComponentPathInParent = currentComponentPathInParent;
	}

	public ELParseMatchList getComponentMatches() {
		return currentComponentMatches;
	}

	public void setComponentMatches(ELParseMatchList currentComponentMatches) {
		this.currentComponentMatches = currentComponentMatches;
	}

	public StringBuilderProvider getStringBuilderProvider() {
		return stringBuilderProvider;
	}
	
}
