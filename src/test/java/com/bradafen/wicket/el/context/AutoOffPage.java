package com.bradafen.wicket.el.context;

import com.bradafen.wicket.el.comp.page.ELAutoWebPage;

/** Its markup asks for an auto container. */
public class AutoOffPage extends ELAutoWebPage {
}
