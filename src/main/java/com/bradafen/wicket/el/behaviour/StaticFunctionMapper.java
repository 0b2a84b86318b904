/*
 * Builds the table that maps EL function names such as "el:map" or "str:upper" to the static Java
 * methods that implement them, and on the first build also records a documentation entry for each
 * function. buildStandardFunctionMappings looks up each method by reflection and hands it to
 * mapMethod with a signature, category, descriptions and aliases. mapMethod puts every alias into
 * the returned map and, while builtGlobal is still false, adds a FunctionEntry to the shared
 * categories map. FunctionEntry keeps only the method's toString() key and resolves the Method
 * through the static methods map, which setMethod fills. Because builtGlobal is set after the
 * first build, any later build returns a fresh alias map without adding documentation entries
 * again.
 */
package com.bradafen.wicket.el.behaviour;

import com.bradafen.wicket.el.ELStaticFunctions;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.text.Format;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.wicket.util.lang.Objects;

public class StaticFunctionMapper
{
	/**
	 * Category constants serve as keys in categories; since FunctionCategory equality uses the
	 * name only, another instance with the same name would address the same group.
	 */
	private static final FunctionCategory CAT_EL = new FunctionCategory("Wicket EL Functions","Functions that affect wicket-el or read it's state.");
	private static final FunctionCategory CAT_CORE = new FunctionCategory("Core Functions","Core utility functions.");
	private static final FunctionCategory CAT_COLLECTIONS = new FunctionCategory("Collection Functions","Functions that typically apply to Collections, Arrays and Maps.");
	private static final FunctionCategory CAT_STRING = new FunctionCategory("String Functions","Some implementations of string manipulation methods.");
	private static final FunctionCategory CAT_FORMAT = new FunctionCategory("Format Functions","Functions that replicate methods from DateFormat, NumberFormat etc.");
	
	/**
	 * Shared return description for the functions whose Java side returns an empty string so that
	 * calling them in an expression produces no output.
	 */
	private static final String RETURN_EMPTY_STRING = "An empty string.";
	/**
	 * Becomes true in the finally block of the first buildStandardFunctionMappings call, after
	 * which mapMethod only fills alias maps and skips documentation entries.
	 */
	private static boolean builtGlobal = false;

