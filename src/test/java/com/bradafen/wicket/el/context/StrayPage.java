package com.bradafen.wicket.el.context;

import com.bradafen.wicket.el.comp.page.ELWebPage;

/** Its markup holds a '>' that closes no tag. */
public class StrayPage extends ELWebPage {
}
