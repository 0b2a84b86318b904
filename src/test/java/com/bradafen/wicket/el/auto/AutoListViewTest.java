/*
 * Tests list views that ELAutoWebPage builds from eltype="listview" markup with an ellist or elmap
 * expression. ListPage supplies the data: getPeople and getPrices return new collections on each
 * call, codes is a fixed list, and any is declared as Object and replaced by the more link so that
 * a later render sees a longer list. GroupPage nests a list inside each row, and the deployment
 * test uses a separate tester built on ELBehaviourTest.DeploymentApplication. Counting tag
 * openings such as "<li " gives the number of rendered rows.
 */
package com.bradafen.wicket.el.auto;

import com.bradafen.wicket.el.comp.listview.ELAutoListView;
import com.bradafen.wicket.el.comp.listview.ELAutoMapListView;
import com.bradafen.wicket.el.comp.listview.ELMapListView;
import com.bradafen.wicket.el.comp.page.ELAutoWebPage;
import com.bradafen.wicket.el.markup.ELBehaviourTest;
import java.io.Serializable;
import java.util.*;
import org.apache.wicket.markup.MarkupException;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.util.tester.WicketTester;
import org.junit.Test;
import static org.junit.Assert.*;

public class AutoListViewTest {
	public static class Person implements Serializable {
		final String name; final boolean member;
		Person(String n, boolean m) { name = n; member = m; }
		public String getName() { return name; }
		public boolean isMember() { return member; }
	}

	public static class ListPage extends ELAutoWebPage {
		/**
		 * A new list on each call; the rows render Bob, who is a member, and Cy, who is not.
		 */
		public List<Person> getPeople() { return Arrays.asList(new Person("Bob", true), new Person("Cy", false)); }
		public Map<String, Integer> getPrices() {
			// LinkedHashMap keeps insertion order, so tea renders before cake.
			Map<String, Integer> m = new LinkedHashMap<>();
			m.put("tea", 2);
			m.put("cake", 3);
			return m;
		}
		public List<String> codes = Arrays.asList("x", "y");
		/**
		 * Declared as Object, so the list view cannot know the element type in advance and
		 * resolves the value again on each render.
		 */
		public Object any = Arrays.asList("a");
		public ListPage() {
			add(new Link<Void>("more") { @Override public void onClick() { any = Arrays.asList("a", "b"); } });
		}
	}

	public static class Group implements Serializable {
		final String name; final List<String> members;
		Group(String n, String... m) { name = n; members = Arrays.asList(m); }
		public String getName() { return name; }
		public List<String> getMembers() { return members; }
	}

	/** markup: a list view in each row of another, its list taken from the outer row's model */
	public static class GroupPage extends ELAutoWebPage {
		public List<Group> getGroups() { return Arrays.asList(new Group("g1", "a", "b"), new Group("g2", "c")); }
	}

	/** markup: eltype="listview" with neither ellist nor elmap */
	public static class NoListPage extends ListPage {}

	private final WicketTester tester = new WicketTester();

	private int count(String s, String part) {
		// With limit -1 the split keeps trailing empty strings, so the number of pieces minus one
		// is the number of occurrences; "<li a><li b>" split on "<li " yields "", "a>" and "b>",
		// three pieces, so the count is 2.
		return s.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	public void ellistRendersOneAutoPopulatedRowPerItem() {
		tester.startPage(ListPage.class);
		String out = tester.getLastResponseAsString();
		assertTrue(tester.getComponentFromLastRenderedPage("aid_listview_0") instanceof ELAutoListView);
		assertEquals(2, count(out, "<li "));
		// rows auto-populate their own EL components: elvisible is evaluated per row
		assertTrue(out, out.contains(">Bob<b ") && out.contains(">m</b></li>"));
		assertTrue(out, out.contains(">Cy</li>"));
	}

	@Test
	public void elmapRendersOneRowPerEntryWithKeyAndValue() {
		tester.startPage(ListPage.class);
		String out = tester.getLastResponseAsString();
		assertTrue(tester.getComponentFromLastRenderedPage("aid_listview_1") instanceof ELAutoMapListView);
		assertEquals(2, count(out, "<p "));
		assertTrue(out, out.contains(">tea=2</p>") && out.contains(">cake=3</p>"));
	}

	@Test
	public void ellistWithElmapGivesMapListView() {
		tester.startPage(ListPage.class);
		Object view = tester.getComponentFromLastRenderedPage("aid_listview_2");
		assertTrue(view instanceof ELMapListView);
		// A list view given both ellist and elmap becomes a plain ELMapListView, not the auto map
		// variant.
		assertFalse(view instanceof ELAutoMapListView);
		String out = tester.getLastResponseAsString();
		assertTrue(out, out.contains(">tea:2;</i>") && out.contains(">cake:3;</i>"));
	}

	@Test
	public void listOfUndeclaredTypeIsResolvedAgainOnEachRender() {
		tester.startPage(ListPage.class);
		assertEquals(1, count(tester.getLastResponseAsString(), "<em "));
		// The link replaces any with a two-element list, and the next render must show the extra
		// row.
		tester.clickLink("more");
		String out = tester.getLastResponseAsString();
		assertEquals(2, count(out, "<em "));
		assertTrue(out, out.contains(">b</em>"));
	}

	@Test
	public void nestedListTakesItsListFromTheOuterRowInDevelopmentMode() {
		tester.startPage(GroupPage.class);
		String out = tester.getLastResponseAsString();
		assertTrue(out, out.contains(">G:g1<ol><li ") && out.contains(">M:a</li><li ") && out.contains(">M:b</li></ol></li><li "));
		assertTrue(out, out.contains(">G:g2<ol><li ") && out.contains(">M:c</li></ol>"));
	}

	@Test
	public void rowsThatBuildNothingLeaveLaterRowsPopulatedInDeploymentMode() {
		WicketTester deployment = new WicketTester(new ELBehaviourTest.DeploymentApplication());
		// the em rows hold only ${model}; the li rows that come first on the next render hold a container
		deployment.startPage(ListPage.class);
		// The second start renders the page again, and its li rows must still be populated with
		// Bob's member marker.
		deployment.startPage(ListPage.class);
		assertTrue(deployment.getLastResponseAsString().contains("<li>Bob<b>m</b></li>"));
	}

	@Test
	public void listviewWithoutListOrMapFails() {
		try {
			tester.startPage(NoListPage.class);
			fail("expected MarkupException");
		} catch (MarkupException e) {
			// The MarkupException names the two attributes, one of which a listview needs.
			assertTrue(e.getMessage(), e.getMessage().contains("'ellist' or 'elmap'"));
		}
	}
}
