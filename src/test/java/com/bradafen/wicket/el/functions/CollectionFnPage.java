/*
 * Rendered by ELFunctionsTest for its def, time, coll and odd lines.
 */
package com.bradafen.wicket.el.functions;

public class CollectionFnPage extends FnBase {
}
