/*
 * Base page for the function test pages. Its getters hand fixed values to EL expressions: null, an
 * empty list and a three-element list, a set, an int array, a map, a multi-line string, a date and
 * a Sized object.
 */
package com.bradafen.wicket.el.functions;

import com.bradafen.wicket.el.comp.page.ELWebPage;

import java.util.Arrays;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Values the function pages pass to the EL functions. */
public abstract class FnBase extends ELWebPage {

	/** Measurable only through its isEmpty() and length() methods. */
	public static class Sized {
		public boolean isEmpty() { return false; }
		public int length() { return 3; }
	}

	public Object getNothing() { return null; }
	public List<String> getList() { return Arrays.asList("a", "b", "c"); }
	public List<String> getNone() { return new ArrayList<String>(); }
	public Set<String> getSet() { return new LinkedHashSet<String>(Arrays.asList("x", "y")); }
	public int[] getInts() { return new int[] {4, 5, 6}; }
	public Sized getSized() { return new Sized(); }
	/**
	 * Holds three newlines between b and c; the str line expects this string as a<br>b<p>c.
	 */
	public String getLines() { return "a\nb\n\n\nc"; }
	/** 2001-02-03 04:05:06 UTC */
	public Date getDate() { return new Date(981173106000L); }

	/**
	 * LinkedHashMap keeps k1 before k2, so keys and values print as [k1, k2] and [1, 2].
	 */
	public Map<String, Integer> getMap() {
		Map<String, Integer> map = new LinkedHashMap<String, Integer>();
		map.put("k1", 1);
		map.put("k2", 2);
		return map;
	}
}
