/*
 * Renders TitledPage with WicketTester and checks the output. One test starts two instances under
 * a deployment-mode application and expects the page and panel tags to show the second title. The
 * other checks a row line built from the list and map getters.
 */
package com.bradafen.wicket.el.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradafen.wicket.el.markup.ELBehaviourTest;

import org.apache.wicket.util.tester.WicketTester;
import org.junit.Test;

/** Issue 13: ${page} and the row variables model and index. */
public class PageVariablesTest {

	@Test
	public void pageNamesThePageBeingRenderedInDeploymentMode() {
		WicketTester tester = new WicketTester(new ELBehaviourTest.DeploymentApplication());
		// Page A is rendered first so the asserts show page B's own title rather than a value kept
		// from the earlier render.
		tester.startPage(new TitledPage("A"));
		tester.startPage(new TitledPage("B"));
		assertEquals("B", tester.getTagById("page").getValue());
		assertEquals("B", tester.getTagById("panel").getValue());
	}

	@Test
	public void rowModelAndIndexServeAsListIndexAndMapKey() {
		WicketTester tester = new WicketTester();
		tester.startPage(new TitledPage("A"));
		String out = tester.getLastResponseAsString();
		assertTrue(out, out.contains(">x=2</li>"));
	}
}
