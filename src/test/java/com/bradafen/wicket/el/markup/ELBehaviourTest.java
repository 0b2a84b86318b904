/*
 * Tests how EL pages, panels, containers and list views evaluate ${...} expressions in their
 * markup. Nested pages and components supply the getters that markup reads. Each test renders one
 * and looks for exact HTML fragments, so the expectations depend on the markup files beside these
 * classes. Other tests drive the parser, the markup cache, error reporting, event tracing and
 * development-mode warnings directly. Tests that change ELConfig restore it in a finally block, so
 * the setting cannot leak into later tests.
 */
package com.bradafen.wicket.el.markup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradafen.wicket.el.ELConfig;
import com.bradafen.wicket.el.EventRegistry;
import com.bradafen.wicket.el.behaviour.IEscapedExpressionModifier;
import com.bradafen.wicket.el.behaviour.MarkupModifiableBehaviour;
import com.bradafen.wicket.el.behaviour.exception.ELParseException;
import com.bradafen.wicket.el.behaviour.parse.HTMLAwareELParser;
import com.bradafen.wicket.el.behaviour.state.RequestState;
import com.bradafen.wicket.el.comp.annotation.SuppressConcreteClassWarning;
import com.bradafen.wicket.el.comp.border.ELBorder;
import com.bradafen.wicket.el.comp.container.ELContainer;
import com.bradafen.wicket.el.comp.listview.ELListItem;
import com.bradafen.wicket.el.comp.listview.ELListView;
import com.bradafen.wicket.el.comp.listview.ELMapListView;
import com.bradafen.wicket.el.comp.page.ELWebPage;
import com.bradafen.wicket.el.comp.panel.ELPanel;
import com.bradafen.wicket.el.juel.ContextLayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.wicket.RuntimeConfigurationType;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.mock.MockApplication;
import org.apache.wicket.model.Model;
import org.apache.wicket.util.tester.WicketTester;
import org.junit.Test;

public class ELBehaviourTest {

	/**
	 * Supplies a page model, a plain Label, a two-row list view and a two-entry map list view for
	 * the markup expressions to read.
	 */
	public static class FishPage extends ELWebPage {
		public FishPage() {
			super(Model.of("fishmodel"));
			add(new Label("label", "L"));
			add(new ELListView<String>("fish", Arrays.asList("cod", "haddock")) {
				@Override
				protected void populateItem(ELListItem<String> item) {
				}
			});
			// LinkedHashMap keeps tea before cake, the order the prices assert expects.
			Map<String, Integer> prices = new LinkedHashMap<String, Integer>();
			prices.put("tea", 2);
			prices.put("cake", 3);
			add(new ELMapListView<String>("prices", prices) {
			});
		}

		public String getTitle() {
			// The '&' checks escaping: the response must show Fish&amp;Chips.
			return "Fish&Chips";
		}
	}

	public static class TitlePanel extends ELPanel {
		private final String title;

		public TitlePanel(String id, String title) {
			super(id);
			this.title = title;
		}

		public String getTitle() {
			return title;
		}
	}

	public static class PanelPage extends ELWebPage {
		public PanelPage() {
			// Two panels with different titles show that each resolves title on itself and colour,
			// which panels lack, on the page.
			add(new TitlePanel("one", "T1"), new TitlePanel("two", "T2"));
		}

		public String getColour() {
			return "red";
		}
	}

	public static class BasePage extends ELWebPage {
		public String getTitle() {
			return "Base";
		}
	}

	/**
	 * Adds colour while title comes from BasePage; inheritedMarkupIsEvaluated expects both.
	 */
	public static class ExtPage extends BasePage {
		public String getColour() {
			return "blue";
		}
	}

	/** markup: an expression after an HTML comment and after a CDATA section */
	public static class CommentPage extends BasePage {
	}

	public static class GtPanel extends ELPanel {
		public GtPanel(String id) {
			super(id);
		}
	}

	/** a label, a container and a panel each print a '>' in their text */
	public static class GtPage extends ELWebPage {
		public GtPage() {
			add(new Label("lbl", "1 > 0").setEscapeModelStrings(false), new ELContainer("box"), new GtPanel("panel"));
		}
	}

	public static class BoxPage extends ELWebPage {
		/**
		 * Package-private so onClick and failingExpressionPointsAtItsMarkup can change them;
		 * broken makes getTitle throw.
		 */
		String colour = "red";
		boolean broken;

		public BoxPage() {
			final ELContainer box = new ELContainer("box");
			add(box.setOutputMarkupId(true), new AjaxLink<Void>("link") {
				@Override
				public void onClick(AjaxRequestTarget target) {
					colour = "green";
					// Only the box is re-rendered over Ajax, so its expression must be evaluated
					// without the page rendering around it, and it must now read green.
					target.add(box);
				}
			});
		}

		public String getColour() {
			return colour;
		}

		public String getTitle() {
			if (broken) {
				throw new IllegalStateException("no title");
			}
			return "t";
		}
	}

