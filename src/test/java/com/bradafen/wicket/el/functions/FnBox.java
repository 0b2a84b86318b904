package com.bradafen.wicket.el.functions;

import com.bradafen.wicket.el.comp.panel.ELPanel;

/** The component ContextFnPage switches its EL context to. */
public class FnBox extends ELPanel {
	public FnBox(String id) { super(id); }
	public String getName() { return "box"; }
}