	/**
	 * Returns a new alias-to-Method map on every call, so callers can own and change their copy.
	 * If a lookup throws, the stack trace is printed and the map holds only the functions mapped
	 * before the failing lookup.
	 */
	static Map<String,Method> buildStandardFunctionMappings()
	{
		Map<String,Method> map=new HashMap<String, Method>();
		Method method;
		try
		{
			// setAccessible(true) lets reflection invoke the method even if Java access rules
			// would otherwise block the call from here.
			method = ELStaticFunctions.class.getDeclaredMethod("mapELVariableNoVoid", String.class, Object.class);
			method.setAccessible(true);
			mapMethod(map, method,"String el:map(String key, Object value)", CAT_EL, RETURN_EMPTY_STRING, "Maps a varable in the local EL Context. Equivilient to java: <code>elComponent.mapELVariable(String, Object)</code>","map","el:map");
			
			method = ELStaticFunctions.class.getDeclaredMethod("mapGlobalELVariableNoVoid", String.class, Object.class);
			method.setAccessible(true);
			mapMethod(map, method,"String el:mapGlobal(String key, Object value)", CAT_EL, RETURN_EMPTY_STRING, "Maps a varable in the global EL Context. <code>elGlobalContext.mapELVariable(String, Object)</code>","mapGlobal","el:mapGlobal");
			
			method = ELStaticFunctions.class.getDeclaredMethod("setELBaseObjectNoVoid", Object.class);
			method.setAccessible(true);
			mapMethod(map, method,"String el:setBase(Object baseObject)", CAT_EL, RETURN_EMPTY_STRING, "Sets the base object for the EL Context. <code>elGlobalContext.mapELBaseObject(Object)</code>","setBase","el:setBase");
			
			// The first parameter is the expression's own 'this', which the static method needs in
			// order to change that context.
			method = ELStaticFunctions.class.getDeclaredMethod("setELContext", Object.class, String.class);
			method.setAccessible(true);
			mapMethod(map, method,"String el:setContext(Object this, String pathString)", CAT_EL, RETURN_EMPTY_STRING, "Sets the the EL Context and saves the old context so it can be restored later with el:restoreContext.  You should pass 'this' as the first parameter as the static function needs access to it to carry out the operation.   The path string is the same format that would be used in an 'elcontext' component attribute.  If you need access for only one expression you could use a chained expression e.g. <code>${setContext(this, 'parent'); parentProperty; restore(this)}</code>","setContext","el:setContext");

			method = ELStaticFunctions.class.getDeclaredMethod("restoreELContext", Object.class);
			method.setAccessible(true);
			// Four aliases point to one method; the documentation entry is named after the longest
			// alias, "el:restoreContext" (17 characters), not "restore" (7).
			mapMethod(map, method,"String el:restoreContext(Object this)", CAT_EL, "The value of the previously evaluated expression", "Restore the original ELContext after a call to el:setContext(this, path). This function returns the value of the previously evaluated expression e.g. <code>${setContext(this, 'parent'); parentProperty; restore(this)}</code> would return the value of <code>parentProperty</code>.","restore","el:restore","restoreContext","el:restoreContext");

			method = ELStaticFunctions.class.getDeclaredMethod("restoreELContextNoOutput", Object.class);
			method.setAccessible(true);
			mapMethod(map, method,"String el:restoreContext(Object this)", CAT_EL, RETURN_EMPTY_STRING, "Identical to el:restoreContext but with no output.  A shortcut for <code>${setContext(this, 'parent'), parentProperty, clear(), restore()}</code>","restoreClear","el:restoreClear","restoreContextClear","el:restoreContextClear");
			
			method = ELStaticFunctions.class.getDeclaredMethod("clear");
			method.setAccessible(true);
			mapMethod(map, method,"String el:clear()", CAT_EL, RETURN_EMPTY_STRING, "A NOOP that simply serves to clear the 'return' variable.  Useful if you need to call el:restoreContext(this) but don't want anything returned.","clear","el:clear");
			
		
			// The one-argument and two-argument defaultValue overloads are told apart by their
			// parameter types, and their aliases do not overlap, so neither overload replaces the
			// other in the map.
			method = ELStaticFunctions.class.getDeclaredMethod("defaultValue", Object.class);
			mapMethod(map, method,"String el:default(Object possibleNullValue)", CAT_CORE, "The object or empty string", "To avoid null checking, this function returns the given object if not null otherwise returns an empty string.","def","el:def","default","el:default");
			
			method = ELStaticFunctions.class.getDeclaredMethod("defaultValue", Object.class,Object.class);
			mapMethod(map, method,"Object el:defaultValue(Object possibleNullValue, Object defaultValue)", CAT_CORE, "The object or defaultValue", "To avoid null checking, this function returns the first parameter if not null otherwise returns the defaultValue (2nd parameter).","defv","el:defv","defaultValue","el:defaultValue");

			// A JDK method can be mapped directly; getDeclaredMethod on System finds the public
			// static currentTimeMillis, and its entry's package will be "java.lang".
			method = System.class.getDeclaredMethod("currentTimeMillis");
			mapMethod(map, method,"long sys:time()", CAT_CORE, "time as millis", "A proxy for <code>System.currentTimeMillis()</code>.","sys:time");
			
			method = ELStaticFunctions.class.getDeclaredMethod("newDate");
			mapMethod(map, method,"Date new:date()", CAT_CORE, "java.util.Date", "returns a <code>new Date()</code> object", "new:date");
			
			method = ELStaticFunctions.class.getDeclaredMethod("isEmpty", Object.class);
			mapMethod(map, method,"boolean el:empty()", CAT_COLLECTIONS, "true if the object is empty or null or if size cannot be tested", "Tests if the object is empty. This is a workaround for the fact that <code>empty</code> is a reserved word in EL and as such the isEmpty() method which looks like a property getter is inaccessible.  The method will test Collections, Maps, Arrays or any class that has an isEmpty() method.  If the object is a CharSequence it's length() will be tested to see if it is 0.","empty","el:empty");

			method = ELStaticFunctions.class.getDeclaredMethod("size", Object.class);
			mapMethod(map, method,"int el:size(Object object)", CAT_COLLECTIONS, "size of the object or -1 if it cannot be determined", "Determines the size of the object if possible. This function will test Collections, Maps, Arrays or any class that has a <code>size()</code> or <code>length()</code> method.","size","el:size");
			
			method = ELStaticFunctions.class.getDeclaredMethod("last", Object.class);
			mapMethod(map, method,"Object el:last(Object object)", CAT_COLLECTIONS, "The last element of the object or empty string.", "Returns the last element of the object if possible.  This function will test Collections, Maps, Arrays or CharSequences","last","el:last");
			
			method = ELStaticFunctions.class.getDeclaredMethod("keys", Map.class);
			mapMethod(map, method,"List el:keys(Map map)", CAT_COLLECTIONS, "An ArrayList of the Map's keys", "Gets the map's keySet as a list","keys","el:keys");
			
			method = ELStaticFunctions.class.getDeclaredMethod("values", Map.class);
	    	mapMethod(map, method,"List el:values(Map map)", CAT_COLLECTIONS, "An ArrayList of the Map's values", "Gets the map's valueSet as a list","values","el:values");
			
	    	method = ELStaticFunctions.class.getDeclaredMethod("string", Object.class);
			mapMethod(map, method,"String el:string(Object object)", CAT_STRING, "A string", "Return <code>String.valueOf(object)</code> or if the object is an array then <code>Arrays.toString(object)</code>","str","el:str","string","el:string");
			
			method = ELStaticFunctions.class.getDeclaredMethod("substring", Object.class,int.class,int.class);
			mapMethod(map, method,"String str:substr(Object object, Integer start, Integer end)", CAT_STRING, "A string", "<code>object.toString().substring(start, end)</code>","str:sub","str:substr");

			method = ELStaticFunctions.class.getDeclaredMethod("stringStart", Object.class,int.class);
			mapMethod(map, method,"String str:start(Object object, Integer endIndex)", CAT_STRING, "A string", "returns the beginning of the given String up to index i.e. <code>object.toString().substring(0, end)</code>","str:start");
			
			method = ELStaticFunctions.class.getDeclaredMethod("stringEnd", Object.class,int.class);
			mapMethod(map, method,"String str:end(Object object, Integer startIndex)", CAT_STRING, "A string", "returns the end of the given String from the index i.e. <code>object.toString().substring(start, object.toString().length())</code>","str:end");
			
			method = ELStaticFunctions.class.getDeclaredMethod("stringLength",Object.class);
			mapMethod(map, method,"int str:length(Object object)", CAT_STRING, "string length or 0 if object is null", "return the string length.  This differs from the el:size function in that it converts the"
					+ "object to string first before checking it's length.","str:len","str:length");
			
			method = ELStaticFunctions.class.getDeclaredMethod("toUpperCase",Object.class);
			mapMethod(map, method,"String str:upper(Object object)", CAT_STRING, "uppercase string or 'NULL' if the object is null", "<code>object.toString().toUpperCase()</code>.","str:upper");

			method = ELStaticFunctions.class.getDeclaredMethod("toLowerCase",Object.class);
			mapMethod(map, method,"String str:lower(Object object)", CAT_STRING, "lowercase string or 'null' if the object is null", "<code>object.toString().toLowerCase()</code>.","str:lower");
			
			method = ELStaticFunctions.class.getDeclaredMethod("capitalize", Object.class);
			mapMethod(map, method,"String str:capitalize(Object object)", CAT_STRING, "capitalized string or 'Null' if the object is null", "Capitalized the first char of the string using wicket's <code>Strings.capitalize(obj.toString())</code> method.","str:capitalize","str:cap");

			method = ELStaticFunctions.class.getDeclaredMethod("replace", Object.class,String.class, String.class);
			mapMethod(map, method,"String str:replace(Object object, String find, String replace)", CAT_STRING, "modified string", "Replaces instances of the first String with instances of second String in the given Object (after converting it to a string).  e.g. <code class'el-expression'>${'my string', 'my', 'your'}</code> would return 'your string'","str:replace");

			
			// Java varargs parameters are arrays after compilation, so the lookup names
			// Integer[].class; EL can then call fmt:dec with one or two arguments.
			method = ELStaticFunctions.class.getDeclaredMethod("format", Number.class, Integer[].class);
			mapMethod(map, method,"String fmt:dec(Number num, Integer maxDecimalDigits (optional))", CAT_FORMAT, "string formatted number", "Formats a Number using the second parameter as the maximum number of decimal places.The number is rounded using RoundingMode.HALF_UP.  If no second parameter is passed 0 is used as the default.","fmt:dec");
			
			method = ELStaticFunctions.class.getDeclaredMethod("formatPercentage", Number.class, Integer[].class);
			mapMethod(map, method,"String fmt:perc(Number num, Integer maxDecimalDigits (optional))", CAT_FORMAT, "string formatted percentage", "Formats a Number as a percentage using the second parameter as the maximum number of decimal places. The number is rounded using RoundingMode.HALF_UP.  If no second parameter is passed 0 is used as the default.  The number is expected to be a precise represenation of the percentage not a fraction of 1.  If that is required use fmt:percf", "fmt:perc","fmt:percentage");
			
			method = ELStaticFunctions.class.getDeclaredMethod("formatPercentageFraction", Number.class, Integer[].class);
			mapMethod(map, method,"String fmt:perc(Number num, Integer maxDecimalDigits (optional)", CAT_FORMAT, "string formatted percentage", "Formats a fractional Number as a percentage using the second parameter as the maximum number of decimal places. The number multiplied by 100 then rounded using RoundingMode.HALF_UP.  If no second parameter is passed 0 is used as the default.  The number is expected to be the required percentage / 100.  If a non-fractional percentage is the supplied number use fmt:perc instead.", "fmt:percf","fmt:percentageFraction");

			method = ELStaticFunctions.class.getDeclaredMethod("formatCurrency", Number.class, Integer[].class);
			mapMethod(map, method,"String fmt:perc(Number num, Integer maxDecimalDigits (optional))", CAT_FORMAT, "string formatted percentage", "Formats a Number as a currency using the second parameter as the maximum number of decimal places. If only one parameter is passed maxDecimalDigits defaults to 2. ", "fmt:curr","fmt:currency");
			
			// The Object[] parameter is the varargs form that allows zero or one argument.
			method = ELStaticFunctions.class.getDeclaredMethod("formatTimeShort", Object[].class);
			mapMethod(map, method,"String fmt:time(Object dateOrLong  (optional))", CAT_FORMAT, "formatted date", "Formats a Date or long using the date pattern 'HH:mm:ss'. If parameter is not supplied formats a new Date().  The java function is varargs to support either 0 or 1 parameters", "fmt:time");

			method = ELStaticFunctions.class.getDeclaredMethod("formatDateShort", Object[].class);
			mapMethod(map, method,"String fmt:date(Object dateOrLong  (optional))", CAT_FORMAT, "formatted date", "Formats a Date or long using the date pattern 'dd/MM/yyyy'. If parameter is not supplied formats a new Date().  The java function is varargs to support either 0 or 1 parameters", "fmt:date");

			method = ELStaticFunctions.class.getDeclaredMethod("formatDateTimeShort", Object[].class);
			mapMethod(map, method,"String fmt:datetime(Object dateOrLong  (optional))", CAT_FORMAT, "formatted date", "Formats a Date or long using the date pattern 'HH:mm:ss dd/MM/yyyy'. If parameter is not supplied formats a new Date().  The java function is varargs to support either 0 or 1 parameters", "fmt:dt","fmt:datetime");

			// This formatDate overload takes one fixed Object plus varargs, so it is looked up
			// with Object.class and Object[].class.
			method = ELStaticFunctions.class.getDeclaredMethod("formatDate", Object.class,Object[].class);					
			mapMethod(map, method,"String fmt:format(Format format, Object formattable (optional))", CAT_FORMAT, "formatted string", "Formats a the given Object.toString() using the supplied Format. The first 'format' parameter can be either a format string or an actual DateFormat. If no second parameter is supplied it is assumed that is a request to format a new Date() object. The java function is varargs to support either 1 or 2 parameters", "fmt:df","fmt:dateformat");

			// Another overload named format, here with (Format, Object); it is distinct from
			// format(Number, Integer[]) because getDeclaredMethod matches on parameter types.
			method = ELStaticFunctions.class.getDeclaredMethod("format", Format.class,Object.class);					
			mapMethod(map, method,"String fmt:format(Format format, Object formattable)", CAT_FORMAT, "formatted string", "Formats a the given Object.toString() using the supplied Format. If no second parameter is supplied it is assumed that is a request to format a new Date() object. The java function is varargs to support either 1 or 2 parameters", "fmt:fmt","fmt:format");

			
			
			method = ELStaticFunctions.class.getDeclaredMethod("newDateFormat", String.class);
			mapMethod(map, method,"DateFormat new:dateformat(String simpleDateFormatString)", CAT_FORMAT, "DateFormat", "returns a new SimpleDateFormat with the given String. This would typically be used by mapping a variable e.g. <code class'el-expression'>${mapVariable('myFormat', new:dateformat('HH:mm:ss'))}</code> or by using chained expressions e.g. <code class'el-expression'>${new:dateformat('HH:mm:ss'); fmt:format(return, new:date())}</code>","new:df","new:dateformat");
			
			
			// Put straight into the map instead of going through mapMethod, so el:throwException
			// resolves in expressions but never appears in categories.
			method = ELStaticFunctions.class.getDeclaredMethod("throwException",String.class);
			// Mapped without a documentation entry
			map.put("el:throwException", method);

			
		} catch (SecurityException e)
		{
			// A missing method stops the remaining lookups, because all of them share this one try
			// block.
			e.printStackTrace();
		}
		catch (NoSuchMethodException e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Set even when a lookup failed, so a partial first build is the only documentation
			// pass.
			builtGlobal=true;
		}
		
		
		return map;
	}
	
	
	/**
	 * Documentation registry grouped by category; LinkedHashMap keeps categories in the order of
	 * their first use (EL, Core, Collections, String, Format), and each inner map keeps entries in
	 * mapping order.
	 */
	final static Map<FunctionCategory,Map<String,FunctionEntry>> categories = new LinkedHashMap<FunctionCategory, Map<String,FunctionEntry>>();
	/**
	 * Global lookup from Method.toString() to Method. The string includes declaring class, name
	 * and parameter types, so overloads get separate keys.
	 */
	private static HashMap<String, Method> methods=new HashMap<String, Method>();
	
