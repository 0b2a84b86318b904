/*
 * Rendering it must fail with an ELParseException whose cause chain holds "boom".
 */
package com.bradafen.wicket.el.functions;

public class ThrowFnPage extends FnBase {
}
