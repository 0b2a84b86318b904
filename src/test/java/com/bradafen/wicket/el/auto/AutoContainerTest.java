/*
 * Tests how ELAutoWebPage builds ELContainer components from its markup and how elvisible controls
 * them across renders. Each test starts ContainerPage or a subclass with different markup. The
 * page's public flag, shown and unknown fields are what the elvisible expressions read, and the
 * toggle link flips flag so the next render evaluates them again. Components are looked up by
 * generated ids such as aid_container_0 and aid_ajaxcontainer_0, which number each markup type
 * from zero.
 */
package com.bradafen.wicket.el.auto;

import com.bradafen.wicket.el.comp.container.ELContainer;
import com.bradafen.wicket.el.comp.page.ELAutoWebPage;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.util.tester.WicketTester;
import org.junit.Test;
import static org.junit.Assert.*;

public class AutoContainerTest {
	public static class ContainerPage extends ELAutoWebPage {
		public boolean flag = true;
		/**
		 * shown starts false and unknown holds null; the tests rely on a null model value counting
		 * as visible, so UNKNOWN renders while SHOWN does not.
		 */
		public IModel<Boolean> shown = Model.of(false), unknown = new Model<Boolean>();
		public String name = "x";
		public ContainerPage() {
			// Flipping flag in onClick means the response to clickLink is a fresh render with the
			// opposite visibility, which is how the tests observe re-evaluation.
			add(new Link<Void>("toggle") { @Override public void onClick() { flag = !flag; } });
		}
	}

	/** markup: wicket:container with elvisible and no eltype */
	public static class WicketContainerPage extends ContainerPage {}

	/** markup: elvisible bound to a String */
	public static class BadVisiblePage extends ContainerPage {}

	private final WicketTester tester = new WicketTester();

	@Test
	public void containerAndAjaxContainerBuildELContainers() {
		tester.startPage(ContainerPage.class);
		Component plain = tester.getComponentFromLastRenderedPage("aid_container_0");
		Component ajax = tester.getComponentFromLastRenderedPage("aid_ajaxcontainer_0");
		assertEquals(ELContainer.class, plain.getClass());
		// The plain container writes no markup id, while the ajax variant writes both an id and a
		// placeholder tag so it still has a tag when hidden.
		assertFalse(plain.getOutputMarkupId());
		assertEquals(ELContainer.class, ajax.getClass());
		assertTrue(ajax.getOutputMarkupId());
		assertTrue(ajax.getOutputMarkupPlaceholderTag());
		String out = tester.getLastResponseAsString();
		assertTrue(out, out.contains(">plain</div>"));
		assertTrue(out, out.contains("id=\"" + ajax.getMarkupId() + "\""));
	}

	@Test
	public void elvisibleFollowsFlagOnEachRender() {
		tester.startPage(ContainerPage.class);
		String out = tester.getLastResponseAsString();
		for (String s : new String[] {">ajax</div>", ">kept</p>", ">data</p>"}) {
			assertTrue(s, out.contains(s));
		}
		// The markup ids are captured while the containers are visible, because after the toggle
		// the placeholder tags must carry these same ids.
		String ajaxId = tester.getComponentFromLastRenderedPage("aid_ajaxcontainer_0").getMarkupId();
		String keptId = tester.getComponentFromLastRenderedPage("aid_container_1").getMarkupId();

		tester.clickLink("toggle");
		out = tester.getLastResponseAsString();
		assertFalse(out, out.contains("ajax<") || out.contains("kept<") || out.contains("data<"));
		// ajaxcontainer and elajax keep a placeholder tag; a plain hidden container leaves nothing
		assertTrue(out, out.contains("<div id=\"" + ajaxId + "\" style=\"display:none\"></div>"));
		assertTrue(out, out.contains("<p id=\"" + keptId + "\" style=\"display:none\"></p>"));
		// aid_container_2 is a plain hidden container, so its id must not appear at all.
		assertFalse(out, out.contains("aid_container_2"));

		tester.clickLink("toggle");
		out = tester.getLastResponseAsString();
		assertTrue(out, out.contains(">ajax</div>") && out.contains(">kept</p>") && out.contains(">data</p>"));
	}

	@Test
	public void elvisibleUsesAModelAndTreatsNullAsVisible() {
		tester.startPage(ContainerPage.class);
		String out = tester.getLastResponseAsString();
		assertFalse(out, out.contains("SHOWN"));
		assertTrue(out, out.contains("UNKNOWN"));
		((ContainerPage) tester.getLastRenderedPage()).shown.setObject(true);
		tester.clickLink("toggle");
		assertTrue(tester.getLastResponseAsString().contains("SHOWN"));
	}

	@Test
	public void elvisibleThatIsNotBooleanIsRejected() {
		try {
			tester.startPage(BadVisiblePage.class);
			fail("expected IllegalArgumentException");
		} catch (IllegalArgumentException e) {
			// The exception is raised while the page is built, so startPage itself throws and fail
			// is not reached.
			assertTrue(e.getMessage(), e.getMessage().contains("does not resolve to a boolean type"));
		}
	}

	@Test
	public void wicketContainerWithElvisibleNeedsNoEltype() {
		tester.startPage(WicketContainerPage.class);
		assertTrue(tester.getLastResponseAsString().contains("WC"));
		tester.clickLink("toggle");
		assertFalse(tester.getLastResponseAsString().contains("WC"));
	}
}
