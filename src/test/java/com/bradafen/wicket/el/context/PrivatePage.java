package com.bradafen.wicket.el.context;

import com.bradafen.wicket.el.comp.page.ELWebPage;

/** secret has neither getter nor setter, label a getter only. */
public class PrivatePage extends ELWebPage {

	private String secret = "hidden";

	private String label = "old";

	public String getLabel() {
		return label;
	}

	String secret() {
		return secret;
	}
}
