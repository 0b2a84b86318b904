/*
 * Builds the table that lets EL expressions call static Java methods by alias, and beside it a
 * documentation catalogue of those functions. buildStandardFunctionMappings fills a fresh
 * alias-to-Method map through the five category builders plus one undocumented entry. Each builder
 * looks a method up reflectively and hands it to mapMethod, which registers every alias and, only
 * while builtGlobal is still false, records a FunctionEntry in the static categories map. The
 * static methods map sits behind FunctionEntry so an entry can resolve its Method from a string
 * key. Because builtGlobal is set after the first build, the catalogue is filled once, while each
 * later successful build still returns a full alias map.
 */
package com.bradafen.wicket.el;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.text.Format;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.wicket.util.lang.Objects;

public class StaticFunctionMapper {

	//Categories
	private static final FunctionCategory CAT_EL = new FunctionCategory("Wicket EL Functions", "Functions that affect wicket-el or read it's state.");
	/**
	 * Each category constant is a key in categories. FunctionCategory equality and hashing use
	 * only the name, so another instance with the same name would share the slot. Categories are
	 * listed in the order their first entry is recorded, which is EL, Core, Collections, String
	 * and then Format.
	 */
	private static final FunctionCategory CAT_CORE = new FunctionCategory("Core Functions", "Core utility functions.");
	private static final FunctionCategory CAT_COLLECTIONS = new FunctionCategory("Collection Functions", "Functions that typically apply to Collections, Arrays and Maps.");
	private static final FunctionCategory CAT_STRING = new FunctionCategory("String Functions", "Some implementations of string manipulation methods.");
	private static final FunctionCategory CAT_FORMAT = new FunctionCategory("Format Functions", "Functions that replicate methods from DateFormat, NumberFormat etc.");


	/**
	 * Shared return description for the functions whose EL result is documented as an empty
	 * string.
	 */
	private static final String RETURN_EMPTY_STRING = "An empty string.";



	/**
	 * Registers the EL-context functions. Every lookup here is followed by setAccessible(true),
	 * which turns off Java access checks so the Method can be invoked reflectively whatever its
	 * declared visibility. getDeclaredMethod needs the exact parameter types, so a mismatch throws
	 * NoSuchMethodException out of this method and the whole build fails.
	 */
	public static void buildELFunctions(final Map<String, Method> mapper) throws Exception {
		Method method = null;

		/*		Map Variable
		 */
		method = ELStaticFunctions.class.getDeclaredMethod("mapELVariableNoVoid", String.class, Object.class);
		method.setAccessible(true);
		// The signature string is documentation only. Lookup at call time uses the alias keys that
		// follow, here 'map' and 'el:map', which both point to the same Method.
		mapMethod(mapper, method, "String el:map(String key, Object value)", CAT_EL, RETURN_EMPTY_STRING,
				"Maps a varable in the local EL Context. Equivilient to java: <code>elComponent.mapELVariable(String, Object)</code>",
				"map", "el:map");


		/*		Map Global Variable
		 */
		method = ELStaticFunctions.class.getDeclaredMethod("mapGlobalELVariableNoVoid", String.class, Object.class);
		method.setAccessible(true);
		mapMethod(mapper, method, "String el:mapGlobal(String key, Object value)", CAT_EL, RETURN_EMPTY_STRING,
				"Maps a varable in the global EL Context. <code>elGlobalContext.mapELVariable(String, Object)</code>",
				"mapGlobal", "el:mapGlobal");


		/*		Map Base Object for EL Context
		 */
		method = ELStaticFunctions.class.getDeclaredMethod("setELBaseObjectNoVoid", Object.class);
		method.setAccessible(true);
		mapMethod(mapper, method, "String el:setBase(Object baseObject)", CAT_EL, RETURN_EMPTY_STRING,
				"Sets the base object for the EL Context. <code>elGlobalContext.mapELBaseObject(Object)</code>",
				"setBase", "el:setBase");


		/*		Set Context
		 */
		method = ELStaticFunctions.class.getDeclaredMethod("setELContext", Object.class, String.class);
		method.setAccessible(true);
		// The description documents pairing with el:restoreContext. The mapper itself keeps no
		// state linking the two functions, only their alias entries.
		mapMethod(mapper, method, "String el:setContext(Object this, String pathString)", CAT_EL, RETURN_EMPTY_STRING,
				"Sets the the EL Context and saves the old context so it can be restored later with el:restoreContext.  "
				+"You should pass 'this' as the first parameter as the static function needs access to it to carry out the operation.   "
				+"The path string is the same format that would be used in an 'elcontext' component attribute.  "
				+"If you need access for only one expression you could use a chained expression e.g. <code>${setContext(this, 'parent'); parentProperty; restore(this)}</code>",
				"setContext", "el:setContext");


		/*		Restore Context
		 */
		method = ELStaticFunctions.class.getDeclaredMethod("restoreELContext", Object.class);
		method.setAccessible(true);
		// Four aliases map here. The catalogue entry is named after the longest one,
		// 'el:restoreContext' (17 characters).
		mapMethod(mapper, method, "String el:restoreContext(Object this)", CAT_EL, "The value of the previously evaluated expression",
				"Restore the original ELContext after a call to el:setContext(this, path). This function returns the value of the previously evaluated expression "
				+"e.g. <code>${setContext(this, 'parent'); parentProperty; restore(this)}</code> would return the value of <code>parentProperty</code>.",
				"restore", "el:restore","restoreContext","el:restoreContext");


		/*		Restore Context (No Output)
		 */
		method = ELStaticFunctions.class.getDeclaredMethod("restoreELContextNoOutput", Object.class);
		method.setAccessible(true);
		mapMethod(mapper, method, "String el:restoreContextClear(Object this)", CAT_EL, RETURN_EMPTY_STRING,
				"Identical to el:restoreContext but with no output.  A shortcut for <code>${setContext(this, 'parent'), parentProperty, clear(), restore()}</code>",
				"restoreClear", "el:restoreClear","restoreContextClear","el:restoreContextClear");


		/*		Clear Return Value
		 */
		method = ELStaticFunctions.class.getDeclaredMethod("clear");
		method.setAccessible(true);
		mapMethod(mapper, method, "String el:clear()", CAT_EL, RETURN_EMPTY_STRING,
				"A NOOP that simply serves to clear the 'return' variable.  Useful if you need to call el:restoreContext(this) but don't want anything returned.",
				"clear","el:clear");
	}

