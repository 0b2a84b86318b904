/*
 * Unchecked exception that carries the failing expression match and the behaviour, component and
 * markup parent it came from, all set after construction. Line, column and debug-markup output
 * come from the match's offset in the root raw markup, so setExpression and either setMarkupParent
 * or setEl must be called before those methods.
 */
package com.bradafen.wicket.el.behaviour.exception;

import com.bradafen.wicket.el.behaviour.BaseMarkup;
import com.bradafen.wicket.el.behaviour.ELBehaviour;
import com.bradafen.wicket.el.behaviour.IELCapable;
import com.bradafen.wicket.el.behaviour.IMarkupModifier;
import com.bradafen.wicket.el.behaviour.parse.ELParseMatch;
import com.bradafen.wicket.el.juel.ContextLayer;

import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.util.string.Strings;

public class ELParseException extends WELException {
	private static final long serialVersionUID = 1L;
	private ELParseMatch expression;
	private ELBehaviour<?> el;
	private Component component;
	private IMarkupModifier markupParent;
	private Object elContextOwner;
	private List<ContextLayer> chainedLayers;

	public ELParseException(Throwable cause){
		super(cause);
	}
	
	public ELParseException(String msg, Throwable cause) {
		super(msg, cause);
	}
	
	/**
	 * A set markup parent takes precedence over the behaviour as the source of the root markup.
	 */
	protected BaseMarkup getRootBaseMarkup(){
		if(markupParent != null){
			return markupParent.getBaseMarkup(true);
		}
		return el.getBaseMarkup(true);
	}

	/**
	 * Counts newlines before the offset, giving a zero-based line: for raw "a\nb${x}" with offset
	 * 3 it returns 1.
	 */
	public int getLine() {
		String markup = getRootBaseMarkup().raw();
		int start = getRawStart();
		int count = 0;
		for(int i = 0;i < start; i++){
			char c = markup.charAt(i);
			if(c == '\n'){
				count++;
			}
		}
		return count;
	}
	
	public int getColumn(int lines) {
		String markup = getRootBaseMarkup().raw();
		int count = 0;
		int i = 0;
		while(count < lines){
			char c = markup.charAt(i++);
			if(c == '\n'){
				count++;
			}
		}	
		
		return getRawStart() - i;
	}
	
	/**
	 * Tries the parent position, then the raw position, then the current start, where a negative
	 * value means unset.
	 */
	private int getRawStart() {
		int start = expression.getParentStart();
		if(start < 0){
			start = expression.getRawStart();
		}
		if(start < 0){
			start = expression.getStart();
		}
		return start;
	}

	public ELParseMatch getExpression() {
		return expression;
	}

	public void setExpression(ELParseMatch expression) {
		this.expression = expression;
	}

	public IELCapable getEl() {
		return el;
	}

	public void setEl(ELBehaviour<?> el) {
		this.el = el;
	}

	public Component getComponent() {
		return component;
	}

	public void setComponent(Component component) {
		this.component = component;
	}

	public IMarkupModifier getMarkupParent() {
		return markupParent;
	}

	public void setMarkupParent(IMarkupModifier markupParent) {
		this.markupParent = markupParent;
	}

	public Object getElContextOwner() {
		return elContextOwner;
	}

	public void setElContextOwner(Object elContextOwner) {
		this.elContextOwner = elContextOwner;
	}

	public List<ContextLayer> getChainedLayers() {
		return chainedLayers;
	}

	public void setChainedLayers(List<ContextLayer> chainedLayers) {
		this.chainedLayers = chainedLayers;
	}

	/**
	 * Builds HTML of the markup with the expression in red and the text after it in blue.
	 */
	public String getDebugMarkupString() {
		StringBuilder sb = new StringBuilder();
		BaseMarkup root = getRootBaseMarkup();
		int start = getRawStart();
		
		String raw = root.raw();
		sb.append(Strings.escapeMarkup(raw.substring(0, start)));
		sb.append("<font color = \"red\">");
		sb.append(expression.getFullExpression());
		sb.append("</font><font color = \"blue\">");
		// Skips exactly the expression's length, so the full expression text must sit unchanged at
		// the start offset.
		sb.append(Strings.escapeMarkup(raw.substring(start + expression.getFullExpression().length())));
		sb.append("</font>");
		return sb.toString();
	}
	
	
}
