package com.bradafen.wicket.el.comp.form;

import com.bradafen.wicket.el.behaviour.auto.AutoPopulator;

import org.apache.wicket.Component;
import org.apache.wicket.MarkupContainer;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.MarkupStream;
import org.apache.wicket.markup.html.form.Form;

/**
 * Auto populator which generates a {@link Form} for a tag with an eltype of 'form'.
 * The form is a container, so the auto populate behaviour goes on to populate the tags
 * inside it as children of the form.
 */
public class FormAutoPopulator extends AutoPopulator {

	public FormAutoPopulator() {
		super("form");
	}

	@Override
	public Component buildComponent(MarkupContainer parent, ComponentTag tag, MarkupStream stream, int markupIndex) {
		return new Form<Void>(tag.getId());
	}

}