	/**
	 * Registers the core utilities. Unlike the EL functions, only wkt:get is made accessible here,
	 * so the others are invoked with normal access checks.
	 */
	public static void buildCoreFunctions(final Map<String, Method> mapper) throws Exception {
		Method method = null;

		method = ELStaticFunctions.class.getDeclaredMethod("wicketGet", Object.class, String.class);
		method.setAccessible(true);
		mapMethod(mapper, method, "Component wkt:get(MarkupContainer this, String path)", CAT_CORE, "a wicket component",
				"Gets a component starting at the given component using the path string supplied. This is resolved the same way as a path string in the 'eltarget' attribute.",
				"wkt:get");


		// defaultValue takes an Object[] as its last parameter, so the lookup must name
		// Object[].class to match it.
		method = ELStaticFunctions.class.getDeclaredMethod("defaultValue", Object.class, Object[].class);
		mapMethod(mapper, method, "String el:default(Object possibleNullValue)", CAT_CORE, "The object or empty string",
				"To avoid null checking, this function returns the given object if not null or if object.toString() is not empty "
				+"otherwise returns the 2nd parameter. If no second parameter is given then it returns an empty string.",
				"def", "el:def","default","el:default");


		// A JDK static method can be mapped as it is. getDeclaredMethod on System finds the public
		// static currentTimeMillis, and its catalogue entry reports the java.lang package through
		// getPackage.
		method = System.class.getDeclaredMethod("currentTimeMillis");
		mapMethod(mapper, method, "long sys:time()", CAT_CORE, "time as millis",
				"A proxy for <code>System.currentTimeMillis()</code>.",
				"sys:time");

		method = ELStaticFunctions.class.getDeclaredMethod("newDate");
		mapMethod(mapper, method, "Date new:date()", CAT_CORE, "java.util.Date",
				"returns a <code>new Date()</code> object",
				"new:date");




	}

