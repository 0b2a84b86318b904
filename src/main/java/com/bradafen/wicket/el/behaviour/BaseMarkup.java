package com.bradafen.wicket.el.behaviour;

import com.bradafen.wicket.el.behaviour.parse.ELParseMatchList;

import java.io.Serializable;

/**
 * The markup of one container class, or of a receiving component's fragment, with its EL matches.
 * raw is the markup as written; safe is the same markup with each expression replaced by its
 * wicket-safe token, which is what Wicket parses.
 */
public class BaseMarkup implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String raw;

	private final String safe;

	private ELParseMatchList matches;

	public BaseMarkup(String raw, String safe, ELParseMatchList matches) {
		this.raw = raw;
		this.safe = safe;
		this.matches = matches;
	}

	public String raw() {
		return raw;
	}

	public String safe() {
		return safe;
	}

	public ELParseMatchList getMatches() {
		return matches;
	}

	public void setMatches(ELParseMatchList matches) {
		this.matches = matches;
	}

	public boolean hasMatches() {
		return matches != null && !matches.isEmpty();
	}

}