	private static String render(WicketTester tester, Class<? extends ELWebPage> pageClass) {
		tester.startPage(pageClass);
		return tester.getLastResponseAsString();
	}

	@Test
	public void pageEvaluatesExpressionsInTextAttributesAndTagNames() {
		String html = render(new WicketTester(), FishPage.class);
		// Both attribute and text values are escaped, and no text starting ${# and no "wel" may be
		// left in the output.
		assertTrue(html, html.contains("<h1 class=\"big\">Fish&amp;Chips</h1>"));
		assertTrue(html, html.contains("title=\"Fish&amp;Chips\">L</span>"));
		assertTrue(html, html.contains("<p data-x=\"1\"><br/>"));
		assertFalse(html, html.contains("${#"));
		assertFalse(html, html.contains("wel"));
	}

	@Test
	public void expressionForms() {
		WicketTester tester = new WicketTester();
		String html = render(tester, FishPage.class);
		assertTrue(html, html.contains("<b>|||second:second|once|${title}|${title}|</p>"));

		// The pretty modifier prints an escaped expression inside a code element with its braces
		// as entities; HIDDEN_MODIFIER is put back in finally.
		ELConfig.setEscapedExpressionModifier(IEscapedExpressionModifier.PRETTY_MODIFIER);
		try {
			html = render(tester, FishPage.class);
			assertTrue(html, html.contains("|<code class=\"el-expression\">$&#123;hidden&#125;</code>|"));
		} finally {
			ELConfig.setEscapedExpressionModifier(IEscapedExpressionModifier.HIDDEN_MODIFIER);
		}
	}

	@Test
	public void variablesOfPagesAndListItems() {
		String html = render(new WicketTester(), FishPage.class);
		assertTrue(html, html.contains("<i>FishPage|Fish&amp;Chips|Fish&amp;Chips|MockApplication|WebSession"
				+ "|WebSession|MockApplication|fishmodel</i>"));
		// Each row prints index, model and two flags; the first row gets class even, the second
		// odd.
		assertTrue(html, html.contains("class=\"even\">0:cod:true:false</li>"));
		assertTrue(html, html.contains("class=\"odd\">1:haddock:false:true</li>"));
		assertTrue(html, html.contains(">tea=2</dt><dt wicket:id=\"prices\">cake=3</dt>"));
	}

	@Test
	public void panelsEvaluateAgainstThemselvesThenThePage() {
		String html = render(new WicketTester(), PanelPage.class);
		assertTrue(html, html.contains("class=\"red\"><wicket:panel><b>T1/red/one</b>"));
		assertTrue(html, html.contains("<b>T2/red/two</b>"));
	}

	@Test
	public void inheritedMarkupIsEvaluated() {
		String html = render(new WicketTester(), ExtPage.class);
		assertTrue(html, html.contains("<h1>Base</h1>"));
		assertTrue(html, html.contains("<p>blue</p>"));
	}

	@Test
	public void containerRendersAgainWithTheContextAroundIt() {
		WicketTester tester = new WicketTester();
		assertTrue(render(tester, BoxPage.class).contains(">red</div>"));
		tester.clickLink("link", true);
		String ajax = tester.getLastResponseAsString();
		assertTrue(ajax, ajax.contains(">green</div>"));
		assertFalse(ajax, ajax.contains("${#"));
	}

	@Test
	public void expressionDirectlyAfterCommentOrCdataIsEvaluated() {
		String html = render(new WicketTester(), CommentPage.class);
		assertTrue(html, html.contains("<p><!-- c -->Base</p><p><![CDATA[c]]>Base</p>"));
	}

	@Test
	public void greaterThanInRenderedTextIsNotMarkup() {
		String html = render(new WicketTester(), GtPage.class);
		// A '>' printed by a label, an ELContainer or a panel stays as text and is not taken as
		// the end of a tag.
		assertTrue(html, html.contains(">1 > 0</p><p>2</p><div wicket:id=\"box\">1 > 0</div>"));
		assertTrue(html, html.contains("<wicket:panel>1 > 0</wicket:panel>"));
		// in markup, a '>' in a quoted attribute value does not end the tag
		assertTrue(html, html.contains("<p title=\"1 > 0\">3</p>"));
	}

	/**
	 * The timeout turns a search that never ends into a failure.
	 */
	@Test(timeout = 10000)
	public void unclosedCommentCdataOrDoctypeEndsTheSearch() {
		// Creating a WicketTester binds an application to the thread, which constructing a Label
		// outside a request needs.
		new WicketTester();
		String[] texts = {"<p>${a}</p><!-- ${b}", "<p>${a}</p><![CDATA[ ${b}", "<!DOCTYPE html ${b}"};
		for (int i = 0; i < texts.length; i++) {
			HTMLAwareELParser parser = new HTMLAwareELParser(texts[i], new Label("x"), BasePage.class);
			int found = 0;
			while (parser.find(true) != null) {
				found++;
			}
			// Expected counts: ${a} before an unclosed comment or CDATA section is found once and
			// the ${b} inside is not; the unclosed DOCTYPE hides its ${b}, giving 0.
			assertEquals(texts[i], i < 2 ? 1 : 0, found);
		}
	}

