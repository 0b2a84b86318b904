package com.bradafen.wicket.el.context;

import com.bradafen.wicket.el.comp.page.ELWebPage;

import org.apache.wicket.markup.html.basic.Label;

/** The box's elcontext leads to a plain Label, which is no EL component. */
public class BadContextPage extends ELWebPage {
	public BadContextPage() {
		add(new ContextPage.Box("box"));
		add(new Label("label", "L"));
	}
}