	/**
	 * Registers the collection helpers. The keys and values lookups name Map.class as the exact
	 * parameter type, so they find only the overloads declared with a Map parameter.
	 */
	public static void buildCollectionsFunctions(final Map<String, Method> mapper) throws Exception {
		Method method = null;

		/*		isBlank
		 */
		method = ELStaticFunctions.class.getDeclaredMethod("isEmpty", Object.class);
		mapMethod(mapper, method, "boolean el:blank()", CAT_COLLECTIONS, "true if the object is empty or null or if size cannot be tested",
				"Tests if the object is empty. This is a workaround for the fact that <code>empty</code> is a reserved word in EL and as such the isEmpty() "
				+"method which looks like a property getter is inaccessible.  The method will test Collections, Maps, Arrays or any class that "
				+"has an isEmpty() method.  If the object is a CharSequence it's length() will be tested to see if it is 0.",
				"blank","el:blank");


		/*		size
		 */
		method = ELStaticFunctions.class.getDeclaredMethod("size", Object.class);
		mapMethod(mapper, method, "int el:size(Object object)", CAT_COLLECTIONS, "size of the object or -1 if it cannot be determined",
				"Determines the size of the object if possible. This function will test Collections, Maps, Arrays or any class "
				+"that has a <code>size()</code> or <code>length()</code> method.",
				"size","el:size");


		/*		last element from object
		 */
		method = ELStaticFunctions.class.getDeclaredMethod("last", Object.class);
		mapMethod(mapper, method, "Object el:last(Object object)", CAT_COLLECTIONS, "The last element of the object or empty string.",
				"Returns the last element of the object if possible.  This function will test Collections, Maps, Arrays or CharSequences",
				"last","el:last");



		/*		keys from map
		 */
		method = ELStaticFunctions.class.getDeclaredMethod("keys", Map.class);
		mapMethod(mapper, method, "List el:keys(Map map)", CAT_COLLECTIONS, "An ArrayList of the Map's keys",
				"Gets the map's keySet as a list",
				"keys","el:keys");

		/*		values from map
		 */
		method = ELStaticFunctions.class.getDeclaredMethod("values", Map.class);
		mapMethod(mapper, method, "List el:values(Map map)", CAT_COLLECTIONS, "An ArrayList of the Map's values",
				"Gets the map's valueSet as a list",
				"values","el:values");

	}



