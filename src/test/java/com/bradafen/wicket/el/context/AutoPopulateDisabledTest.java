package com.bradafen.wicket.el.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradafen.wicket.el.ELConfig;

import org.apache.wicket.util.tester.WicketTester;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Issue 3: disableAutoComponentPopulate=true. The setting is cached once read, so it is set before
 * anything reads it (surefire gives each test class its own JVM).
 */
public class AutoPopulateDisabledTest {

	private WicketTester tester;

	@Before
	public void setUp() {
		ELConfig.getProperties().setProperty("disableAutoComponentPopulate", "true");
		tester = new WicketTester();
	}

	@After
	public void tearDown() {
		tester.destroy();
	}

	@Test
	public void autoPageBuildsNoComponentFromItsMarkup() {
		AutoOffPage page = new AutoOffPage();
		tester.startPage(page);
		// with population on, the span becomes the page's ELContainer aid_container_0
		assertEquals(0, page.size());
	}

	@Test
	public void autoPageRendersItsMarkupAsWritten() {
		tester.startPage(AutoOffPage.class);
		assertTrue(tester.getLastResponseAsString().contains("<span eltype=\"container\">x</span>"));
	}
}
