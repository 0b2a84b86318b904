/*
 * Rendered by ELFunctionsTest for its num, defaults, null, date, now and pzn lines.
 */
package com.bradafen.wicket.el.functions;

public class FormatFnPage extends FnBase {
}