	/**
	 * Registers the string helpers. substring, stringStart and stringEnd take primitive int
	 * parameters, so their lookups must use int.class rather than Integer.class, or
	 * getDeclaredMethod throws.
	 */
	public static void buildStringFunctions(final Map<String, Method> mapper) throws Exception {
		Method method = null;

		/*		string
		 */
		method = ELStaticFunctions.class.getDeclaredMethod("string", Object.class);
		mapMethod(mapper, method, "String el:string(Object object)", CAT_STRING, "A string",
				"Return <code>String.valueOf(object)</code> or if the object is an array then <code>Arrays.toString(object)</code>",
				"str","el:str","string","el:string");

		/*		substr
		 */
		method = ELStaticFunctions.class.getDeclaredMethod("substring", Object.class, int.class, int.class);
		mapMethod(mapper, method, "String str:substr(Object object, Integer start, Integer end)", CAT_STRING, "A string",
				"<code>object.toString().substring(start, end)</code>",
				"str:sub","str:substr");

		/*		start
		 */
		method = ELStaticFunctions.class.getDeclaredMethod("stringStart", Object.class, int.class);
		mapMethod(mapper, method, "String str:start(Object object, Integer endIndex)", CAT_STRING, "A string",
				"returns the beginning of the given String up to index i.e. <code>object.toString().substring(0, end)</code>",
				"str:start");

		/*		end
		 */
		method = ELStaticFunctions.class.getDeclaredMethod("stringEnd", Object.class, int.class);
		mapMethod(mapper, method, "String str:end(Object object, Integer startIndex)", CAT_STRING, "A string",
				"returns the end of the given String from the index i.e. <code>object.toString().substring(start, object.toString().length())</code>",
				"str:end");

		/*		Length
		 */
		method = ELStaticFunctions.class.getDeclaredMethod("stringLength", Object.class);
		mapMethod(mapper, method, "int str:length(Object object)", CAT_STRING, "string length or 0 if object is null",
				"return the string length.  This differs from the el:size function in that it converts the"
				+ "object to string first before checking it's length.",
				"str:len","str:length");

		/*		upper
		 */
		method = ELStaticFunctions.class.getDeclaredMethod("toUpperCase", Object.class);
		mapMethod(mapper, method, "String str:upper(Object object)", CAT_STRING, "uppercase string or 'NULL' if the object is null",
				"<code>object.toString().toUpperCase()</code>.",
				"str:upper");

		/*		lower
		 */
		method = ELStaticFunctions.class.getDeclaredMethod("toLowerCase", Object.class);
		mapMethod(mapper, method, "String str:lower(Object object)", CAT_STRING, "lowercase string or 'null' if the object is null",
				"<code>object.toString().toLowerCase()</code>.",
				"str:lower");

		/*		capitalize
		 */
		method = ELStaticFunctions.class.getDeclaredMethod("capitalize", Object.class);
		mapMethod(mapper, method, "String str:capitalize(Object object)", CAT_STRING, "capitalized string or 'Null' if the object is null",
				"Capitalized the first char of the string using wicket's <code>Strings.capitalize(obj.toString())</code> method.",
				"str:capitalize","str:cap");

		/*		replace
		 */
		method = ELStaticFunctions.class.getDeclaredMethod("replace", Object.class, String.class, String.class);
		mapMethod(mapper, method, "String str:replace(Object object, String find, String replace)", CAT_STRING, "modified string",
				"Replaces instances of the first String with instances of second String in the given Object (after converting it "
				+"to a string).  e.g. <code class'el-expression'>${'my string', 'my', 'your'}</code> would return 'your string'",
				"str:replace");

		/*		concat
		 */
		method = ELStaticFunctions.class.getDeclaredMethod("concat", Object[].class);
		// Both concat variants take Object[] and are found through Object[].class. Their aliases
		// differ ('con' versus 'conn'), so neither overwrites the other in the HashMap.
		mapMethod(mapper, method, "String str:concat(Object ... object)", CAT_STRING, "concatenated string",
				"Concatenates strings.  There is no natural string concatentation in EL.  It is expected if needed to use multiple "
				+ "expressions however in the case of a conditional expression this is not possible.  nulls are converted to 'null'",
				"str:concat","con","concat","str:con");


		/*		concatn
		 */
		method = ELStaticFunctions.class.getDeclaredMethod("concatNoNull", Object[].class);
		mapMethod(mapper, method, "String str:concatn(Object ... object)", CAT_STRING, "concatenated string",
				"Concatenates strings.  Identical to str:concat but any nulls are converted to empty strings",
				"str:concatn","conn","concatn","str:conn");


		/*		hlines
		 */
		method = ELStaticFunctions.class.getDeclaredMethod("htmlLines", Object.class);
		// 'str:htmlines' is the longest alias (12 characters), so it names the catalogue entry.
		mapMethod(mapper, method, "String str:htmlLines(Object object)", CAT_STRING, "html friendly string",
				"Replaces multiple instances of linefeeds with '&lt;p&gt;' and single instances with '&lt;br&gt;'.",
				"str:htmlines", "str:hlines","htmlLines","hlines");
	}


