/*
 * Tests the elcontext attribute, how an ELContainer finds its context, the static caches emptied
 * after each request, parse error positions, and some ExpressionResolver and MethodELResolver
 * behaviour outside a page. One tester is created in @BeforeClass and destroyed in @AfterClass.
 * The page tests render ContextPage, BadContextPage and StrayPage, read tag values by wicket id
 * and compare them with the colours those components return. The resolver tests build an
 * application-layer ExpressionResolver over MockApplication and parse expressions with
 * HTMLAwareELParser.
 */
package com.bradafen.wicket.el.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradafen.wicket.el.behaviour.ExpressionResolver;
import com.bradafen.wicket.el.behaviour.MarkupModifiableBehaviour;
import com.bradafen.wicket.el.behaviour.exception.ELParseException;
import com.bradafen.wicket.el.behaviour.exception.WELException;
import com.bradafen.wicket.el.behaviour.parse.ELParseMatch;
import com.bradafen.wicket.el.behaviour.parse.HTMLAwareELParser;
import com.bradafen.wicket.el.juel.ContextLayer;
import com.bradafen.wicket.el.juel.MethodELResolver;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Scanner;

import javax.el.ELContext;

import org.apache.wicket.ThreadContext;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.mock.MockApplication;
import org.apache.wicket.model.Model;
import org.apache.wicket.util.tester.WicketTester;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue 3: elcontext, the context of an ELContainer, the cache-clearing listener and markup parse
 * errors. One tester serves the class, as only the first application in a JVM gets the library's
 * request listeners (see secondApplicationAlsoClearsCaches).
 */
public class ElContextTest {

	/**
	 * Static so that every test in the class shares one application.
	 */
	private static WicketTester tester;

	@BeforeClass
	public static void setUp() {
		tester = new WicketTester();
	}

	@AfterClass
	public static void tearDown() {
		tester.destroy();
	}

	private static String text(String wicketId) {
		return tester.getTagByWicketId(wicketId).getValue();
	}

	@Test
	public void elcontextChoosesTheContext() {
		tester.startPage(ContextPage.class);
		// the box (itself green) shows the page's child panel, blue; outside it the page's red
		assertEquals("blue", text("box"));
		assertTrue(tester.getLastResponseAsString().contains("<i>red</i>"));
		// "." keeps a panel on its own context
		assertTrue(text("selfPanel"), text("selfPanel").contains(">blue</span>"));
	}

	@Test
	public void containerWithoutElcontextUsesTheELComponentAroundIt() {
		tester.startPage(ContextPage.class);
		assertEquals("red", text("plain"));
		assertEquals("blue", text("inPanel"));
		// The item's model is the string cod, so the box in the row resolves against the list
		// item.
		assertEquals("cod", text("inItem"));
	}

	@Test
	public void elcontextReachingNoELComponentFails() {
		try {
			tester.startPage(BadContextPage.class);
			fail("rendered " + tester.getLastResponseAsString());
		} catch (ELParseException e) {
			// The resolution message is the cause of the parse exception; the path in it shows
			// where elcontext led.
			assertEquals("elcontext attribute specified but it could not be resolved: ..PAGE/label",
					e.getCause().getMessage());
		}
	}

	@Test
	public void cachesAreEmptyAfterEachRequest() throws Exception {
		tester.startPage(ContextPage.class);
		assertCachesEmpty();
	}


	/**
	 * Reads private static caches by reflection; after a request each map must be empty and the
	 * global functions reference must be null.
	 */
	private static void assertCachesEmpty() throws Exception {
		assertEquals(0, ((Map<?, ?>) staticField(MarkupModifiableBehaviour.class, "BASE_MARKUP_CACHE")).size());
		assertEquals(0, ((Map<?, ?>) staticField(MarkupModifiableBehaviour.class, "MARKUP_CACHE")).size());
		assertEquals(0, ((Map<?, ?>) staticField(ExpressionResolver.class, "VARIABLE_MAPPING_CACHE")).size());
		assertNull(staticField(ExpressionResolver.class, "GLOBAL_FUNCTIONS"));
	}

	private static Object staticField(Class<?> c, String name) throws Exception {
		Field field = c.getDeclaredField(name);
		field.setAccessible(true);
		// A null target is enough because the fields are static.
		return field.get(null);
	}

	@Test
	public void strayCloseCharNamesLineAndColumn() throws Exception {
		String markup;
		try (InputStream in = StrayPage.class.getResourceAsStream("StrayPage.html")) {
			// The \A delimiter matches only at the start of the input, so next returns the whole
			// file as one string.
			markup = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
		// pos points just past the space before the stray >, which is where the error message
		// inserts the parse-position marker.
		int pos = markup.indexOf(" > ") + 1;
		try {
			tester.startPage(StrayPage.class);
			fail("rendered " + tester.getLastResponseAsString());
		} catch (WELException e) {
			// the third line, "<p>x > y</p>", counted from zero
			assertTrue(e.getMessage(), e.getMessage().contains(" line: 2 column: 5 "));
			assertTrue(e.getMessage(), e.getMessage().contains(
					markup.substring(0, pos) + "|#PARSE POSITION#|" + markup.substring(pos)));
		}
	}

	private static ELParseMatch match(String expression) {
		// Parses the expression against a bare Label with type Object, which gives a match the
		// resolver can evaluate without rendering a page.
		return new HTMLAwareELParser(expression, new Label("x"), Object.class).find(true);
	}

	private static ExpressionResolver applicationResolver() {
		return new ExpressionResolver(ContextLayer.APPLICATION, MockApplication.class, new Object());
	}

	@Test
	public void resolverWithoutAComponentReportsAFailedExpression() {
		try {
			applicationResolver().resolveExpression(match("${nope}"));
			fail();
		} catch (ELParseException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Failed to get value for expression: ${nope}"));
		}
	}

	@Test
	public void restoreAfterASecondSwitchKeepsAVariableMappedBetween() {
		ExpressionResolver resolver = applicationResolver();
		ELContext other = applicationResolver().getELContext();
		// Each switch is paired with a restore; the variable mapped between the two pairs must
		// survive the second restore.
		resolver.switchELContext(other);
		resolver.restoreELContext();
		resolver.mapELVariable("v", "x");
		resolver.switchELContext(other);
		resolver.restoreELContext();
		assertEquals("x", resolver.resolveExpression(match("${v}")));
	}

	@Test
	public void methodCallWithoutAParameterArray() {
		ELContext context = applicationResolver().getELContext();
		// With null for both the parameter types and the parameters, the no-argument length method
		// must still be called, giving 3 for abc.
		assertEquals(3, new MethodELResolver(null, Model.of("abc")).invoke(context, "abc", "length", null, null));
	}
}
