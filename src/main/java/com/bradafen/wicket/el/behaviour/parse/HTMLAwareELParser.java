package com.bradafen.wicket.el.behaviour.parse;

import com.bradafen.wicket.el.TextUtils;
import com.bradafen.wicket.el.behaviour.exception.WELException;

import org.apache.wicket.Component;

public class HTMLAwareELParser extends ELParser {

	private static final String CDATA_OPEN = "<![CDATA[";
	private static final String CDATA_CLOSE = "]]>";
	private static final String HTML_COMMENT_OPEN = "<!--";
	private static final String HTML_COMMENT_CLOSE = "-->";
	private static final String HTML_DOCTYPE = "<!DOCTYPE";

	private Component component;
	
	
	
	
	public HTMLAwareELParser(String text, Component component, Class containerClass) {
		super(text);
		this.component = component;		
		this.containerClass = containerClass;		
	}
	

	protected int pos = 0;
	protected int tagStart = -1;
	protected Character quote = null;
	protected boolean escaped;
	
	protected int start;
	protected int end;
	protected boolean bracketlessTag;
	
	private char p;
	protected char c;
	private char n;
	
	private Class containerClass;

	
	
	@Override
	public ELParseMatch find(boolean evalOn) {
		if(advance(evalOn)){		
			return saveState();
		} else {
			return null;
		}
	}

	/**
	 * Markers are '$', '%', '#' or '?' followed by '{', or by a doubled '-' or '+' as in "$++"
	 * (start at '$', end two chars later). A backslash just before the marker sets escaped.
	 */
	protected boolean advance(boolean evalOn) {
		escaped = false;
		bracketlessTag = false;			
		
		while(pos < len){						
			c = text.charAt(pos);
			
			if(checkHtmlState() && pos != -1 && (c == '$' || c == '%' || c == '#' || c == '?')){
				if(pos + 1 < len){					
					n = text.charAt(pos+1);
					escaped = (pos > 0 && text.charAt(pos-1) == '\\');
					if(n == '{'){					
						bracketlessTag = false;
						start = pos;						
						return advanceInsideExpression(1);						
					//if we have an non bracketed
					} else if((n == '-' || n=='+') && pos + 2 < len && n == text.charAt(pos+2)){							
						start = pos;
						end = pos = pos + 2;							
						bracketlessTag = true;						
						return true;
					}
				}					
			}
			pos++;
		}
		return false;		
	}
	
	/**
	 * Skips offset chars (the '{') and stops at the first '}' not preceded by a backslash. An
	 * unclosed expression returns false with pos at len, which ends the search.
	 */
	protected boolean advanceInsideExpression(int offset) {
		pos += offset;
		while(pos < len){
			c = text.charAt(pos);
			if(c == '}'){
				if(pos > 0){
					p = text.charAt(pos-1);
					if(p == '\\'){
						pos++;
						continue;
					}
				}
				end = pos;
				return true;
			}
			pos++;
		}
		return false;
	}
	
	
	/**
	 * Check that we aren't inside within an HTML tag and if we are quoted.
	 * 
	 * @return whether we are allowed to do a search now.
	 */
	protected boolean checkHtmlState() {							
		// Tracks tagStart and quote as c passes. True is returned only for chars that are not '<',
		// '>' or a quote inside a tag.
		if(c == '<' && tagStart == -1){
			
			//filter cdata and comments
			if(pos + 1 < len){
				n = text.charAt(pos+1);					
				if(n == '!'){						
					// Comments and doctype declarations are skipped so that markers inside them
					// are never matched. pos is left on their last char, which the caller steps over,
					// or at the end of the text when they are never closed.
					if(stringAt(pos+2, 2, HTML_COMMENT_OPEN)){							
						pos = lastCharOf(HTML_COMMENT_CLOSE, pos + HTML_COMMENT_OPEN.length());
						return false;
					} else if (stringAtAnyCase(pos+2, 2, HTML_DOCTYPE)) {							
						pos = lastCharOf(">", pos + HTML_DOCTYPE.length());
						return false;
					} else if (stringAt(pos+2, 2, CDATA_OPEN)) {							
						pos = lastCharOf(CDATA_CLOSE, pos + CDATA_OPEN.length());
						return false;
					} 					
				}
			}
			
			tagStart = pos;
			return false;
		} else if(c == '>' && quote == null){				
			// A '>' outside any tag, even in text content, throws with its line, column and the
			// markup marked at that point.
			if(tagStart == -1){
				
				int lines = TextUtils.getLine(text, pos);
				int col = TextUtils.getColumn(text, lines, pos); 				
				String marker = "|#PARSE POSITION#|";
				throw new WELException(new StringBuilder("Encountered HTML tag close char '>' with no matching '<'. index: ").append(pos).append(" line: ").append(lines).append(" column: ").append(col).append(" \n")
						.append("search in the below markup for text: ")
						.append(marker).append("\n\n")
						.append(TextUtils.insertMarker(text, marker, pos))
						.toString()
				);
			}
			// A '>' inside a quoted attribute value does not reach here, so the tag ends here.
			tagStart = -1;
			if(quote != null){
			}
			quote = null;
			return false;
		}  else if(tagStart != -1 && (c == '"' || c == '\'')){
			// Only the same quote char closes a value, so an apostrophe inside double quotes is
			// kept.
			if(quote == null){
				quote = c;
			} else if(quote.charValue() == c) {
				quote = null;
			} 			
			return false;
		}		
		return true;
	}
	
