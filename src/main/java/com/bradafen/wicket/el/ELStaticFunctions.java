package com.bradafen.wicket.el;

import com.bradafen.wicket.el.behaviour.ELContextResolver;
import com.bradafen.wicket.el.behaviour.ExpressionResolver;
import com.bradafen.wicket.el.behaviour.IELCapable;
import com.bradafen.wicket.el.behaviour.IELContextProvider;
import com.bradafen.wicket.el.behaviour.PathResolver;
import com.bradafen.wicket.el.behaviour.exception.WELException;
import com.bradafen.wicket.el.behaviour.state.RenderState;
import com.bradafen.wicket.el.behaviour.state.RequestState;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.el.ELContext;
import javax.el.ValueExpression;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.Component;
import org.apache.wicket.MarkupContainer;
import org.apache.wicket.request.cycle.RequestCycle;
import org.apache.wicket.util.string.Strings;

/**
 * The static functions callable from EL expressions. {@link StaticFunctionMapper} maps each one to
 * its aliases and documents it. None of them may return void, so functions that print nothing
 * return an empty string.
 */
public class ELStaticFunctions {

	/*		Wicket EL functions
	 */

	public static String mapELVariableNoVoid(String key, Object value) {
		getRenderResolver().mapELVariableLive(key, value);
		return "";
	}

	public static String mapGlobalELVariableNoVoid(String key, Object value) {
		getRenderResolver().mapGlobalELVariableLive(key, value);
		return "";
	}

	public static String setELBaseObjectNoVoid(Object baseObject) {
		getRenderResolver().setELBaseObject(baseObject);
		return "";
	}

	/**
	 * The path is resolved as an elcontext attribute on the component would be.
	 */
	public static String setELContext(Object component, String path) {
		ExpressionResolver resolver = findSwitchingResolver(component);
		IELContextProvider provider = ELContextResolver.get().getELContextProvider(resolver, (Component) component, path);

		if (provider == null) {
			throw new IllegalArgumentException("el:setContext path could not be resolved: " + path);
		}
		resolver.switchELContext(provider.getELContext());
		return "";
	}

	/**
	 * The 'return' variable is read before the context is restored, because it was mapped into the
	 * switched context.
	 */
	public static Object restoreELContext(Object component) {
		ExpressionResolver resolver = findSwitchingResolver(component);
		ELContext context = resolver.getELContext();
		ValueExpression previous = context.getVariableMapper().resolveVariable("return");

		resolver.restoreELContext();
		return previous == null ? null : previous.getValue(context);
	}

	public static String restoreELContextNoOutput(Object component) {
		findSwitchingResolver(component).restoreELContext();
		return "";
	}

	public static String clear() {
		return "";
	}

	/*		Core functions
	 */

	public static Component wicketGet(Object component, String path) {
		return PathResolver.resolve((Component) component, path);
	}

	/**
	 * An object whose toString() is empty counts as missing, so an {@link EmptyStringReturn} gives
	 * the default too.
	 */
	public static Object defaultValue(Object object, Object... defaultValue) {
		if (object != null && object.toString().length() > 0) {
			return object;
		}
		return defaultValue != null && defaultValue.length > 0 ? defaultValue[0] : "";
	}

	public static Date newDate() {
		return new Date();
	}

	/*		Collection functions
	 */

	public static boolean isEmpty(Object object) {
		if (object == null) {
			return true;
		} else if (object instanceof CharSequence) {
			return ((CharSequence) object).length() == 0;
		} else if (object instanceof Collection) {
			return ((Collection<?>) object).isEmpty();
		} else if (object instanceof Map) {
			return ((Map<?, ?>) object).isEmpty();
		} else if (object.getClass().isArray()) {
			return Array.getLength(object) == 0;
		}
		// Without an isEmpty() method returning a boolean, the object counts as empty.
		Object empty = invokeIfExists(object, "isEmpty");
		return empty instanceof Boolean ? (Boolean) empty : true;
	}

	/**
	 * A null object has no size, so it gives -1.
	 */
	public static int size(Object object) {
		if (object == null) {
			return -1;
		} else if (object instanceof Collection) {
			return ((Collection<?>) object).size();
		} else if (object instanceof Map) {
			return ((Map<?, ?>) object).size();
		} else if (object.getClass().isArray()) {
			return Array.getLength(object);
		} else if (object instanceof CharSequence) {
			return ((CharSequence) object).length();
		}
		Object size = invokeIfExists(object, "size");

		if (size == null) {
			size = invokeIfExists(object, "length");
		}
		return size instanceof Number ? ((Number) size).intValue() : -1;
	}

