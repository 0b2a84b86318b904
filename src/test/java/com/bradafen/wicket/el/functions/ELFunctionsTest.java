/*
 * Tests the EL function catalogue by rendering the function pages with WicketTester and reading
 * single lines from the response. Each test renders a page and uses line to take the text inside
 * "key=[...]". It compares that text to an expected string whose '|' separates the results. setUp
 * pins the default locale to UK, the time zone to UTC and the session locale to UK, so number,
 * currency and date output is fixed; tearDown restores the defaults. Other tests read the EL
 * context chain and the registered function categories directly.
 */
package com.bradafen.wicket.el.functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradafen.wicket.el.StaticFunctionMapper.FunctionCategory;
import com.bradafen.wicket.el.StaticFunctionMapper.FunctionEntry;
import com.bradafen.wicket.el.behaviour.ExpressionResolver;
import com.bradafen.wicket.el.behaviour.IELContextProvider;
import com.bradafen.wicket.el.behaviour.exception.ELParseException;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.el.ELContext;
import javax.el.ValueExpression;

import org.apache.wicket.Page;
import org.apache.wicket.util.tester.WicketTester;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Each function page prints lines "key=[v1|v2|...]"; see the .html files beside the pages. */
public class ELFunctionsTest {

	/**
	 * Defaults seen before setUp changed them; tearDown puts them back so later tests keep the
	 * JVM's own settings.
	 */
	private Locale locale;
	private TimeZone zone;
	private WicketTester tester;

	@Before
	public void setUp() {
		locale = Locale.getDefault();
		zone = TimeZone.getDefault();
		Locale.setDefault(Locale.UK);
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		tester = new WicketTester();
		// The session locale is set as well, so output such as £1,234.50 and 03/02/2001 comes out
		// in UK form whichever locale the functions read.
		tester.getSession().setLocale(Locale.UK);
	}

	@After
	public void tearDown() {
		tester.destroy();
		Locale.setDefault(locale);
		TimeZone.setDefault(zone);
	}

	private String render(Class<? extends Page> page) {
		tester.startPage(page);
		return tester.getLastResponseAsString();
	}

	private static String line(String html, String key) {
		// (?m) lets ^ and $ match at each line and \r? allows CRLF endings. The greedy group runs
		// to the last ']' before the line end, so "coll=[a|[k1, k2]]" yields "a|[k1, k2]".
		Matcher m = Pattern.compile("(?m)^" + key + "=\\[(.*)\\]\\r?$").matcher(html);
		// A missing key fails with the whole response in the message.
		assertTrue(key + " line missing in:\n" + html, m.find());
		return m.group(1);
	}

	@Test
	public void mapFunctionsChangeLaterExpressionsAndPrintNothing() {
		String html = render(ContextFnPage.class);
		assertEquals("|one|2", line(html, "map"));
		assertEquals("|G", line(html, "global"));
		assertEquals("|2", line(html, "base"));

		// el:mapGlobal maps into the outermost context, el:map into the page's only
		IELContextProvider provider = ((ContextFnPage) tester.getLastRenderedPage()).getELBehaviour().getResolver();
		// Follows getParentContextProvider until it returns null, reaching the outermost provider.
		// That context must hold g set by el:mapGlobal but not v, which el:map put only in the
		// page's context.
		while (provider.getParentContextProvider() != null) {
			provider = provider.getParentContextProvider();
		}
		ELContext global = provider.getELContext();
		ValueExpression g = global.getVariableMapper().resolveVariable("g");
		assertNotNull(g);
		assertEquals("G", g.getValue(global));
		assertNull(global.getVariableMapper().resolveVariable("v"));
	}

	@Test
	public void setContextThenRestoreEvaluatesInOtherComponentAndRestores() {
		String html = render(ContextFnPage.class);
		// the page's own 'name' is seen again after restore
		assertEquals("box|page", line(html, "ctx"));
		assertEquals("|page", line(html, "quiet"));
	}

	@Test
	public void clearEmptiesReturn() {
		assertEquals("page|", line(render(ContextFnPage.class), "clear"));
	}

	@Test
	public void wicketGetReturnsComponentAtPath() {
		assertEquals("box", line(render(ContextFnPage.class), "get"));
	}

	@Test
	public void defaultReturnsArgumentOrFallback() {
		assertEquals("|x|a|z", line(render(CollectionFnPage.class), "def"));
	}

	@Test
	public void sysTimeAndNewDateAreNow() {
		// before and after bracket the render, so both printed millisecond times must fall between
		// them.
		long before = System.currentTimeMillis();
		String[] times = line(render(CollectionFnPage.class), "time").split("\\|");
		long after = System.currentTimeMillis();
		assertEquals(2, times.length);
		for (String time : times) {
			long t = Long.parseLong(time);
			assertTrue(time, t >= before && t <= after);
		}
	}

	@Test
	public void collectionFunctions() {
		assertEquals("false|false|false|false|false|3|2|3|4|3|c|y|k2=2|6|z|[k1, k2]|[1, 2]",
				line(render(CollectionFnPage.class), "coll"));
	}