	/**
	 * Registers the number and date formatters. Several share the Double/Integer[] shape, and the
	 * two Java overloads named format are told apart only by the parameter types passed to
	 * getDeclaredMethod.
	 */
	public static void buildFormatFunctions(final Map<String, Method> mapper) throws Exception {
		Method method = null;

		/*		Decimal Format
		 */
		method = ELStaticFunctions.class.getDeclaredMethod("format", Double.class, Integer[].class);
		mapMethod(mapper, method, "String fmt:dec(Number num, Integer maxDecimalDigits (optional))", CAT_FORMAT, "string formatted number",
				"Formats a Number using the second parameter as the maximum number of decimal places."
				+"The number is rounded using RoundingMode.HALF_UP.  If no second parameter is passed 0 is used as the default.",
				"fmt:dec");



		/*		Percentage Format
		 */
		method = ELStaticFunctions.class.getDeclaredMethod("formatPercentage", Double.class, Integer[].class);
		mapMethod(mapper, method, "String fmt:perc(Number num, Integer maxDecimalDigits (optional))", CAT_FORMAT, "string formatted percentage",
				"Formats a Number as a percentage using the second parameter as the maximum number of decimal places. "
				+"The number is rounded using RoundingMode.HALF_UP.  If no second parameter is passed 0 is used as the default." + "  "
				+"The number is expected to be a precise represenation of the percentage not a fraction of 1.  If that is required use fmt:percf",
				"fmt:perc", "fmt:percentage");

		/*		Percentage Format (Fractional)
		 */
		method = ELStaticFunctions.class.getDeclaredMethod("formatPercentageFraction", Double.class, Integer[].class);
		mapMethod(mapper, method, "String fmt:percf(Number num, Integer maxDecimalDigits (optional))", CAT_FORMAT, "string formatted percentage",
				"Formats a fractional Number as a percentage using the second parameter as the maximum number of decimal places. "
				+"The number multiplied by 100 then rounded using RoundingMode.HALF_UP.  If no second parameter is passed 0 is used as the default."
				+ "  The number is expected to be the required percentage / 100.  If a non-fractional percentage is the supplied number use fmt:perc instead.",
				"fmt:percf", "fmt:percentageFraction");

		/*		Currency Format
		 */
		method = ELStaticFunctions.class.getDeclaredMethod("formatCurrency", Double.class, Integer[].class);
		mapMethod(mapper, method, "String fmt:curr(Number num, Integer maxDecimalDigits (optional))", CAT_FORMAT, "string formatted currency",
				"Formats a Number as a currency using the second parameter as the maximum number of decimal places. If only one parameter is passed maxDecimalDigits defaults to 2. ",
				"fmt:curr", "fmt:currency");

		/*		Short Time	(HH:mm:ss)
		 */
		method = ELStaticFunctions.class.getDeclaredMethod("formatTimeShort", Object[].class);
		mapMethod(mapper, method, "String fmt:time(Object dateOrLong  (optional))", CAT_FORMAT, "formatted date",
				"Formats a Date or long using the date pattern 'HH:mm:ss'. If parameter is not supplied formats a new Date()."
				+ "  The java function is varargs to support either 0 or 1 parameters",
				"fmt:time");

		/*		Short Date (dd/MM/yyyy)	
		 */
		method = ELStaticFunctions.class.getDeclaredMethod("formatDateShort", Object[].class);
		mapMethod(mapper, method, "String fmt:date(Object dateOrLong  (optional))", CAT_FORMAT, "formatted date",
				"Formats a Date or long using the date pattern 'dd/MM/yyyy'. If parameter is not supplied formats a new Date()."
				+ "  The java function is varargs to support either 0 or 1 parameters",
				"fmt:date");

		/*		Short DateTime (HH:mm:ss dd/MM/yyyy)	
		 */
		method = ELStaticFunctions.class.getDeclaredMethod("formatDateTimeShort", Object[].class);
		mapMethod(mapper, method, "String fmt:datetime(Object dateOrLong  (optional))", CAT_FORMAT, "formatted date",
				"Formats a Date or long using the date pattern 'HH:mm:ss dd/MM/yyyy'. If parameter is not supplied formats a new Date()."
				+ "  The java function is varargs to support either 0 or 1 parameters",
				"fmt:dt", "fmt:datetime");

		/*		Date Format	
		 */
		method = ELStaticFunctions.class.getDeclaredMethod("formatDate", Object.class, Object[].class);
		mapMethod(mapper, method, "String fmt:format(Format format, Object formattable (optional))", CAT_FORMAT, "formatted string",
				"Formats a the given Object.toString() using the supplied Format. The first 'format' parameter can be either a format string or an actual DateFormat. "
				+ "If no second parameter is supplied it is assumed that is a request to format a new Date() object."
				+ " The java function is varargs to support either 1 or 2 parameters",
				"fmt:df", "fmt:dateformat");

		/*		General String	Format	
		 */
		method = ELStaticFunctions.class.getDeclaredMethod("format", Format.class, Object.class);
		mapMethod(mapper, method, "String fmt:format(Format format, Object formattable)", CAT_FORMAT, "formatted string",
				"Formats a the given Object.toString() using the supplied Format. "
				+ "If no second parameter is supplied it is assumed that is a request to format a new Date() object."
				+ " The java function is varargs to support either 1 or 2 parameters",
				"fmt:fmt", "fmt:format");

		/*		New Date Format	
		 */
		method = ELStaticFunctions.class.getDeclaredMethod("newDateFormat", String.class);
		mapMethod(mapper, method, "DateFormat new:dateformat(String simpleDateFormatString)", CAT_FORMAT, "DateFormat",
				"returns a new SimpleDateFormat with the given String. This would typically be used by mapping a variable "
				+"e.g. <code class'el-expression'>${mapVariable('myFormat', new:dateformat('HH:mm:ss'))}</code> or "
				+"by using chained expressions e.g. <code class'el-expression'>${new:dateformat('HH:mm:ss'); fmt:format(return, new:date())}</code>",
				"new:df", "new:dateformat");


		/*		postive, zero, negative number function
		 */
		method = ELStaticFunctions.class.getDeclaredMethod("pzn", Double.class, Object[].class);
		// Of the four aliases, 'fmt:posZeroNeg' (14 characters) is the longest and names the
		// entry.
		mapMethod(mapper, method, "Object fmt:posZeroNeg(Number number, Object ... results)", CAT_FORMAT, "Object",
				"Convenience function for return different values if the given number is positive, zero, negative or null. "
				+"You can pass up to four parameters which are respective results for each state of the given number. "
				+"If less that four parameters are passed and the return result for the number state is one of the missing "
				+"parameters then null is returned.",
				"fmt:posZeroNeg","posZeroNeg","fmt:pzn","pzn");
	}

