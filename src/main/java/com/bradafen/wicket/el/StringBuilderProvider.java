package com.bradafen.wicket.el;

/**
 * Hands the renderer of one render state a StringBuilder that is reused, emptied, on each call.
 */
public class StringBuilderProvider {

	private StringBuilder sb;

	public StringBuilder get(int capacity) {
		if (sb == null) {
			sb = new StringBuilder(capacity);
		} else {
			sb.setLength(0);
		}
		return sb;
	}

}
