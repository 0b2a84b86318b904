/*
 * Rendered by ELFunctionsTest for its str and null lines.
 */
package com.bradafen.wicket.el.functions;

public class StringFnPage extends FnBase {
}
