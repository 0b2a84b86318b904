package com.bradafen.wicket.el.comp.form;

import com.bradafen.wicket.el.behaviour.ExpressionResolver;
import com.bradafen.wicket.el.behaviour.auto.DefaultAutoPopulator;
import com.bradafen.wicket.el.behaviour.exception.ELFormSetException;
import com.bradafen.wicket.el.behaviour.parse.ELParseMatch;
import com.bradafen.wicket.el.behaviour.parse.ELParseMatchList;

import org.apache.wicket.Component;
import org.apache.wicket.MarkupContainer;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.MarkupStream;
import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.markup.html.form.FormComponent;
import org.apache.wicket.markup.html.form.HiddenField;
import org.apache.wicket.markup.html.form.PasswordTextField;
import org.apache.wicket.markup.html.form.TextArea;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.model.IModel;

/**
 * Auto populator which generates a single value form component for a tag with an
 * elmodel (or data-elmodel) attribute:
 * 
 * <pre>
 * &lt;input type="text" elmodel="${person.name}"/&gt;     TextField (also with no type)
 * &lt;input type="password" elmodel="${user.pass}"/&gt;   PasswordTextField
 * &lt;input type="hidden" elmodel="${person.id}"/&gt;     HiddenField
 * &lt;input type="checkbox" elmodel="${person.active}"/&gt; CheckBox
 * &lt;textarea elmodel="${person.notes}"&gt;&lt;/textarea&gt;  TextArea
 * </pre>
 * 
 * The model reads the expression and writes the submitted value back through it. Any
 * other tag gives null, so the next populator is tried.
 */
public class FormComponentAutoPopulator extends DefaultAutoPopulator {

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public Component buildComponent(MarkupContainer parent, ComponentTag tag, MarkupStream stream, int markupIndex) {
		String expression = getAttribute(tag, ATTRIB_KEY_MODEL);
		String type = tag.getAttribute("type");
		// An input without a type is a text field.
		String kind = hasTagName(tag, "textarea") ? "textarea" : hasTagName(tag, "input") ? (type == null ? "text" : type.toLowerCase()) : null;
		if (expression == null || kind == null) {
			return null;
		}
		ELParseMatchList matches = parseMatches(expression, parent);
		if (matches.isEmpty()) {
			return null;
		}
		// Only the first match is used. It is a form value, so it is not markup escaped.
		ELParseMatch match = matches.get(0);
		match.setFormValue(true);
		ExpressionResolver resolver = findResolver(parent);
		IModel model = new ExpressionModel(match, resolver);
		FormComponent component;
		switch (kind) {
			case "text": component = new TextField(tag.getId(), model); break;
			case "password": component = new PasswordTextField(tag.getId(), model); break;
			case "hidden": component = new HiddenField(tag.getId(), model); break;
			// A CheckBox keeps its own Boolean type: a primitive type would make it required.
			case "checkbox": return new CheckBox(tag.getId(), model);
			case "textarea": component = new TextArea(tag.getId(), model); break;
			default: return null;
		}
		// The type of the expression lets Wicket convert the submitted input before it is set.
		return component.setType(resolver.checkType(match));
	}

	/**
	 * Reads the expression on every getObject and sets the value through it on setObject.
	 */
	private static class ExpressionModel implements IModel<Object> {
		private final ELParseMatch match;
		private final ExpressionResolver resolver;

		ExpressionModel(ELParseMatch match, ExpressionResolver resolver) {
			this.match = match;
			this.resolver = resolver;
		}

		@Override
		public Object getObject() {
			return resolver.resolveExpression(match, Object.class);
		}

		@Override
		public void setObject(Object object) {
			try {
				resolver.setValueByExpression(match, object);
			} catch (RuntimeException e) {
				throw new ELFormSetException(e.getMessage(), e);
			}
		}

		@Override
		public void detach() {
		}
	}

}