	/**
	 * The last element of a Map is its last Map.Entry, and of a CharSequence its last character as
	 * a String. Anything else, null or empty gives an empty string.
	 */
	public static Object last(Object object) {
		if (object instanceof Map) {
			object = ((Map<?, ?>) object).entrySet();
		}

		if (object instanceof List) {
			List<?> list = (List<?>) object;
			return list.isEmpty() ? "" : list.get(list.size() - 1);
		} else if (object instanceof Collection) {
			Object last = "";
			for (Iterator<?> i = ((Collection<?>) object).iterator(); i.hasNext();) {
				last = i.next();
			}
			return last;
		} else if (object != null && object.getClass().isArray()) {
			int length = Array.getLength(object);
			return length == 0 ? "" : Array.get(object, length - 1);
		} else if (object instanceof CharSequence) {
			CharSequence chars = (CharSequence) object;
			return chars.length() == 0 ? "" : String.valueOf(chars.charAt(chars.length() - 1));
		}
		return "";
	}

	public static List<Object> keys(Map<?, ?> map) {
		return map == null ? new ArrayList<Object>() : new ArrayList<Object>(map.keySet());
	}

	public static List<Object> values(Map<?, ?> map) {
		return map == null ? new ArrayList<Object>() : new ArrayList<Object>(map.values());
	}

	/*		String functions. A null object is converted with String.valueOf, i.e. to 'null', unless
	 *		the function says otherwise.
	 */

	public static String string(Object object) {
		if (object != null && object.getClass().isArray()) {
			// Copies the elements, so arrays of primitives print the same way as Object arrays.
			Object[] elements = new Object[Array.getLength(object)];

			for (int i = 0; i < elements.length; i++) {
				elements[i] = Array.get(object, i);
			}
			return Arrays.toString(elements);
		}
		return String.valueOf(object);
	}

	public static String substring(Object object, int start, int end) {
		return String.valueOf(object).substring(start, end);
	}

	public static String stringStart(Object object, int end) {
		return String.valueOf(object).substring(0, end);
	}

	public static String stringEnd(Object object, int start) {
		return String.valueOf(object).substring(start);
	}

	public static int stringLength(Object object) {
		return object == null ? 0 : object.toString().length();
	}

	public static String toUpperCase(Object object) {
		return String.valueOf(object).toUpperCase();
	}

	public static String toLowerCase(Object object) {
		return String.valueOf(object).toLowerCase();
	}

	public static String capitalize(Object object) {
		return Strings.capitalize(String.valueOf(object));
	}

	/**
	 * A literal replacement, not a regular expression. EL passes a null find as "", which leaves the
	 * string unchanged.
	 */
	public static String replace(Object object, String find, String replace) {
		return StringUtils.replace(String.valueOf(object), find, replace);
	}

	public static String concat(Object... objects) {
		StringBuilder sb = new StringBuilder();

		if (objects != null) {
			for (Object object : objects) {
				sb.append(object);
			}
		}
		return sb.toString();
	}

	public static String concatNoNull(Object... objects) {
		return StringUtils.defaultString(StringUtils.join(objects));
	}

	/**
	 * \r\n and \r count as linefeeds too.
	 */
	public static String htmlLines(Object object) {
		String lines = String.valueOf(object).replaceAll("\r\n?", "\n");
		return lines.replaceAll("\n{2,}", "<p>").replace("\n", "<br>");
	}

	/*		Format functions. A null number or date gives an empty string, and formats use the default
	 *		locale.
	 */

	public static String format(Double number, Integer... maxDecimalDigits) {
		return formatNumber(NumberFormat.getNumberInstance(), number, maxDecimalDigits, 0);
	}

	public static String formatPercentage(Double number, Integer... maxDecimalDigits) {
		// The number already is the percentage, so the percent format must not multiply it by 100.
		DecimalFormat format = (DecimalFormat) NumberFormat.getPercentInstance();
		format.setMultiplier(1);
		return formatNumber(format, number, maxDecimalDigits, 0);
	}

	public static String formatPercentageFraction(Double number, Integer... maxDecimalDigits) {
		return formatNumber(NumberFormat.getPercentInstance(), number, maxDecimalDigits, 0);
	}

	public static String formatCurrency(Double number, Integer... maxDecimalDigits) {
		return formatNumber(NumberFormat.getCurrencyInstance(), number, maxDecimalDigits, 2);
	}

