/*
 * Sets a component to render a placeholder tag when its tag carries elajax or data-elajax,
 * whatever the value, so the component keeps a markup element even while hidden.
 */
package com.bradafen.wicket.el.behaviour.auto;

import org.apache.wicket.Component;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.MarkupStream;

public class MarkupPlaceholderPostProcessor implements IPostProcessor
{

    @Override
    public void postProcess(Component comp, ComponentTag tag,
        MarkupStream markupStream, int tagIndex)
    {
        if (tag.getAttributes().containsKey(DefaultAutoPopulator.ATTRIB_KEY_ELAJAX) ||
            tag.getAttributes().containsKey(DefaultAutoPopulator.HTML5_ATTR_PREFIX+DefaultAutoPopulator.ATTRIB_KEY_ELAJAX))
        {
            comp.setOutputMarkupPlaceholderTag(true);
        }
    }

}
