/*
 * Holds an FnBox "box"; page and box answer getName differently.
 */
package com.bradafen.wicket.el.functions;

public class ContextFnPage extends FnBase {
	public ContextFnPage() { add(new FnBox("box")); }
	public String getName() { return "page"; }
}
