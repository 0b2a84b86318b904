/*
 * A Serializable hook that receives a component together with the tag, markup stream and tag index
 * it was built from.
 */
package com.bradafen.wicket.el.behaviour.auto;

import java.io.Serializable;

import org.apache.wicket.Component;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.MarkupStream;

public interface IPostProcessor extends Serializable{

	public void postProcess(Component comp, ComponentTag tag, MarkupStream markupStream, int tagIndex);
	
}
