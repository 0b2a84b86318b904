/*
 * Checks that with enableNestedAutoListViews set to false, auto list views built from markup are
 * ELListView and ELMapListView rather than their auto subclasses, and that their rows are not
 * ELAutoListItem. The pages reuse AutoListViewTest.ListPage, so the same people and prices data
 * drive the output.
 */
package com.bradafen.wicket.el.auto;

import com.bradafen.wicket.el.ELConfig;
import com.bradafen.wicket.el.comp.listview.ELAutoListItem;
import com.bradafen.wicket.el.comp.listview.ELAutoListView;
import com.bradafen.wicket.el.comp.listview.ELAutoMapListView;
import com.bradafen.wicket.el.comp.listview.ELListView;
import com.bradafen.wicket.el.comp.listview.ELMapListView;
import java.util.Map;
import org.apache.wicket.Component;
import org.apache.wicket.util.tester.WicketTester;
import org.junit.BeforeClass;
import org.junit.Test;
import static org.junit.Assert.*;

/** enableNestedAutoListViews=false: auto list views are plain ELListView / ELMapListView. */
public class AutoFlatListViewTest {
	public static class FlatPage extends AutoListViewTest.ListPage {}
	public static class FlatMapPage extends AutoListViewTest.ListPage {}
	public static class GrowingMapPage extends FlatMapPage {
		/**
		 * The map is captured once at construction, so getPrices returns the same instance on
		 * every render, and a put on it between renders must show up as a new row.
		 */
		final Map<String, Integer> prices = super.getPrices();
		@Override public Map<String, Integer> getPrices() { return prices; }
	}

	@BeforeClass
	public static void disableNested() {
		// Set in @BeforeClass so the property is in place before the first page in this class
		// reads it.
		ELConfig.getProperties().setProperty("enableNestedAutoListViews", "false");
	}

	private final WicketTester tester = new WicketTester();

	@Test
	public void ellistRowsArePlainListViewRows() {
		tester.startPage(FlatPage.class);
		Component list = tester.getComponentFromLastRenderedPage("aid_listview_0");
		assertTrue(list instanceof ELListView);
		assertFalse(list instanceof ELAutoListView);
		assertFalse(tester.getComponentFromLastRenderedPage("aid_listview_0:0") instanceof ELAutoListItem);
		String out = tester.getLastResponseAsString();
		assertTrue(out, out.contains(">Bob</li>") && out.contains(">Cy</li>"));
	}

	@Test
	public void elmapRowsArePlainMapListViewRows() {
		tester.startPage(FlatMapPage.class);
		Component map = tester.getComponentFromLastRenderedPage("aid_listview_0");
		assertTrue(map instanceof ELMapListView);
		assertFalse(map instanceof ELAutoMapListView);
		String out = tester.getLastResponseAsString();
		assertTrue(out, out.contains(">tea=2</p>") && out.contains(">cake=3</p>"));
	}

	@Test
	public void entriesAddedToTheSameMapGetRows() {
		GrowingMapPage page = new GrowingMapPage();
		tester.startPage(page);
		page.prices.put("jam", 1);
		// Starting the same page instance again renders it anew, reading the grown map.
		tester.startPage(page);
		String out = tester.getLastResponseAsString();
		assertTrue(out, out.contains(">cake=3</p>") && out.contains(">jam=1</p>"));
	}
}