	private ELParseMatch saveState(){
		ELParseMatch state = new ELParseMatch();
		
		//would the model always be null and container be the parent container?
		
		state.setContainerClass(containerClass);

				
		state.end = end;
		state.parentEnd = end;
		// The type is the marker char. Then start moves onto the backslash, because the offsets in
		// getInnerExpression count it.
		state.type = getType();
		if(escaped){
			start--;
		}
		state.setInnerExpression(getInnerExpression());		
		state.start = start;
		state.parentStart = start;
		
		// Non-escape matches are normalised to "${inner}" whatever the marker char was.
		if(!state.isMarkupEscape()){
			state.setExpression((escaped ? '\\' : "")+"${"+state.getInnerExpression()+"}");
		}else{
			state.setExpression(getExpression());
		}

		state.escaped = escaped;
		// True when the marker directly follows '<'.
		state.htmlTagName = tagStart == start - 1;
		state.inHtmlTag = tagStart != -1;	
		state.inHtmlAttribValue = state.inHtmlTag && quote != null;
		
		if(matches == null){
			matches = new ELParseMatchList(text);
		}
		matches.addOwnedMatch(state,component);
		return state;
	}
	
	/**
	 * The index of the last char of the first close found from index from, or len when there is
	 * none.
	 */
	private int lastCharOf(String close, int from){
		int found = text.indexOf(close, from);
		return found == -1 ? len : found + close.length() - 1;
	}

	private boolean stringAt(int pos, String find){
		return stringAt(pos, 0, find);
	}
	
	private boolean stringAtAnyCase(int pos, int offset, String find) {
		return text.regionMatches(true, pos, find, offset, find.length() - offset);
	}
	
	/**
	 * Compares find from index offset onward with text at pos, so stringAt(pos+2, 2, "<!--")
	 * checks "--" at pos+2. Running past len gives false.
	 */
	protected boolean stringAt(int pos, int offset, String find) {
		for(int i=0;i<find.length() - offset;i++){			
			int target = pos+i;
			if(target >= len || find.charAt(i + offset) != text.charAt(target)){
				return false;
			}
		}
		return true;
	}
	
		
	private char getType() {
		return text.charAt(start);
	}

	private String getExpression() {
		return unescape(start, end + 1);		
	}

	private String getInnerExpression() {
		if(bracketlessTag){
			return text.substring(start + (escaped ? 2 : 1), end+1);
		} else {
			return unescape(start + (escaped ? 3 : 2), end);
		}
	}
	
	/**
	 * Drops a backslash only when it directly precedes '}' within the range, so "a\}b" becomes
	 * "a}b".
	 */
	private String unescape(int start, int end) {
		sb.setLength(0);
		sb.ensureCapacity(end - start);
		for(int i=start;i<end;i++){
			char c = text.charAt(i);	
			if(c != '\\' || i + 1 >= end || '}' != text.charAt(i+1)){
				sb.append(c);	
			}
		}
		return sb.toString();		
	}
	

	
	@Override
	public int getStart(){		
		return start;
	}
	

	@Override
	public int getEnd(){
		return end;
	}
	
	@Override
	public String toString(){		
		// Debug view of up to 60 chars around pos.
		int s = pos - 30;
		int e = pos + 30;
		if(s < 0){
			s = 0;
		}
		if(e >= len){
			e = len-1;
		}
		if(e < s){
			return "something weird happened, start is < end";
		}
		return text.substring(s,e);
	}
	
}
