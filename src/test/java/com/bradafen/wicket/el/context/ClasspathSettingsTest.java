package com.bradafen.wicket.el.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradafen.wicket.el.behaviour.exception.ELParseException;

import org.apache.wicket.util.tester.WicketTester;
import org.junit.Test;

/**
 * Issue 10: the pom runs this class alone with src/test/settings on its classpath, whose
 * wicket-el.properties disables private field access and auto population.
 */
public class ClasspathSettingsTest {

	@Test
	public void settingsAtTheClasspathRootAreRead() {
		WicketTester tester = new WicketTester();
		AutoOffPage page = new AutoOffPage();
		tester.startPage(page);
		assertEquals(0, page.size());
		try {
			tester.startPage(new PrivatePage());
			fail("rendered " + tester.getLastResponseAsString());
		} catch (ELParseException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Failed to get value for expression: ${secret}"));
		}
		tester.destroy();
	}
}