	@Test
	public void baseMarkupOfASuperclassIsThatClasssOwn() {
		new WicketTester();
		// Clears the behaviour caches so the base markup is read afresh rather than taken from an
		// earlier test.
		MarkupModifiableBehaviour.clearCaches();
		ExtPage page = new ExtPage();
		// Asking an ExtPage for BasePage's markup must give BasePage's own raw markup, which
		// starts with its ${title} heading.
		String raw = page.getMarkupModifier().getBaseMarkup(BasePage.class, true).raw();
		assertTrue(raw, raw.startsWith("<html><body><h1>${title}</h1>"));
	}

	@Test
	public void failingExpressionPointsAtItsMarkup() {
		WicketTester tester = new WicketTester();
		BoxPage page = new BoxPage();
		// With broken set, evaluating ${title} throws during render.
		page.broken = true;
		try {
			tester.startPage(page);
			fail();
		} catch (ELParseException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Failed to get value for expression: ${title}"));
			assertEquals(2, e.getLine());
			assertEquals(0, e.getColumn(e.getLine()));
			assertTrue(e.getDebugMarkupString().contains("&lt;p&gt;\n<font color = \"red\">${title}</font>"));
			assertEquals(Arrays.asList(ContextLayer.PAGE, ContextLayer.GLOBAL), e.getChainedLayers());
		}
	}

	/**
	 * Reports deployment mode and otherwise acts as MockApplication; PageVariablesTest uses it
	 * too.
	 */
	public static class DeploymentApplication extends MockApplication {
		@Override
		public RuntimeConfigurationType getConfigurationType() {
			return RuntimeConfigurationType.DEPLOYMENT;
		}
	}

	@Test
	public void developmentAndDeploymentModesRenderAlike() {
		WicketTester development = new WicketTester();
		// RequestState registers its listeners with the first application of the JVM only
		RequestState.addApplicationListeners(development.getApplication().getRequestCycleListeners());
		FishPage page = development.startPage(FishPage.class);
		// Development output, with wicket:id attributes removed and the application name swapped,
		// is what deployment mode must produce.
		String expected = development.getLastResponseAsString().replaceAll(" wicket:id=\"\\w+\"", "")
				.replace("MockApplication", "DeploymentApplication");
		// The development page keeps no base markup and the deployment page does. A second
		// deployment render must still match.
		assertNull(page.getBaseMarkup(false));

		WicketTester deployment = new WicketTester(new DeploymentApplication());
		page = deployment.startPage(FishPage.class);
		assertEquals(expected, deployment.getLastResponseAsString());
		assertNotNull(page.getBaseMarkup(false));
		deployment.startPage(FishPage.class);
		assertEquals(expected, deployment.getLastResponseAsString());
	}

	@Test
	public void tracedEventsAreListedInOrder() {
		// Tracing is on only for this render and is switched off in finally, so later tests are
		// not traced.
		ELConfig.setTraceEvents(true);
		try {
			render(new WicketTester(), PanelPage.class);
			String events = EventRegistry.toDebugString();
			int init = events.indexOf("INITIALISE EVENT CYCLE");
			int markup = events.indexOf("getAssociatedMarkup");
			int render = events.indexOf("onRender");
			int end = events.indexOf("endRequestCycle");
			// Each event must be present and must come after the one before it: initialise, markup
			// lookup, render, end of cycle.
			assertTrue(events, init >= 0 && init < markup && markup < render && render < end);
		} finally {
			ELConfig.setTraceEvents(false);
		}
	}

	public static class NamedBorder extends ELBorder {
		public NamedBorder(String id) {
			super(id);
		}
	}

	public static class NamedListView extends ELListView<String> {
		public NamedListView(String id) {
			super(id);
		}

		@Override
		protected void populateItem(ELListItem<String> item) {
		}
	}

	/**
	 * The annotation exempts this subclass from the warning NamedListView gets.
	 */
	@SuppressConcreteClassWarning
	public static class SuppressedListView extends NamedListView {
		public SuppressedListView(String id) {
			super(id);
		}
	}

	@Test
	public void namedSubclassesAreWarnedOfInDevelopmentMode() {
		new WicketTester();
		final List<Object> warned = new ArrayList<Object>();
		// Records the logger name of every event reaching the root logger, so the list shows which
		// classes warned.
		Logger.getRootLogger().addAppender(new AppenderSkeleton() {
			@Override
			protected void append(LoggingEvent event) {
				warned.add(event.getLoggerName());
			}

			@Override
			public boolean requiresLayout() {
				return false;
			}

			@Override
			public void close() {
			}
		});
		// The anonymous subclass and the annotated one must not warn; only the two named
		// subclasses do, in creation order.
		new NamedBorder("b");
		new NamedListView("l");
		new ELListView<String>("a") {
			@Override
			protected void populateItem(ELListItem<String> item) {
			}
		};
		new SuppressedListView("s");
		assertEquals(Arrays.asList(NamedBorder.class.getName(), NamedListView.class.getName()), warned);
	}
}