	/**
	 * Documentation record for one mapped function. It keeps the method as a string so the record
	 * itself stays serializable.
	 */
	public static class FunctionEntry implements Serializable
	{
		FunctionCategory category;
		private String name;
		String description;
		private String returnDescription;
		private String methodString;
		private String[] aliases;
		public String signature;
		
		/**
		 * Methods are not serializable, so the entry keeps the method's toString() and looks it up here.
		 */
		public Method getMethod()
		{
			// Returns null unless setMethod has stored a method with this string key in the
			// current JVM, for example after deserialization where no build ran; getPackage and
			// getShortMethodString then fail with a NullPointerException.
			return StaticFunctionMapper.methods.get(methodString);
		}

		public void setMethod(Method m)
		{
			// Storing in the shared map as well as on the entry means any entry with the same
			// method string resolves to the Method last put for it.
			this.methodString = m.toString();
			methods.put(methodString, m);
		}

		/**
		 * For sys:time this yields "java.lang"; for methods in a class with no package object
		 * getPackage() would be null.
		 */
		public String getPackage() 
		{
			return getMethod().getDeclaringClass().getPackage().getName();
		}
		
		/**
		 * Builds "Class.method(Params)#Return" from the resolved Method, e.g. currentTimeMillis
		 * gives "System.currentTimeMillis()#long".
		 */
		public String getShortMethodString()
		{
			Method method = getMethod();
			StringBuilder sb=new StringBuilder();
			sb.append(method.getDeclaringClass().getSimpleName()).append('.').append(method.getName()).append('(');
			// len marks the position just after '(' so the separator is added only before the
			// second and later parameter names.
			int len=sb.length();
			for(Class c:method.getParameterTypes())
			{
				if(sb.length()>len)sb.append(", ");
				sb.append(c.getSimpleName());
			}
			sb.append(")#").append(method.getReturnType().getSimpleName());
			return sb.toString();
		}
		
