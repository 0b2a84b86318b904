package com.bradafen.wicket.el;

import org.apache.wicket.Component;
import org.apache.wicket.MarkupContainer;
import org.apache.wicket.Page;
import org.apache.wicket.util.string.PrependingStringBuffer;

/**
 * Class that provides functionality to track positions of components within their markup parent. While the
 * component may actually have a similar hierarchy depth than you might expect, the markup parent (previous
 * MarkupContainer) may not, so you have to track not only using the real up hierarchy, but also by matching
 * back to determine the relative hierarchy. This brings back the path from the provided component back to the
 * markup parent, if found, or to the page if not.
 * 
 */
public class PathTracker {

	/**
	 * Walks up from startingComponent, prepending ids joined by ':'. It stops before markupParent,
	 * at a page, or at the root, and neither markupParent nor the page is included. If
	 * startingComponent is markupParent, the result is empty.
	 */
	public static String getPathInParent(Component startingComponent, MarkupContainer markupParent) {

		PrependingStringBuffer buffer = new PrependingStringBuffer(32);
		Component c = startingComponent;
		while (c != markupParent && c != null) {
			// The separator is added before the page check. For example, page > form "f" > label
			// "name" gives ":f:name" with a leading colon. Stopping at markupParent or at a
			// detached root gives "f:name".
			if (buffer.length() > 0) {
				buffer.prepend(':');
			}
			if (c instanceof Page) {
				return buffer.toString();
			}
			if (!(c instanceof Page)) {
				buffer.prepend(c.getId());
			}
			c = c.getParent();
		}
		return buffer.toString();
	}

	public static String getPathNoPageId(Component component) {

		return getPathInParent(component, null);

	}

}
