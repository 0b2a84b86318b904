/*
 * Checks that each onAfterPopulate, on a page, a panel, a container and every list item, gets the
 * components the auto populator built, keyed by their path from the callback's owner. The same
 * instances must also be the ones rendered. Each callback stores its map in the static seen map
 * under a label ("page", "box", "panel", "row" plus the index), and the tests read it back after
 * rendering.
 */
package com.bradafen.wicket.el.auto;

import com.bradafen.wicket.el.comp.container.ELAutoContainer;
import com.bradafen.wicket.el.comp.listview.ELAutoListItem;
import com.bradafen.wicket.el.comp.listview.ELAutoListView;
import com.bradafen.wicket.el.comp.listview.ELListItem;
import com.bradafen.wicket.el.comp.page.ELAutoWebPage;
import com.bradafen.wicket.el.comp.panel.ELAutoPanel;
import java.util.*;
import org.apache.wicket.Component;
import org.apache.wicket.util.tester.WicketTester;
import org.junit.Test;
import static org.junit.Assert.*;

/** onAfterPopulate on pages, panels, containers and list view items. */
public class AutoCallbackTest {
	/**
	 * Static and shared by both tests, since the callbacks run inside components Wicket builds. It
	 * is not cleared before the first test, so an entry stays until a later render overwrites it.
	 */
	static final Map<String, Map<String, Component>> seen = new HashMap<>();

	public static class CallbackPanel extends ELAutoPanel {
		public CallbackPanel(String id) { super(id); }
		@Override public void onAfterPopulate(Map<String, Component> c) { seen.put("panel", c); }
	}

	public static class CallbackPage extends ELAutoWebPage {
		/**
		 * Read in populateItem on each render, so changing it between two renders of the same page
		 * instance hides or shows the rows.
		 */
		boolean rowsShown = true;
		public CallbackPage() {
			add(new ELAutoContainer("box") {
				@Override public void onAfterPopulate(Map<String, Component> c) { seen.put("box", c); }
			});
			add(new CallbackPanel("panel"));
			add(new ELAutoListView<String>("rows", Arrays.asList("x", "y")) {
				@Override protected void populateItem(ELListItem<String> item) { item.setVisible(rowsShown); }
				@Override protected void onAfterPopulate(ELAutoListItem<String> item, Map<String, Component> c) {
					seen.put("row" + item.getIndex(), c);
				}
			});
		}
		@Override public void onAfterPopulate(Map<String, Component> c) { seen.put("page", c); }
	}

	@Test
	public void onAfterPopulateReceivesBuiltComponentsByPath() {
		WicketTester tester = new WicketTester();
		tester.startPage(CallbackPage.class);
		Map<String, Component> page = seen.get("page");
		// The page's map holds only the components in its own markup, in build order, with the
		// nested one under its full path.
		assertEquals(Arrays.asList("aid_container_0", "aid_container_0:aid_container_1"), new ArrayList<>(page.keySet()));
		assertSame(tester.getComponentFromLastRenderedPage("aid_container_0:aid_container_1"), page.get("aid_container_0:aid_container_1"));
		// The generated ids keep counting through the page's markup: the box gets 2 and each row
		// 3. The panel's own markup starts again at 0.
		assertSame(tester.getComponentFromLastRenderedPage("box:aid_container_2"), seen.get("box").get("aid_container_2"));
		assertSame(tester.getComponentFromLastRenderedPage("panel:aid_container_0"), seen.get("panel").get("aid_container_0"));
		for (int i = 0; i < 2; i++) {
			Map<String, Component> row = seen.get("row" + i);
			// Each row's map holds just the single component built inside that item, and both rows
			// use the same id.
			assertEquals(Collections.singleton("aid_container_3"), row.keySet());
			assertSame(tester.getComponentFromLastRenderedPage("rows:" + i + ":aid_container_3"), row.get("aid_container_3"));
		}
		String out = tester.getLastResponseAsString();
		assertTrue(out, out.contains(">x</b>") && out.contains(">pi</i>") && out.contains(">in box</p>"));
	}

	@Test
	public void rowsRemovedBeforeTheyWereWalkedAreNotWalked() {
		WicketTester tester = new WicketTester();
		CallbackPage page = new CallbackPage();
		page.rowsShown = false;
		tester.startPage(page);
		// the hidden rows were registered but never walked; the next render replaces them
		page.rowsShown = true;
		// Cleared so that row0 can only come from the second render, with the rows visible.
		seen.clear();
		tester.startPage(page);
		// The component must be the one now on the page, not a row registered during the first
		// render.
		assertSame(tester.getComponentFromLastRenderedPage("rows:0:aid_container_3"), seen.get("row0").get("aid_container_3"));
	}
}
