/*
 * Parses the body of an expression marker into the expression string, an execution count and an
 * optional return type. The constructor splits off arguments before the first '#' that is not
 * inside quotes, using inQuotes to tell. buildExpression wraps what remains in the type char and
 * braces.
 */
package com.bradafen.wicket.el.behaviour.parse;

import java.io.Serializable;

import org.apache.wicket.model.IModel;

public class Expression implements Serializable {
	
	public static final int ALL_EXECUTIONS = 0;
	
	private final String expression;
	private final int executions;
	private static final Class DEFAULT_RETURN_TYPE = null;
	private final Class returnType;

	public Expression(char type, String inner) {	
		int execs = 0;
		Class returnType = DEFAULT_RETURN_TYPE;		
		int firstHash = inner.indexOf('#');
		// a '#' outside quotes separates the execution count and return type arguments from the expression
		if (firstHash != -1 && ! inQuotes(inner, firstHash)) {	
			String[] args = inner.substring(0, firstHash).split(",");
			inner = inner.substring(firstHash + 1);
			if (args.length > 0) {
				try {
					// A missing or non-numeric count gives ALL_EXECUTIONS. For example, "#a"
					// splits into [""] and yields 0, while "3,model#a" with type '$' yields 3,
					// IModel and "${a}".
					execs = Integer.parseInt(args[0].trim());
				}catch (Exception e) {
					execs = ALL_EXECUTIONS;
				}
			}
			if (args.length > 1) {
				String arg = args[1].trim();
				if ("m".equalsIgnoreCase(arg) || "model".equalsIgnoreCase(arg)) {
					returnType = IModel.class;
				}
			}			
		}else {
			// -1 marks that there is no argument section, unlike the 0 of ALL_EXECUTIONS.
			execs = - 1;
			returnType = null;
		}
		this.expression = buildExpression(type, inner);
		this.executions = execs;
		this.returnType = returnType;		
	}
	
	/**
	 * A quote opens on either quote char and closes only on the same char. In "'x#'#y" the first
	 * '#' is inside quotes, so the result for it is true.
	 */
	private boolean inQuotes(String string, int index) {
		Character quote = null;
		for (int i = 0; i < index; i++) {
			char c = string.charAt(i);
			if (c == '\"' || c == '\'') {
				if (quote == null) {
					quote = c;
				}else if (quote.charValue() == c) {
					quote = null;
				}
			}
		}
		return quote != null; 
	}

	public String getExpression() {
		return expression;
	}

	public int getExecutions() {
		return executions;
	}

	public Class getReturnType() {
		return returnType;
	}
	
	@Override
	public String toString() {
		return expression;
	}
	
	private static String buildExpression(char type, String inner) {
		return new StringBuilder().append(type).append('{').append(inner).append('}').toString().intern();
	}
	
}
