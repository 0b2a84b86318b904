/*
 * Finds token references in markup and resolves each against matches already parsed for a parent,
 * rather than parsing new expressions. find calls nextToken, which walks the text using the
 * inherited HTML state tracking and hands off to one of three extractors, chosen by the marker it
 * meets. Each extractor sets start, end and token. find then looks up token in the parent list,
 * repositions the result and adds it to this parser's own list. The static parseMatches methods
 * build a parser, call find until it returns null, and return the collected list.
 */
package com.bradafen.wicket.el.behaviour.parse;

import com.bradafen.wicket.el.ELConfig;
import com.bradafen.wicket.el.behaviour.BaseMarkup;

public class ELTokenAwareParser extends HTMLAwareELParser {
		
	private static final char WEL_START_CHAR = ELParseMatch.WEL_PREFIX.charAt(0);
	private static final char WEL_START_TAG_ATTRIB_START_CHAR = ELParseMatch.WEL_START_TAG_ATTRIB.charAt(0);
	private static final char WEL_TOKEN_START_CHAR = ELParseMatch.WEL_TOKEN_OPEN.charAt(0);

	private String token;

	private char lc;

	private int lpos = pos+1;
	
	private ELParseMatchList parentMatches;
	
	private BaseMarkup parentBaseMarkup;
	
	/**
	 * The BaseMarkup constructors turn the in-tag check on. The list constructor turns it off, so
	 * tokens are then accepted outside tags and quotes too, and the tag-name form is never chosen.
	 */
	private final boolean claimMatches;
	private final boolean noParent;
	private final boolean doHtmlStateCheck;
	
	
	
	public ELTokenAwareParser(String text, BaseMarkup parentBaseMarkup){
		this(text, parentBaseMarkup, true);
	}

	public ELTokenAwareParser(String text, BaseMarkup parentBaseMarkup, boolean claimMatches){
		super(text, null, null);
		// A parent is required here because find asks it whether it has any matches before
		// scanning.
		if(parentBaseMarkup == null){		
			throw new NullPointerException();
		}
		this.parentMatches = parentBaseMarkup.getMatches();
		this.parentBaseMarkup = parentBaseMarkup;
		this.claimMatches = claimMatches;
		this.noParent = false;
		this.doHtmlStateCheck = true;
	}
	
	public ELTokenAwareParser(String text, ELParseMatchList parentMatches){
		super(text, null, null);
		this.parentMatches = parentMatches;
		this.claimMatches = false;
		this.noParent = true;
		this.doHtmlStateCheck = false;
	}
	


	/* (non-Javadoc)
	 * @see com.bradafen.wicket.el.behaviour.parse.HTMLAwareELParser#find(boolean)
	 */
	@Override
	public ELParseMatch find(boolean evalOn) {
		// Nothing could resolve when the parent markup has no matches, so scanning is skipped; the
		// list constructor has no such shortcut.
		if(!noParent && !parentBaseMarkup.hasMatches()){
			return null;
		}

		if(nextToken(evalOn)){
			// A token the parent does not know ends the search: parseMatches loops only until find
			// returns null, so later tokens in the text are not looked up.
			ELParseMatch match = parentMatches.find(token);
			if(match == null){
				return null;
			}
			// The match kept is the one setPosition returns, placed at this text's start and end.
			match = match.setPosition(start, end, claimMatches);
			if(matches == null){
				matches = new ELParseMatchList(2,text);
			}			
			matches.add(match,match.component);			
			return match;
		} else {
			return null;
		}
	}

	protected boolean nextToken(boolean evalOn) {
		escaped = false;
		bracketlessTag = false;			
		
		while(pos < len){						
			c = text.charAt(pos);
			
			// checkHtmlState runs for every char so tag and quote state stay current. It returns
			// false on the chars it handles itself: '<', '>', quotes inside a tag, and whole
			// comments, CDATA sections and doctypes.
			if(checkHtmlState() && pos != -1){
				
				//if we find a wel tag	
				if(c == WEL_START_CHAR){
					//only look for wel tokens inside a tag and outside quoted attribute values
					if((!doHtmlStateCheck || tagStart != -1 && quote == null) && stringAt(pos+1, 1, ELParseMatch.WEL_PREFIX)){					
						// A prefix directly after '<' sits where the tag name goes, so the
						// tag-name attribute is searched for; anywhere else in the tag it is read
						// as an attribute-name token.
						if(doHtmlStateCheck && tagStart == pos-1){
							if(getTagNameToken()){
								pos = end;	
								
								return true;
							}
						} else {
							//note we won't process the token if we are in an html attribute
							if(getTokenisedAttributeToken()){
								pos = end;
								return true;
							}	
						}						
					}
				} else if(c == WEL_TOKEN_START_CHAR){
					if(stringAt(pos+1, 1, ELParseMatch.WEL_TOKEN_OPEN) && getWelToken()){
						pos = end;
						return true;
					} 
				}	
			}
			pos++;
		}
		return false;
	}
	
	