		@Override
		public String toString()
		{
			// Example: the restore entry prints "el:restoreContext : [restore, el:restore,
			// restoreContext, el:restoreContext]".
			return getName()+" : "+Arrays.toString(getAliases());
		}

		public String getName()
		{
			return name;
		}

		public void setName(String name)
		{
			this.name = name;
		}

		public String[] getAliases()
		{
			// Returns the array passed to setAliases itself, which mapMethod takes from its
			// varargs.
			return aliases;
		}

		public void setAliases(String[] aliases)
		{
			this.aliases = aliases;
		}

		public String getReturnDescription()
		{
			return returnDescription;
		}

		public void setReturnDescription(String returnDescription)
		{
			this.returnDescription = returnDescription;
		}
	}
		
	/**
	 * Named group of functions used as a key in categories; equality and hashing use the name
	 * only, and the description does not take part.
	 */
	public static class FunctionCategory implements Serializable
	{

		private String name;
		private String description;
		
		public FunctionCategory(String name, String description)
		{
			super();
			setName(name);
			setDescription(description);
		}
		
		@Override
		public String toString()
		{
			return getName()+" : "+getDescription();
		}

		@Override
		public int hashCode()
		{
			// Uses getName() directly, so a category with a null name cannot be hashed and cannot
			// be stored in categories.
			return getName().hashCode();
		}
		@Override
		public boolean equals(Object obj)
		{
			// Wicket's Objects.equal compares names; two categories with equal names and different
			// descriptions count as the same key.
			return obj instanceof FunctionCategory && Objects.equal(getName(), ((FunctionCategory) obj).getName());
		}

