/*
 * Resolves EL variables by looking in the local expressions, then the global ones, then an
 * optional parent mapper, so a local binding hides a global or inherited one of the same name.
 * Variables set through the standard setVariable go into the local map.
 */
package com.bradafen.wicket.el.juel;

import java.util.HashMap;
import java.util.Map;

import javax.el.ValueExpression;
import javax.el.VariableMapper;

/**
 * A variable mapper with separate local and global variables and an optional parent mapper.
 */
public class ELVariableMapper extends VariableMapper {

	private Map<String, ValueExpression> globalExpressions = new HashMap<String,ValueExpression>();
	private Map<String, ValueExpression> localExpressions = new HashMap<String,ValueExpression>();
	private VariableMapper parent;

	/**
	 * Creates a new instance of ELVariableMapper
	 */
	public ELVariableMapper() {
	}

	@Override
	public ValueExpression resolveVariable(String variable) {
		ValueExpression exp = null;
		// The local map can be null after setLocalExpressions(null); setLocalVariable recreates
		// it.
		if (localExpressions != null) {
			exp = localExpressions.get(variable);
		}
		if (exp == null) {
			exp = globalExpressions.get(variable);
		}
		if (exp == null) {
			if (parent != null) {
				exp = parent.resolveVariable(variable);
			}
		}
		return exp;
	}

	@Override
	public ValueExpression setVariable(String variable, ValueExpression expression) {
		return setLocalVariable(variable,expression);
	}
	
	public ValueExpression setLocalVariable(String variable, ValueExpression expression) {
		if (localExpressions == null) {
			localExpressions = new HashMap<String,ValueExpression>(); 
		}
		// Returns the expression previously bound to the name, or null if there was none.
		return localExpressions.put(variable, expression);
	}
	
	public ValueExpression setGlobalVariable(String variable, ValueExpression expression) {
		return globalExpressions.put(variable, expression);
	}
	
	public Map<String, ValueExpression> getLocalExpressions() {
		return localExpressions;
	}
	
	public void setLocalExpressions(Map<String, ValueExpression> vars) {
		localExpressions=vars;
	}

	/**
	 * Consulted only when neither map holds the name.
	 */
	public void setParent(VariableMapper vm) {
		this.parent = vm;
	}
}
