/*
 * Renders one auto-populated page in two runtime modes and checks the EL attributes in the
 * response. Under WicketTester's default application the EL attributes are written out as data-
 * attributes with their evaluated values, plus data-elAutoCreated naming the component type that
 * was built; under a DEPLOYMENT application none of them remain, while the values still render.
 */
package com.bradafen.wicket.el.auto;

import com.bradafen.wicket.el.comp.page.ELAutoWebPage;
import org.apache.wicket.RuntimeConfigurationType;
import org.apache.wicket.mock.MockApplication;
import org.apache.wicket.util.tester.WicketTester;
import org.junit.Test;
import static org.junit.Assert.*;

/** EL attributes on auto-built components: kept as data- attributes in development mode only. */
public class AutoAttributesTest {
	public static class AttrPage extends ELAutoWebPage {
		public boolean flag = true;
		/**
		 * The response must show this value for the text field: as data-elmodel in development
		 * mode and as value in deployment.
		 */
		public String name = "Ann";
	}

	@Test
	public void developmentModeKeepsELAttributesAsDataAttributes() {
		WicketTester tester = new WicketTester();
		tester.startPage(AttrPage.class);
		String out = tester.getLastResponseAsString();
		// Matched as one exact string, so the generated id aid_container_0, the attribute order
		// and the body text are all fixed by this check.
		assertTrue(out, out.contains("<div wicket:id=\"aid_container_0\" data-eltype=\"container\" data-elvisible=\"true\""
			+ " data-elAutoCreated=\"ELContainer\">v</div>"));
		assertTrue(out, out.contains("data-elmodel=\"Ann\" data-elAutoCreated=\"TextField\""));
		// elnoauto: no wicket:id is generated and the element is left as written
		assertTrue(out, out.contains("<i elnoauto=\"\" eltype=\"container\">raw</i>"));
	}

	@Test
	public void deploymentModeStripsELAttributes() {
		WicketTester tester = new WicketTester(new MockApplication() {
			// Overriding the configuration type is the only difference from the first test, and it
			// alone decides that the EL attributes are stripped.
			@Override public RuntimeConfigurationType getConfigurationType() { return RuntimeConfigurationType.DEPLOYMENT; }
		});
		tester.startPage(AttrPage.class);
		String out = tester.getLastResponseAsString();
		assertTrue(out, out.contains("<div>v</div>") && out.contains("value=\"Ann\""));
		assertFalse(out, out.contains("data-el") || out.contains("elvisible") || out.contains("elmodel"));
	}
}