	/**
	 * Adds a function that EL can reach but that the catalogue does not list.
	 */
	public static void buildUndocumentedFunctions(final Map<String, Method> mapper) throws Exception {

		Method method = null;

		/*		undocumented throw exception
		 */
		method = ELStaticFunctions.class.getDeclaredMethod("throwException", String.class);
		// Put straight into the map instead of going through mapMethod. No FunctionEntry is
		// created, no category lists it, and no setAccessible call is made.
		mapper.put("el:throwException", method);
	}


	/**
	 * Each call returns a new HashMap filled in a fixed order. Because aliases are HashMap keys, a
	 * later registration of the same alias would replace an earlier one. Any reflective lookup
	 * failure is printed and rethrown unchecked, so a caller gets either the full map or a
	 * RuntimeException.
	 */
	public static Map<String, Method> buildStandardFunctionMappings() {
		Map<String, Method> mapper = new HashMap<>();
		try {
			buildELFunctions(mapper);
			buildCoreFunctions(mapper);
			buildCollectionsFunctions(mapper);
			buildStringFunctions(mapper);
			buildFormatFunctions(mapper);
			buildUndocumentedFunctions(mapper);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			// Set in finally, so after the first call, even one that threw, mapMethod stops adding
			// catalogue entries. Later calls only rebuild the alias map.
			builtGlobal = true;
		}
		return mapper;
	}




	/**
	 * Public catalogue keyed by category. Both levels are LinkedHashMaps, so categories and their
	 * entries iterate in registration order. Within this class it is written only through getMap
	 * during mapMethod.
	 */
	public static final Map<FunctionCategory, Map<String, FunctionEntry>> categories = new LinkedHashMap<FunctionCategory, Map<String, FunctionEntry>>();

	/**
	 * Resolves FunctionEntry keys back to Method objects. It is keyed by Method.toString(), which
	 * includes the declaring class and parameter types, so overloads get separate keys.
	 */
	private static HashMap<String, Method> methods = new HashMap<String, Method>();
	/**
	 * False until buildStandardFunctionMappings ends its first run. mapMethod reads it to decide
	 * whether to record documentation.
	 */
	private static boolean builtGlobal = false;

	/**
	 * One documented function: its longest alias as name, all aliases, the signature text, the
	 * descriptions and the category. java.lang.reflect.Method does not implement Serializable, so
	 * the entry stores only the method's toString key and looks the Method up in the static
	 * methods map.
	 */
	public static class FunctionEntry implements Serializable {
		FunctionCategory category;
		private String name;
		String description;
		private String returnDescription;
		private String methodString;
		private String [] aliases;
		public String signature;

		/**
		 * Returns null when no setMethod with an equal key has run against this class's static
		 * map.
		 */
		public Method getMethod() {
			return methods.get(this.methodString);
		}

		/**
		 * Also registers the Method in the shared static map. Re-registering the same method just
		 * replaces the value under the same key.
		 */
		public void setMethod(Method method) {
			this.methodString = method.toString();
			methods.put(methodString, method);
		}

