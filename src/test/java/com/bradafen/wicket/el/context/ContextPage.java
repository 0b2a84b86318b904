/*
 * A page for elcontext tests on which the page, the panels and the boxes each return a different
 * colour from getColour, so a rendered colour shows which component an expression was resolved
 * against. Boxes sit directly on the page, inside a ColourPanel and inside a list item whose model
 * is the single string cod.
 */
package com.bradafen.wicket.el.context;

import com.bradafen.wicket.el.comp.container.ELContainer;
import com.bradafen.wicket.el.comp.listview.ELListItem;
import com.bradafen.wicket.el.comp.listview.ELListView;
import com.bradafen.wicket.el.comp.page.ELWebPage;
import com.bradafen.wicket.el.comp.panel.ELPanel;

import java.util.Arrays;

/** Colours: page red, panels blue, boxes green; each shows the colour of the context it uses. */
public class ContextPage extends ELWebPage {

	public static class Box extends ELContainer {
		public Box(String id) {
			super(id);
		}

		public String getColour() {
			return "green";
		}
	}

	public static class ColourPanel extends ELPanel {
		public ColourPanel(String id) {
			super(id);
			add(new Box("inPanel"));
		}

		public String getColour() {
			return "blue";
		}
	}

	public ContextPage() {
		add(new ColourPanel("panel"));
		add(new Box("box"));
		add(new Box("plain"));
		add(new ColourPanel("selfPanel"));
		// The one row's model is "cod", which is what a box in that row shows when it resolves
		// against the item.
		add(new ELListView<String>("fish", Arrays.asList("cod")) {
			@Override
			protected void populateItem(ELListItem<String> item) {
				item.add(new Box("inItem"));
			}
		});
	}

	public String getColour() {
		return "red";
	}
}
