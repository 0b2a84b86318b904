/*
 * Replays a stored match list in order instead of scanning text. getStart and getEnd report the
 * match find last returned, so they work only after find has returned one.
 */
package com.bradafen.wicket.el.behaviour.parse;

import com.bradafen.wicket.el.behaviour.BaseMarkup;

public class NoParseParser extends ELParser {

	private ELParseMatch match;
	
	int index = 0;
	
	public NoParseParser(BaseMarkup baseMarkup) {
		super(baseMarkup.safe());	
		matches = baseMarkup.getMatches();
		matches.checkTextMatch(baseMarkup.raw());
	}
	
	public NoParseParser(String markup, ELParseMatchList matches){
		super(markup);
		this.matches = matches;
	}

	@Override
	public ELParseMatch find(boolean evalOn) {
		if(index >= matches.size()){
			return null;
		}
		match = matches.get(index);
		index++;		
		return match;
	}

	@Override
	public int getStart(){		
		return match.start;
	}
	

	@Override
	public int getEnd(){
		return match.end;
	}



}
