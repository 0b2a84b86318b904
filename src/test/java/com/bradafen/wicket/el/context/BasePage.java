package com.bradafen.wicket.el.context;

import com.bradafen.wicket.el.comp.page.ELWebPage;

/** Shows ${field}, which the page itself lacks; the test swaps its base object. */
public class BasePage extends ELWebPage {

	public static class Bean implements java.io.Serializable {
		public String getField() {
			return "bean";
		}
	}
}
