/*
 * Marker type adding no members; it parameterises MarkupRecievingModifier's view of its component.
 */
package com.bradafen.wicket.el.behaviour;

public interface IMarkupReceivingModifier extends IMarkupModifier {
	

}