	public static String formatTimeShort(Object... dateOrLong) {
		return formatDate("HH:mm:ss", dateOrLong);
	}

	public static String formatDateShort(Object... dateOrLong) {
		return formatDate("dd/MM/yyyy", dateOrLong);
	}

	public static String formatDateTimeShort(Object... dateOrLong) {
		return formatDate("HH:mm:ss dd/MM/yyyy", dateOrLong);
	}

	/**
	 * format is a Format or a SimpleDateFormat pattern. With no formattable a new Date() is
	 * formatted; a Date or a Number (millis) is formatted by a DateFormat.
	 */
	public static String formatDate(Object format, Object... formattable) {
		Format f = format instanceof Format ? (Format) format : new SimpleDateFormat(String.valueOf(format));

		if (formattable == null || formattable.length == 0) {
			return f.format(new Date());
		}
		return formattable[0] == null ? "" : f.format(formattable[0]);
	}

	public static String format(Format format, Object formattable) {
		return formatDate(format, formattable);
	}

	public static DateFormat newDateFormat(String pattern) {
		return new SimpleDateFormat(pattern);
	}

	/**
	 * Results are picked by index: positive 0, zero 1, negative 2, null 3.
	 */
	public static Object pzn(Double number, Object... results) {
		int index = number == null ? 3 : number > 0 ? 0 : number == 0 ? 1 : 2;
		return results != null && results.length > index ? results[index] : null;
	}

	/*		Undocumented
	 */

	/**
	 * Always throws. JUEL wraps the exception in an ELException, which the resolver wraps in turn in
	 * an ELParseException.
	 */
	public static String throwException(String message) {
		throw new WELException(message);
	}

	/*		Helpers
	 */

	private static ExpressionResolver getRenderResolver() {
		RenderState renderState = RequestState.get().getCurrentRenderState();

		if (renderState == null) {
			throw new WELException("No render in progress for an EL function that needs one.");
		}
		return renderState.getResolver();
	}

	/**
	 * The resolver whose context el:setContext switches and el:restore restores: the one evaluating
	 * the current render, or outside a render that of the component. Once the context is switched,
	 * 'this' names the component switched to, so el:restore(this) cannot find the switched resolver
	 * from its argument.
	 */
	private static ExpressionResolver findSwitchingResolver(Object component) {
		RenderState renderState = RequestCycle.get() == null ? null : RequestState.get().getCurrentRenderState();

		if (renderState != null && renderState.getResolver() != null) {
			return renderState.getResolver();
		}
		return findResolver(component);
	}

	/**
	 * The resolver of the component itself if it is IELCapable, otherwise that of its nearest
	 * IELCapable parent.
	 */
	private static ExpressionResolver findResolver(Object component) {
		if (component instanceof IELCapable) {
			return ((IELCapable) component).getELBehaviour().getResolver();
		}
		MarkupContainer parent = component instanceof Component ? ((Component) component).getParent() : null;
		ExpressionResolver resolver = parent == null ? null : ExpressionResolver.find(parent);

		if (resolver == null) {
			throw new IllegalArgumentException("No EL resolver found for: " + component + ". Pass 'this' as the first parameter.");
		}
		return resolver;
	}

	/**
	 * @return the result of the public no-argument method, or null if there is no such method
	 */
	private static Object invokeIfExists(Object object, String methodName) {
		try {
			Method method = object.getClass().getMethod(methodName);
			// The method may be public but declared by a class that is not.
			method.setAccessible(true);
			return method.invoke(object);
		} catch (NoSuchMethodException e) {
			return null;
		} catch (Exception e) {
			throw new WELException("Failed to call " + methodName + "() on " + object.getClass().getName(), e);
		}
	}

	/**
	 * The number is formatted as a BigDecimal, so HALF_UP rounds the decimal value as written (1.005
	 * gives 1.01), not its nearest binary double, and a percent format's multiplier is exact.
	 */
	private static String formatNumber(NumberFormat format, Double number, Integer[] maxDecimalDigits, int defaultDigits) {
		if (number == null) {
			return "";
		}
		boolean digitsGiven = maxDecimalDigits != null && maxDecimalDigits.length > 0 && maxDecimalDigits[0] != null;

		format.setMaximumFractionDigits(digitsGiven ? maxDecimalDigits[0] : defaultDigits);
		format.setRoundingMode(RoundingMode.HALF_UP);
		return format.format(number.isNaN() || number.isInfinite() ? number : BigDecimal.valueOf(number));
	}

}