		public String getName()
		{
			return name;
		}

		public void setName(String name)
		{
			this.name = name;
		}

		public String getDescription()
		{
			return description;
		}

		public void setDescription(String description)
		{
			this.description = description;
		}
	}
	
	
	/**
	 * Returns the entry map for a category, creating an empty insertion-ordered map on first
	 * request so that categories and entries are listed in registration order.
	 */
	private static Map<String,FunctionEntry> getMap(FunctionCategory category)
	{
		Map<String, FunctionEntry> map = categories.get(category);
		if(map==null)
		{
			map=new LinkedHashMap<String, StaticFunctionMapper.FunctionEntry>();
			categories.put(category, map);
		}
		return map;
	}
	
	
	
	/**
	 * Takes a raw Map so both typed and untyped maps can be passed, which is why the unchecked
	 * warning is suppressed.
	 */
	@SuppressWarnings("unchecked")
	private static void mapMethod(Map map, Method method, String signature, FunctionCategory category, String returnDescription, String description, String... aliases)
	{
		// Every alias is added on every build; an alias already in the map is replaced by this
		// method.
		for(String alias:aliases)
			map.put(alias, method);
		// After the first build only the alias map is filled, which keeps categories from
		// receiving a second copy of each entry.
		if(builtGlobal)return;
		FunctionEntry entry=new FunctionEntry();
		// The longest alias becomes the display name and the key in the category map, so two
		// functions in one category with the same longest alias would leave only the later entry.
		entry.setName(getLongest(aliases));
		entry.signature=signature;
		entry.category=category;
		entry.setMethod(method);
		entry.setAliases(aliases);
		// Newlines in descriptions become HTML line breaks for display; descriptions without
		// newlines are unchanged.
		entry.description=description.replace("\n", "<br/>");
		entry.setReturnDescription(returnDescription);
		
		// Registers the entry in its category's map, which getMap creates on first use.
		getMap(category).put(entry.getName(),entry); 
	}
	/**
	 * Returns the first string of the greatest length, because the strict comparison keeps the
	 * earlier one on ties; an empty array returns null. Example: "def", "el:def", "default",
	 * "el:default" gives "el:default".
	 */
	private static String getLongest(String[] strings)
	{
		String longest = null;
		for(String string:strings)
		{
			if(longest==null || longest.length()<string.length()) 
				longest=string;
		}
		return longest;
	}
	

}
