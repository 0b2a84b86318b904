/*
 * Builds a WebMarkupContainer with the tag's id, switching on Ajax output only when the tag's
 * element type is "ajaxcontainer".
 */
package com.bradafen.wicket.el.behaviour.auto;

import org.apache.wicket.Component;
import org.apache.wicket.MarkupContainer;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.MarkupStream;
import org.apache.wicket.markup.html.WebMarkupContainer;

public class WebMarkupContainerPopulator extends AutoPopulator {

    public WebMarkupContainerPopulator() {
        super("container", "ajaxcontainer");
    }

    @Override
    public Component buildComponent(MarkupContainer container, ComponentTag tag, MarkupStream markupStream, int markupIndex) {
        WebMarkupContainer wmc = new WebMarkupContainer(tag.getId());
        // The comparison ignores case, so "AjaxContainer" also qualifies; any other type returns a
        // container with no placeholder or markup id, which Ajax cannot later refresh or reveal
        // once hidden.
        if (getAttribute(tag, ATTRIB_KEY_ELTYPE).equalsIgnoreCase("ajaxcontainer")) {
            wmc.setOutputMarkupPlaceholderTag(true);
            wmc.setOutputMarkupId(true);
        }


        return wmc;
    }
}
