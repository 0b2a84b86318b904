package com.bradafen.wicket.el;

/**
 * Small helpers for locating positions in markup text and naming classes in messages.
 */
public class TextUtils {

	/**
	 * Zero-based line: counts the newlines before pos. For "a\nb>" at pos 3 this gives 1.
	 */
	public static int getLine(String text, int pos) {
		int count = 0;
		for (int i = 0; i < pos; i++) {
			if (text.charAt(i) == '\n') {
				count++;
			}
		}
		return count;
	}

	/**
	 * lines should be the result of getLine(text, pos). i ends just past the last newline before
	 * pos, so "a\nb>" at pos 3 gives 3 - 2 = 1, a zero-based column.
	 */
	public static int getColumn(String text, int lines, int pos) {
		int count = 0;
		int i = 0;
		while (count < lines) {
			if (text.charAt(i++) == '\n') {
				count++;
			}
		}
		return pos - i;
	}

	/**
	 * The text with marker inserted before the char at pos.
	 */
	public static String insertMarker(String text, String marker, int pos) {
		return new StringBuilder(text.length() + marker.length()).append(text, 0, pos).append(marker)
				.append(text, pos, text.length()).toString();
	}

	/**
	 * The simple name of the class. Anonymous classes have an empty simple name, so the first named
	 * superclass is used with the anonymous name appended: Outer$1 extending TextField gives
	 * "TextField[Outer$1]".
	 */
	public static String getClassString(Class<?> c) {
		if (!c.isAnonymousClass()) {
			return c.getSimpleName();
		}
		String anonymous = c.getName();
		anonymous = anonymous.substring(anonymous.lastIndexOf('.') + 1);
		while (c.isAnonymousClass()) {
			c = c.getSuperclass();
		}
		return c.getSimpleName() + "[" + anonymous + "]";
	}
}
