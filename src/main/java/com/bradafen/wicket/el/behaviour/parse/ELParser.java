/*
 * Base for scanners that find expressions in a text and rebuild it with replacements, in the find,
 * appendReplacement, appendTail order of a regex Matcher; subclasses supply find and the inclusive
 * bounds of the current match.
 */
package com.bradafen.wicket.el.behaviour.parse;

public abstract class ELParser {
	protected String text;

	protected int lastAppendPosition = 0;

	protected int len;

	protected StringBuilder sb = new StringBuilder();

	protected ELParseMatchList matches;

	public ELParser(String text){
		this.text = text;
		len = text.length();
	}

	public String getText(){
		return text;
	}

	/**
	 * With no matches, returns an empty list still tied to this text so its text check passes.
	 */
	public ELParseMatchList getMatches(){
		if(matches == null){
			return new ELParseMatchList(0, text);
		}
		matches.trimToSize();
		return matches;
	}

	public void appendTail(StringBuilder sb){
			sb.append(text.substring(lastAppendPosition, len));
			lastAppendPosition = len;
	}

	public void appendReplacement(StringBuilder sb, String replacement){
		appendReplacement(sb, replacement, null);
	}

	public void appendReplacement(StringBuilder sb, String replacement, ELParseMatch match){
		sb.ensureCapacity(sb.length() + getStart() - lastAppendPosition + replacement.length());
		sb.append(text, lastAppendPosition, getStart());
		int newStart = sb.length();
		sb.append(replacement);
		// getEnd is inclusive, so copying resumes one past it; modifyStartEnd accepts the new
		// output span only once per match.
		lastAppendPosition = getEnd() + 1;
		if(match != null){
			match.modifyStartEnd(newStart, sb.length() - 1);
		}
	}

	public abstract ELParseMatch find(boolean evalOn);

	public abstract int getStart();

	public abstract int getEnd();

	/**
	 * Returns the offset just past the first occurrence of find at or after start, or -1;
	 * indexOf(0, "ab", "xab") returns 3.
	 */
	protected int indexOf(int start, String find, String text){
		int pos = start;
		int foundChars = 0;
		while(pos < text.length() && foundChars < find.length()){
			char c = text.charAt(pos);
			if(c == find.charAt(foundChars)){
				foundChars++;
			}else{
				// restart the match one character after where the partial match began
				pos -= foundChars;
				foundChars = 0;
			}
			pos++;
		}
		return foundChars == find.length() ? pos : -1;
	}

	public String toString(){
		int s = lastAppendPosition - 50;
		int e = lastAppendPosition + 50;
		if(s < 0) s = 0;
		if(e >= len) e = len - 1;
		if(e < s){
			return "something weird happened, start is < end";
		}
		return text.substring(s, e);
	}

}
