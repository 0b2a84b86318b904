/*
 * Test page whose title is fixed for each instance and read through getTitle. The constructor adds
 * a PagePanel with id "panel" and a one-row ELListView with id "rows" over ["tea"]. Its
 * populateItem adds nothing, so row output comes only from markup expressions. getOthers and
 * getPrices give a list and a map for those rows to index.
 */
package com.bradafen.wicket.el.context;

import com.bradafen.wicket.el.comp.listview.ELListItem;
import com.bradafen.wicket.el.comp.listview.ELListView;
import com.bradafen.wicket.el.comp.page.ELWebPage;
import com.bradafen.wicket.el.comp.panel.ELPanel;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Each instance has its own title; its panel shows ${page.title}, its rows index by their model. */
public class TitledPage extends ELWebPage {

	public static class PagePanel extends ELPanel {
		public PagePanel(String id) {
			super(id);
		}
	}

	private final String title;

	public TitledPage(String title) {
		this.title = title;
		add(new PagePanel("panel"));
		add(new ELListView<String>("rows", Arrays.asList("tea")) {
			@Override
			protected void populateItem(ELListItem<String> item) {
			}
		});
	}

	public String getTitle() {
		return title;
	}

	public List<String> getOthers() {
		return Arrays.asList("x");
	}

	/**
	 * Maps the row model "tea" to 2, the number PageVariablesTest expects after "x=".
	 */
	public Map<String, Integer> getPrices() {
		return Collections.singletonMap("tea", 2);
	}
}
