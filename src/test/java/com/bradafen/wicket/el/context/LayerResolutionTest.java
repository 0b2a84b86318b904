/*
 * Tests that identifiers resolve first against a component's base object, then the page, session,
 * application and global layers. LayerApp and LayerSession each define some of a, b and c and map
 * a variable of their own. setUp fills the global properties for all four keys before the tester
 * starts, and tearDown clears them and removes disablePrivateFieldAccess so later tests see the
 * defaults. render starts a page and returns the value of the tag with the given id.
 */
package com.bradafen.wicket.el.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradafen.wicket.el.ELConfig;
import com.bradafen.wicket.el.behaviour.ExpressionResolver;
import com.bradafen.wicket.el.behaviour.exception.ELParseException;
import com.bradafen.wicket.el.comp.ELApplication;
import com.bradafen.wicket.el.comp.ELSession;

import de.odysseus.el.ExpressionFactoryImpl;

import java.util.HashMap;
import java.util.Map;

import javax.el.ELContext;
import javax.el.PropertyNotFoundException;
import javax.el.ValueExpression;

import org.apache.wicket.Page;
import org.apache.wicket.Session;
import org.apache.wicket.model.Model;
import org.apache.wicket.request.Request;
import org.apache.wicket.request.Response;
import org.apache.wicket.util.tester.WicketTester;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Issue 4: identifiers resolve against the component's base object, then the page, session,
 * application and global layers.
 */
public class LayerResolutionTest {

	public static class LayerApp extends ELApplication {
		@Override
		public Class<? extends Page> getHomePage() {
			return LayerPage.class;
		}

		@Override
		protected void init() {
			super.init();
			// Mapped after super.init, so the application-layer variable appVar exists before any
			// page renders.
			mapELVariable("appVar", "A");
		}

		@Override
		public Session newSession(Request request, Response response) {
			// Returning LayerSession puts its getters and sessVar in the session layer.
			return new LayerSession(request);
		}

		public String getA() {
			return "A";
		}

		public String getB() {
			return "A";
		}

		public String getC() {
			return "A";
		}
	}

	public static class LayerSession extends ELSession {
		public LayerSession(Request request) {
			super(request);
			mapELVariable("sessVar", "S");
		}

		public String getA() {
			return "S";
		}

		public String getB() {
			return "S";
		}

		public String getField() {
			return "session";
		}
	}

	private WicketTester tester;

	@Before
	public void setUp() {
		for (String key : new String[] { "a", "b", "c", "d" }) {
			// Each key is defined globally, so every letter resolves somewhere and the letter
			// shown comes from the innermost layer that defines it.
			ExpressionResolver.GLOBAL_CONTEXT_PROPERTIES.put(key, "G");
		}
		tester = new WicketTester(new LayerApp());
	}

	@After
	public void tearDown() {
		tester.destroy();
		ExpressionResolver.GLOBAL_CONTEXT_PROPERTIES.clear();
		// The property has to be removed here because privateFieldsAreReadAndWrittenUnlessDisabled
		// sets it partway through.
		ELConfig.getProperties().remove("disablePrivateFieldAccess");
	}

	private String render(Page page, String id) {
		tester.startPage(page);
		return tester.getTagById(id).getValue();
	}

	@Test
	public void panelFallsBackThroughPageSessionApplicationGlobal() {
		// title is the panel's own, pageOnly the page's; a..d show the first layer that has them;
		// the variables were mapped on application, session and page.
		assertEquals("panel&nbsp;title|page&nbsp;only|PSAG|ASP", render(new LayerPage(), "layers"));
	}

	@Test
	public void indexesKeysAndMethodCallsWithModelArguments() {
		assertEquals("Bob|2|first|Hi&nbsp;Ann|Hi&nbsp;Cy", render(new LayerPage(), "base"));
	}

	@Test
	public void propertyFoundNowhereFails() {
		try {
			tester.startPage(MissingPage.class);
			fail("rendered " + tester.getLastResponseAsString());
		} catch (ELParseException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Failed to get value for expression: ${nowhere}"));
		}
	}

	@Test
	public void privateFieldsAreReadAndWrittenUnlessDisabled() {
		PrivatePage page = new PrivatePage();
		assertEquals("hidden", render(page, "secret"));

		ExpressionFactoryImpl ef = new ExpressionFactoryImpl();
		ELContext context = page.getELContext();
		// Writes through the page's ELContext into the private field, which the next render then
		// shows.
		ef.createValueExpression(context, "${secret}", Object.class).setValue(context, "told");
		// a getter without a setter is written through its field
		ValueExpression label = ef.createValueExpression(context, "${label}", Object.class);
		assertFalse(label.isReadOnly(context));
		label.setValue(context, "new");
		assertEquals("new", page.getLabel());
		assertEquals("told", render(page, "secret"));

		// Once this is set, the same context can no longer write the private field and a new page
		// can no longer read it.
		ELConfig.getProperties().setProperty("disablePrivateFieldAccess", "true");
		ValueExpression secret = ef.createValueExpression(context, "${secret}", Object.class);
		try {
			secret.setValue(context, "again");
			fail("wrote " + page.secret() + ", globals " + ExpressionResolver.GLOBAL_CONTEXT_PROPERTIES);
		} catch (PropertyNotFoundException expected) {
		}
		try {
			tester.startPage(new PrivatePage());
			fail("rendered " + tester.getLastResponseAsString());
		} catch (ELParseException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Failed to get value for expression: ${secret}"));
		}
	}

	@Test
	public void nextRenderShowsNewBaseObjectOrVariable() {
		BasePage page = new BasePage();
		// the page has no field, so the session answers and that answer must not be remembered
		assertEquals("session", render(page, "field"));
		page.setELBaseObject(new BasePage.Bean());
		assertEquals("bean", render(page, "field"));

		// a map base object, here inside a model, answers only the keys it holds
		Map<String, String> map = new HashMap<String, String>();
		// An empty map inside a model has no field key, so resolution falls through to the session
		// again.
		page.setELBaseObject(Model.of((java.io.Serializable) map));
		assertEquals("session", render(page, "field"));
		map.put("field", "map");
		assertEquals("map", render(page, "field"));

		// A mapped variable takes precedence over the map base object on the next render.
		page.mapELVariable("field", "variable");
		assertEquals("variable", render(page, "field"));
	}

}