	@Test
	public void collectionFunctionsOnNullEmptyAndUnmeasurable() {
		// 7 has no size, so blank is true, size -1 and last ""
		assertEquals("true|true|true|true|-1|-1|||", line(render(CollectionFnPage.class), "odd"));
	}

	@Test
	public void stringFunctions() {
		assertEquals("[4, 5, 6]|[a, b, c]|bc|ab|ef|5|ABC|abc|Abc|a-b-c|a1null|a1|a<br>b<p>c",
				line(render(StringFnPage.class), "str"));
	}

	@Test
	public void stringFunctionsOnNull() {
		assertEquals("null|0|NULL|null|Null", line(render(StringFnPage.class), "null"));
	}

	@Test
	public void numberFormats() {
		assertEquals("1,234.57|12.3%|12.3%|£1,234.50", line(render(FormatFnPage.class), "num"));
	}

	@Test
	public void numberFormatsDefaultDigitsAndRoundHalfUp() {
		// 0 digits by default, 2 for currency
		assertEquals("3|-3|13%|13%|£0.13|£2.3", line(render(FormatFnPage.class), "defaults"));
	}

	@Test
	public void formatsOfNullAreEmpty() {
		assertEquals("|", line(render(FormatFnPage.class), "null"));
	}

	@Test
	public void dateFormats() {
		assertEquals("04:05:06|03/02/2001|04:05:06 03/02/2001|2001-02-03|Feb 2001|04:05",
				line(render(FormatFnPage.class), "date"));
	}

	@Test
	public void dateFormatWithoutDateFormatsNow() throws Exception {
		// before is cut to whole seconds because the printed time has no milliseconds:
		// 12:00:00.700 becomes 12:00:00.000, which a time printed as 12:00:00 can still satisfy.
		long before = System.currentTimeMillis() / 1000 * 1000;
		String now = line(render(FormatFnPage.class), "now");
		long after = System.currentTimeMillis();
		// Parsed in the UTC default zone set by setUp.
		long t = new SimpleDateFormat("HH:mm:ss dd/MM/yyyy").parse(now).getTime();
		assertTrue(now, t >= before && t <= after);
	}

	@Test
	public void pznPicksResultByPositiveZeroNegativeOrNull() {
		// a missing result is null, printed as ""
		assertEquals("p|z|n|x|", line(render(FormatFnPage.class), "pzn"));
	}

	@Test
	public void throwExceptionFailsRender() {
		try {
			render(ThrowFnPage.class);
			fail("render should fail");
		} catch (ELParseException e) {
			// Walks the cause chain because the function's exception may be wrapped more than
			// once; cause ends null if no link carries "boom".
			Throwable cause = e;
			while (cause != null && !"boom".equals(cause.getMessage())) {
				cause = cause.getCause();
			}
			assertNotNull("no cause with message boom", cause);
		}
	}

	@Test
	public void functionCategoriesListedOnceContextBuilt() {
		// Renders a page first, because the categories are checked only once a context has been
		// built.
		render(CollectionFnPage.class);
		StringBuilder listed = new StringBuilder();
		for (Map.Entry<FunctionCategory, Map<String, FunctionEntry>> e : ExpressionResolver._getFunctionCategories().entrySet()) {
			listed.append(e.getKey().getName()).append(e.getValue().keySet()).append('\n');
		}
		// One line per category, listing its function names in the map's iteration order, so this
		// string also fixes the order in which categories and functions are registered.
		assertEquals("Wicket EL Functions[el:map, el:mapGlobal, el:setBase, el:setContext, el:restoreContext, "
				+ "el:restoreContextClear, el:clear]\n"
				+ "Core Functions[wkt:get, el:default, sys:time, new:date]\n"
				+ "Collection Functions[el:blank, el:size, el:last, el:keys, el:values]\n"
				+ "String Functions[el:string, str:substr, str:start, str:end, str:length, str:upper, str:lower, "
				+ "str:capitalize, str:replace, str:concat, str:concatn, str:htmlines]\n"
				+ "Format Functions[fmt:dec, fmt:percentage, fmt:percentageFraction, fmt:currency, fmt:time, fmt:date, "
				+ "fmt:datetime, fmt:dateformat, fmt:format, new:dateformat, fmt:posZeroNeg]\n", listed.toString());
	}

	@Test
	public void categoriesOfTheOlderCatalogueAreEqualByName() {
		// Uses the StaticFunctionMapper in the behaviour package, not the imported one. Two
		// categories named fmt with different second arguments must be equal, and a plain String
		// must not equal one.
		com.bradafen.wicket.el.behaviour.StaticFunctionMapper.FunctionCategory fmt =
				new com.bradafen.wicket.el.behaviour.StaticFunctionMapper.FunctionCategory("fmt", "a");
		assertEquals(fmt, new com.bradafen.wicket.el.behaviour.StaticFunctionMapper.FunctionCategory("fmt", "b"));
		assertFalse(fmt.equals("fmt"));
	}
}
