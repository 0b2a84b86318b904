package com.bradafen.wicket.el.behaviour;

import org.apache.wicket.util.string.Strings;

/**
 * Modifies an escaped expression, replacing it with the value from {@link #modifyExpression(String)}.
 * 
 *
 */
public interface IEscapedExpressionModifier {

	/**
	 * Replaces the escaped expression with an empty string.
	 */
	IEscapedExpressionModifier HIDDEN_MODIFIER = new IEscapedExpressionModifier() {
		@Override
		public String modifyExpression(String expression) {
			return "";
		}
	};
	
	/**
	 * Escapes the expression's markup and curly braces, prefixes it with &lt;code class=&quot;el-expression&quot;&gt;
	 * and suffixes it with &lt;/code&gt;
	 */
	IEscapedExpressionModifier PRETTY_MODIFIER = new IEscapedExpressionModifier() {
		@Override
		public String modifyExpression(String expression) {
			// The expression is escaped for markup, spaces and non-ASCII characters before it is
			// wrapped, so "a<b" becomes "<code class=\"el-expression\">a&lt;b</code>".
			String replacement = new StringBuilder("<code class=\"el-expression\">").append(Strings.escapeMarkup(expression,true,true)).append("</code>").toString();
			// Braces become numeric character references after escaping, so the rendered text
			// still shows them but contains no literal brace characters.
			replacement = replacement.replace("{", "&#123;");
			replacement = replacement.replace("}", "&#125;");
			return replacement;
		}
	};
	
	String modifyExpression(String expression);

}