	/**
	 * Get tokens tokens.
	 * 
	 * Format <code>${#myTokenKey}<code>
	 * 
	 * 
	 * @return
	 */
	private boolean getWelToken() {
		start = pos;
		lpos = pos + ELParseMatch.WEL_TOKEN_OPEN.length();
		if(lpos >= len){
			return false;
		}
		
		// The key runs up to the first '}', with no escape handling; when there is no '}',
		// nextToken steps past the open marker and goes on scanning.
		end = text.indexOf('}', lpos);
		if(end != -1 && end < len){
			token = text.substring(lpos,end);
			return true;
		}
		return false;
	}

	/**
	 * Get all tokens from within tag attributes.
	 * 
	 * Format <code>welmyTokenKey<code>
	 * 
	 * @return
	 */
	private boolean getTokenisedAttributeToken() {
		lpos = pos + ELParseMatch.WEL_PREFIX.length();
		start = pos;
		while(lpos < len){
			lc = text.charAt(lpos);
			if(lc == '=' || lc == '>' || Character.isWhitespace(lc)){
				break;
			}
			lpos++;
		}
		// The name stops at '=', '>', whitespace or the end of text, and end is its last char: a
		// 3-char name right after the prefix gives end = start + prefix length + 2.
		end = lpos - 1;
		// "wel" with no name after it is no token.
		if(end < start + ELParseMatch.WEL_PREFIX.length()){
			return false;
		}
		token = text.substring(start + ELParseMatch.WEL_PREFIX.length(), end+1);
		return true;
	}

	/**
	 * Get all tokens that are being used for tag names
	 * 
	 * Format <code><welSTToken="myTagNameToken"><code>
	 * 
	 * @return
	 */
	private boolean getTagNameToken() {
		start = pos;
		lpos = pos + 1;
		while(lpos < len){
			lc = text.charAt(lpos);
			if(lc == '>'){
				return false;
			} else if(lc == WEL_START_TAG_ATTRIB_START_CHAR && stringAt(lpos, 0, ELParseMatch.WEL_START_TAG_ATTRIB)){		
				
				// The value runs from the first double quote after the attribute name to the next
				// one. Single-quoted values are not recognised, and a '>' before the attribute
				// means no token.
				lpos = text.indexOf('"',lpos);
				if(lpos == -1){
					return false;
				}				
				lpos++;
				end = text.indexOf('"',lpos);
				if(end == -1){
					return false;
				}
				token = text.substring(lpos,end);
				return true;
			}
			lpos++;
		}
		return false;
	}
	
	public static ELParseMatchList parseMatches(String markupString, BaseMarkup parentBaseMarkup, boolean claimMatches){
		ELParser parser = new ELTokenAwareParser(markupString, parentBaseMarkup, claimMatches);
		return parseMatches(parser);
	}
	
	public static ELParseMatchList parseMatches(String markupString, ELParseMatchList parentMatches){
		ELParser parser = new ELTokenAwareParser(markupString, parentMatches);
		return parseMatches(parser);
	}

	private static ELParseMatchList parseMatches(ELParser parser) {
		// The capacity is 1.2 times the text length, e.g. 120 for a 100-char text.
		// appendReplacement is then called for each match with its wicket safe tag.
		StringBuilder sb = new StringBuilder((int)(parser.getText().length() * 1.2f));
		ELParseMatch match = null;
		while((match = parser.find(true)) != null){
			parser.appendReplacement(sb,match.getWicketSafeTag(), match);
		}
		if(ELConfig.isTrace()){
			System.out.println("Parsing matches: "+parser.getMatches());
		}

		return parser.getMatches();
	}
	
}
