package org.apache.wicket;

/**
 * Lives in Wicket's package so it can reach the protected {@link Component#setAuto(boolean)}.
 */
public class AutoSwitch {

	/**
	 * Puts the component into or out of auto-add mode.
	 */
	public static void setAuto(Component component, boolean auto) {
		component.setAuto(auto);
	}
}
