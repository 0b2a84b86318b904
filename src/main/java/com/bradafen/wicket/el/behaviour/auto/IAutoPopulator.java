/*
 * Contract for building a component from a markup tag, with accept taking the same parent, tag,
 * stream and index to decide whether this populator handles it; instances are Serializable.
 */
package com.bradafen.wicket.el.behaviour.auto;

import java.io.Serializable;

import org.apache.wicket.Component;
import org.apache.wicket.MarkupContainer;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.MarkupStream;

public interface IAutoPopulator extends Serializable
{

    public Component buildComponent(MarkupContainer parent, ComponentTag tag, MarkupStream stream, int markupIndex);

    public boolean accept(MarkupContainer parent, ComponentTag tag,
                                MarkupStream stream, int markupIndex);

}
