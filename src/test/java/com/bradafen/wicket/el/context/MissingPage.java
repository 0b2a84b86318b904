package com.bradafen.wicket.el.context;

import com.bradafen.wicket.el.comp.page.ELWebPage;

/** Asks for a property that no layer has. */
public class MissingPage extends ELWebPage {
}