		/**
		 * Package of the declaring class, for example java.lang for the sys:time entry.
		 */
		public String getPackage() {
			return getMethod().getDeclaringClass().getPackage().getName();
		}

		/**
		 * Builds a compact form such as 'System.currentTimeMillis()#long'. len marks the position
		 * just after '(', so a comma separator is added only once a parameter name has been
		 * written. For example, defaultValue gives 'ELStaticFunctions.defaultValue(Object,
		 * Object[])' followed by '#' and its return type.
		 */
		public String getShortMethodString() {
			Method method = getMethod();
			StringBuilder sb = new StringBuilder();
			sb.append(method.getDeclaringClass().getSimpleName()).append('.').append(method.getName()).append('(');
			int len = sb.length();
			for (Class c:method.getParameterTypes()) {
				if (sb.length() > len) {
					sb.append(", ");
				}
				sb.append(c.getSimpleName());
			}
			sb.append(")#").append(method.getReturnType().getSimpleName());
			return sb.toString();
		}


		@Override
		public String toString() {
			// Gives the name and the aliases, for example 'el:default : [def, el:def, default,
			// el:default]'. String.valueOf keeps a null name printable.
			return new StringBuilder(String.valueOf(getName())).append(" : ").append(Arrays.toString(getAliases())).toString();
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String [] getAliases() {
			return aliases;
		}

		public void setAliases(String [] aliases) {
			this.aliases = aliases;
		}

		public String getReturnDescription() {
			return returnDescription;
		}

		public void setReturnDescription(String returnDescription) {
			this.returnDescription = returnDescription;
		}
	}

	/**
	 * Catalogue grouping key with a display name and a description. As a map key, only its name
	 * matters.
	 */
	public static class FunctionCategory implements Serializable {
		private String name;
		private String description;

		public FunctionCategory(String name, String description) {
			this.setName(name);
			this.setDescription(description);
		}

		@Override
		public String toString() {
			return new StringBuilder(String.valueOf(getName())).append(" : ").append(getDescription()).toString();
		}

		/**
		 * Equality and hash use only the name, so the description plays no part in lookups in
		 * categories.
		 */
		@Override
		public int hashCode() {
			return getName().hashCode();
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			return o instanceof FunctionCategory && Objects.equal(getName(), ((FunctionCategory) o).getName());
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}
	}

	/**
	 * Returns the entry map for a category, creating and storing an empty LinkedHashMap on first
	 * use so its entries keep insertion order.
	 */
	private static Map<String, FunctionEntry> getMap(FunctionCategory category) {

		Map<String, FunctionEntry> entries = categories.get(category);
		if (entries == null) {
			entries = new LinkedHashMap<String, FunctionEntry>();
			categories.put(category, entries);
		}
		return entries;
	}



	/**
	 * Every alias is put into the caller's map before the builtGlobal check, so the alias table is
	 * full on every build even when documentation is skipped. A duplicate alias replaces the
	 * earlier Method in map.
	 */
	private static void mapMethod(Map map, Method method, String signature, FunctionCategory category, String returnDescription, String description, String ... aliases) {
		for (String alias:aliases) {
			map.put(alias, method);
		}

		// documentation entries are only recorded on the first build
		if (builtGlobal) {
			return;
		}

		FunctionEntry entry = new FunctionEntry();
		// The entry is named by getLongest. With the aliases 'def', 'el:def', 'default' and
		// 'el:default' that is 'el:default' (10 characters). With no aliases the name is null.
		entry.setName(getLongest(aliases));
		entry.signature = signature;
		entry.category = category;
		entry.setMethod(method);
		entry.setAliases(aliases);
		// Line breaks in descriptions become HTML breaks for the rendered documentation.
		entry.description = description.replace("\n", "<br/>");
		entry.setReturnDescription(returnDescription);
		// Entries are keyed by name within their category, so two functions with the same longest
		// alias in one category would leave only the later entry.
		getMap(category).put(entry.getName(), entry);
	}


	/**
	 * Uses a strict length comparison, so among equally long strings the first one wins. It
	 * returns null for an empty argument list.
	 */
	private static String getLongest(String ... strings) {
		String longest = null;
		for (String string:strings) {
			if (longest == null || longest.length() < string.length()) {
				longest = string;
			}
		}
		return longest;
	}

}
